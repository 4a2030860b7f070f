package velnerel.game.wjc3net.Google;

import velnerel.lib.GameView;
import velnerel.lib.Image;
import velnerel.lib.MSR;

/**
 * 장기판 상태. Han (the false side, 0..15) stands on rows 0..3 and Cho (the true side, 16..31, the
 * side bit 0x800) on rows 6..9; Cho moves first. Ai_j holds the move rules.
 */
public class State_J extends State {
	/**
	 * The unit word: bits 8..10 hold the type (1..7), bit 11 the side, and the low byte the point
	 * as x << 4 | y.
	 */
	final static int UT_KING	= 0x0100;
	final static int UT_GUARD	= 0x0600;
	final static int UT_SOLDIER	= 0x0700;
	final static int UT_CHO		= 0x0800;

	/**
	 * Indexed by type 1..7: king, chariot, cannon, horse, elephant, guard, soldier. The same
	 * weights per slot as Ai_j.nCoefficient2; the fifteen pieces of a side sum to 72.
	 */
	final static int[] nCoefficient2 = { 0, 500, 13, 7, 5, 3, 3, 2 };

	/**
	 * Only Han's setup is listed. Cho mirrors it by setting UT_CHO and y -> 9 - y. Slots 7-10
	 * (elephants, horses) stand with both elephants inside; initialValue moves them by the setup.
	 */
	final static int[] d_pos = {
		//한 유닛의 초기 배치 (타입 | x << 4 | y)
		0x0703, 0x0723, 0x0743, 0x0763, 0x0783,
		0x0630, 0x0650,
		0x0520, 0x0560, 0x0410, 0x0470,
		0x0312, 0x0372,
		0x0200, 0x0280, 0x0141
	};

	/**
	 * Slots 0 and 8 stay empty, because they are the type byte with no type, with and without the
	 * side bit.
	 */
	static final Image[] imgUnit = new Image[16];

	/** Indexed by the type nibble of a move: Han 1..7, Cho 9..15 (with the side bit). */
	static String[] recordName = { "", "漢", "車", "包", "馬", "象", "士", "兵",
		"", "楚", "車", "包", "馬", "象", "士", "卒" };

	final static int BIT_LINE = 0x7800;	// cannons (11, 12) and chariots (13, 14)

	/**
	 * Indexed by type number: when a unit that moves along a line leaves its point, the cannons and
	 * chariots lined up behind it may reach its target. Horses and elephants leave no line.
	 */
	final static int bitCombo[] = { 0, BIT_LINE, BIT_LINE, BIT_LINE, 0, 0, BIT_LINE, BIT_LINE };

	State_J() {
		// These are the largest indexes, not counts: rows run 0..9 and columns 0..8.
		HEIGHT = 9;
		WIDTH = 8;

		// The fifteen pieces besides the king: 2*13 + 2*7 + 2*5 + 2*3 + 2*3 + 5*2 = 72.
		BASESCORE = 72;
		RT_HEAVY = 3;
	}

	String getSideName(boolean bSide) { return GameView.getString(bSide ? R.string.SJ_Cho : R.string.SJ_Han); }

	/**
	 * A point as the board labels it: the row (1..9, then 0) and then the column (1..9).
	 */
	static String getPointName(int pos) {
		// For example, 0x41 (x 4, y 1) gives "2" + "5" = "25", and row 9 prints as 0.
		return Integer.toString(((pos & 0x0f) + 1) % 10) + ((pos >> 4) + 1);
	}

	String MoveToString(int oneMove) {
		// A pass (the low 16 bits all ones) prints as an ellipsis.
		if ((oneMove & 0x0000FFFF) == 0xFFFF)
			return "&F8&...&F16&";

		// A move packs flags in bits 28..31, the low nibble of the unit's type byte in 16..19, the
		// source in 8..15 and the target in 0..7.
		int nType = (oneMove >> 16) & 0x000f;
		// Cho's pieces carry the side bit (0x8) and print green (10), Han's red (11), the colours
		// of Board's referee line.
		String pre = "&F" + ((nType > 8) ? 10 : 11) + "&" + getPointName((oneMove >> 8) & 0xff)
			+ recordName[nType] + getPointName(oneMove & 0xff);

		// Only the top nibble is compared, and flags other than check and mate print nothing.
		switch (oneMove & 0xf0000000) {
		case MV_CHECK:
			pre = pre + "+";
			break;
		case MV_CHECKMATE:
			pre = pre + "#";
			break;
		}
		return (pre + "&F16&");
	}

	/**
	 * Setups 0..3 as questions 7 and 8 offer them, the owner's four points from its left: 0 horse-
	 * elephant-horse-elephant, 1 elephant-horse-elephant-horse, 2 horse-elephant-elephant-horse,
	 * 3 elephant-horse-horse-elephant. Bit 0 here puts the left elephant on the outer point, bit 1
	 * the right one; Han faces Cho, so its left is the board's right.
	 */
	final static int[] nOuterElephant = { 2, 1, 0, 3 };

	@Override
	int initialValue(int nIndex) {
		boolean bCho = nIndex >= 16;
		int i = nIndex & 0x0f;
		int v = d_pos[i];
		if (i >= 7 && i <= 10) {
			// Even slots (8, 10) stand on columns 6 and 7, and odd slots (7, 9) stand on columns 1
			// and 2.
			boolean bRight = (i & 1) == 0;
			int op = nOuterElephant[(bCho ? nWhiteOpenType : nBlackOpenType) & 3];
			// The elephant and the horse of that pair change columns (1 <-> 2, 6 <-> 7).
			if ((op & ((bCho != bRight) ? 1 : 2)) != 0)
				v = (v & 0xFF0F) | (((bRight ? 13 : 3) - ((v >> 4) & 0x0f)) << 4);
		}
		// Slot 16 + i is the mirror of i. For example, Han's king 0x0141 becomes Cho's 0x0948 (row
		// 9 - 1 = 8).
		return bCho ? (v & 0xFFFFFFF0) | UT_CHO | (9 - (v & 0x0F)) : v;
	}

	@Override
	void reset(int nWhiteOpenType, int nBlackOpenType) {
		// initialValue reads the setups, so they are stored before the units are placed.
		this.nWhiteOpenType = nWhiteOpenType;
		this.nBlackOpenType = nBlackOpenType;
		for (int i = 0; i < 32; i++) U[i] = initialValue(i) | UT_NORMAL;

		super.reset(nWhiteOpenType, nBlackOpenType);
	}

	@Override
	void resetInfo() {
		super.resetInfo();
		// A unit counts as unmoved while it stands on its start point.
		for (int i = 0; i < 32; i++)
			nMoveCount[i] = ((U[i] & 0xFF) == (initialValue(i) & 0xFF)) ? 0 : 1;
	}

	boolean canPlace(int nIndex, int ix, int iy) {
		if (!super.canPlace(nIndex, ix, iy))
			return false;

		boolean bCho = nIndex >= 0x10;
		// The mask drops the side bit, so one case serves both sides.
		switch (U[nIndex] & 0x0700) {
		case UT_KING:
		case UT_GUARD:
			// 궁성: columns 3..5, rows 0..2 for Han and 7..9 for Cho
			return ix >= 3 && ix <= 5 && (bCho ? iy >= 7 : iy <= 2);
		case UT_SOLDIER:
			// Soldiers never stand behind their start row.
			return bCho ? iy <= 6 : iy >= 3;
		}
		return true;
	}

	void prepareImage(MSR msr) {
		float r = 0.8f;

		int c = 0;
		// Image slots 1..7 hold Han's pieces and slots 9..15 Cho's ones (the type byte with the
		// side bit), which matches getImage.
		for (int i = 1; i < 8; i++) imgUnit[i] = msr.loadChunkImage(c++).zoom(r, r);
		for (int i = 9; i < 16; i++) imgUnit[i] = msr.loadChunkImage(c++).zoom(r, r);
	}

	void releaseMemory() {
		for (int i = 0; i < imgUnit.length; i++) imgUnit[i] = null;
	}

	/**
	 * The type byte keeps the side bit, so this matches prepareImage's slots 1..7 and 9..15.
	 */
	Image getImage(int nType) { return imgUnit[(nType >> 8) & 0xFF]; }
	int getPriorityByIndex(int nIndex) { return nCoefficient2[(U[nIndex] >> 8) & 7]; }
	/**
	 * nType is the type number 0..7, without the side bit.
	 */
	int getPriority(int nType) { return nCoefficient2[nType]; }

	void recalcPositionValue(int iUnit) {
		// Priorities are scaled by 256, the scale of Ai_j's bonuses (576 for a cannon on the
		// palace front, a few points for soldiers and gates).
		RTValue[iUnit] = RTValue[iUnit] << 8;
		if ((U[iUnit] & 0x700) == UT_SOLDIER) {
			// A soldier gains a point for each row it has advanced, up to the palace front row,
			// as Ai_j.calcPawnPV counts it; the last two rows add nothing.
			int y = U[iUnit] & 0x0f;
			// Han counts from row 3 and Cho from row 6. For example, a Cho soldier on row 2 gains
			// 4, and on rows 1 and 0 (5 and 6) it gains nothing.
			int nAdvance = (iUnit >= 0x10) ? 6 - y : y - 3;
			if (nAdvance <= 4) RTValue[iUnit] += nAdvance;
		}
	}

	boolean updateMove(int iUnit, int dest, boolean bMade) {
		int src = U[iUnit] & 0xFF;
		// The type and side bits are kept, and only the point is replaced.
		U[iUnit] = (U[iUnit] & 0xFFFFFF00) | dest;

		// An undo (bMade false) takes the count back, so a move and its undo leave it as it was.
		if (bMade)
			nMoveCount[iUnit]++;
		else
			nMoveCount[iUnit]--;

		// Only a soldier's step to another row can never be taken back.
		return (U[iUnit] & 0x0700) == UT_SOLDIER && (src & 0x0f) != (dest & 0x0f);
	}

	@Override
	int getBitCombo(int nIndex) {
		int nType = (U[nIndex] & 0x700) >> 8;
		// Cho's line units are slots 27..30, so a Cho chariot gives 0x7800 << 16 = 0x78000000.
		return nIndex >= 0x10 ? bitCombo[nType] << 16 : bitCombo[nType];
	}

	/**
	 * The points where the lines of the Janggi board (imgJB, 300 high) cross: the board draws its
	 * column numbers at OX + i * CW and its row numbers at OY + i * CH.
	 */
	final static float CW = 33.25f;
	final static float CH = 27.94f;
	final static float OX = 16;
	final static float OY = 15;

	float getRealX(int ix) {
		// For example, getFixedX giving 8 lands at 16 + 8 * 33.25 = 282.
		return OX + getFixedX(ix) * CW;
	}

	float getRealY(int iy) {
		return OY + getFixedY(iy) * CH;
	}

	int getIX(float px) {
		// Rounds to the nearest line; a touch outside the board gives an index outside 0..8.
		return getFixedX(Math.round((px - OX) / CW));
	}

	int getIY(float py) {
		return getFixedY(Math.round((py - OY) / CH));
	}

	float getCellWidth() {
		return CW;
	}

	float getCellHeight() {
		return CH;
	}
}
