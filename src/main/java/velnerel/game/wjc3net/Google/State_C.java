/*
 * Specialises State for chess on an 8×8 board. d_pos gives the starting layout of the sixteen
 * black units, and white uses the same layout with y mirrored to 7 - y and UT_WHITE set. Piece
 * values are scaled by 256 per point of nCoefficient2, with pawns valued by rank through
 * getPositionValue. updateMove, updatePositionBonus and recalcScore(int, boolean) keep the side
 * scores in step as pawns advance or promote. MoveToString renders packed moves in algebraic
 * notation, and the coordinate methods map cells to screen points, flipped when bReverseMode is
 * set.
 */
package velnerel.game.wjc3net.Google;

import velnerel.lib.GameView;
import velnerel.lib.Image;
import velnerel.lib.MSR;

public class State_C extends State {
	final static int UT_BISHOP	= 0x0400;
	final static int UT_KNIGHT	= 0x0500;

	/**
	 * Indexed by type bits: king 1000, queen 90, rook 50, bishop 30, knight 30 and pawn 10; read
	 * by getValue.
	 */
	final static int[] nCoefficient = { 0, 1000, 90, 50, 30, 30, 10};
	
	final static int UT_PAWN	= 0x0600;
	final static int UT_ROOK	= 0x0300;
	final static int UT_KING	= 0x0100;
	final static int UT_QUEEN	= 0x0200;
	final static int UT_WHITE 	= 0x0800;

	final static int[] nCoefficient2 = { 0, 500, 9, 5, 3, 3, 1};
	
	/**
	 * Slots 0–7 are pawns on y 1, 8–9 bishops, 10–11 knights, 12–13 rooks, 14 the queen and 15 the
	 * king. Each twin pair differs only in its lowest index bit, which resetInfo relies on.
	 */
	final static int[] d_pos = {
		//흑 유닛의 초기 배치 (타입 | x << 4 | y)
		0x0601, 0x0611, 0x0621, 0x0631, 
		0x0641, 0x0651, 0x0661, 0x0671,
		0x0420, 0x0450, 0x0510, 0x0560,
		0x0300, 0x0370, 0x0230, 0x0140
	};

	static final Image[] imgUnit = new Image[16];

	/**
	 * Indexed by type & 7; pawns print no letter.
	 */
	static String[] recordName = { "", "K", "Q", "R", "B", "N", "" };

	static int BIT_PAWN = 0xFF;
	static int BIT_BISHOP = 0x0300;
	static int BIT_KNIGHT = 0x0C00;
	static int BIT_ROOK = 0x3000;
	static int BIT_QUEEN = 0x4000;

	/**
	 * One mask per type index; getBitCombo moves white's masks into the upper 16 bits.
	 */
	final static int bitCombo[] = { 
		0, 0, BIT_QUEEN | BIT_ROOK | BIT_BISHOP, BIT_ROOK | BIT_QUEEN, BIT_QUEEN, 0, BIT_QUEEN | BIT_BISHOP };
	
	State_C() {
		// These are the highest cell index, not the cell count.
		HEIGHT = 7;
		WIDTH = 7;
		
		BASESCORE = 39;
		RT_HEAVY = 3;
	}
	
	String getSideName(boolean bSide) { return GameView.getString(bSide ? R.string.SC_White : R.string.SC_Black); }
	

	String MoveToString(int oneMove) {
		// A move whose low half is all ones prints a fixed marker string.
		if ((oneMove & 0x0000FFFF) == 0xFFFF)
			return "&F8&...&F16&";

		String strPromote = "";

		// Move layout: destination in bits 0–7, source in 8–15, type with colour in 16–19, move
		// kind in 20–22 and check flags in 28–29.
		int spos = (oneMove >> 8) & 0xff;
		int dpos = (oneMove >> 0) & 0xff;
		// piece info
		int nType = (oneMove >> 16) & 0x000f;
		// Types above 8 carry the colour bit and select marker 15.
		int color = (nType > 8) ? 15 : 0;
		int mvt = oneMove & 0x00700000;

		// For a promotion, the type field holds the promoted type. It is printed after "=", and
		// the mover is then treated as a pawn.
		if ((oneMove & MV_PROMOTE) != 0) {
			strPromote = "=" + recordName[nType & 7];
			nType = 6;
		}

		// Pawn captures always print the source file, as in "exd5".
		if ((nType & 7) == 6) {
			if ((mvt == MV_CAPTURE) || (mvt == MV_ENPASSANT))
				oneMove |= MV_AMBIGUOUS_FILE;
		}

		String s, pre;
		s = "&F" + color + "&";

		pre = s + recordName[nType & 7];

		if ((oneMove & MV_AMBIGUOUS_FILE) != 0)
			pre = pre + (char) ((spos >> 4) + 'a');

		if ((oneMove & MV_AMBIGUOUS_RANK) != 0)
			pre = pre + Integer.toString(8 - (spos & 0x0f));

		switch (mvt) {
		case MV_CAPTURE:
		case MV_ENPASSANT:
			pre = pre + "x";
			break;
		case MV_KINGCASTLE:
			return s + "O-O&F16&";
		case MV_QUEENCASTLE:
			return s + "O-O-O&F16&";
		}

		// Example: a white knight from x 6, y 7 to x 5, y 5 prints "Nf3".
		pre = pre + (char) ((dpos >> 4) + 'a');
		pre = pre + Integer.toString(8 - (dpos & 0x0f));
		pre = pre + strPromote;

		// Bit 28 alone adds "+" and both bits add "#"; MV_UNCHECK alone adds nothing.
		switch (oneMove & 0xf0000000) {
		case MV_CHECK:
			pre = pre + "+";
			break;
		case MV_CHECKMATE:
			pre = pre + "#";
			break;
		}

		if (mvt == MV_ENPASSANT) pre = pre + " e.p";

		return (pre + "&F16&");
	}
	
	@Override
	//그사이 죽였다가 살린 경우(아직 안죽었나?) 초기화후 재설정
	void resetType(int nIndex) {
		// Restores the type bits to the slot's starting type while keeping the square, colour and
		// flags, which reverses a type change such as a promotion.
		U[nIndex] = (U[nIndex] & 0xFFFFF8FF) | (d_pos[nIndex & 0x0f] & 0x00000700);
	}
	
	@Override
	int initialValue(int nIndex) {
		// White's value mirrors y and adds UT_WHITE; neither side's value carries UT_NORMAL.
		return nIndex < 16 ? d_pos[nIndex] : (d_pos[nIndex - 0x10] & 0xFFFFFFF0) | UT_WHITE | (7 - (d_pos[nIndex - 0x10] & 0x0F));
	}
	@Override
	void resetInfo() {
		recalcRTValue();
		nBlackScore = recalcScore(false);
		nWhiteScore = recalcScore(true);
		
		for (int i = 0; i < 32; i++) {
			// Each unit counts as moved once unless it stands on a starting square.
			nMoveCount[i] = 1;
			switch (U[i] & 0x700) {
			case UT_PAWN:
				// A pawn anywhere on its starting rank counts as unmoved, whatever its file.
				if ((U[i] & 0x0f) == (initialValue(i) & 0x0F))
					nMoveCount[i] = 0;
				break;
			case UT_KING:
			case UT_QUEEN:
				if ((U[i] & 0xFF) == (initialValue(i) & 0xFF))
					nMoveCount[i] = 0;
				break;
			default:
				// i & 0xFE picks the even slot of a twin pair. For example, slot 11 is unmoved on
				// either knight start, x 1 or x 6 on y 0.
				if ((U[i] & 0xFF) == (initialValue(i & 0xFE) & 0xFF) ||
					(U[i] & 0xFF) == (initialValue((i & 0xFE) + 1) & 0xFF))
					nMoveCount[i] = 0;
				break;
			}
		}
		
		bBlackCastling = false;
		bWhiteCastling = false;
	}
	
	boolean canPlace(int nIndex, int ix, int iy) {
		boolean allowed = true;
		
		if (super.canPlace(nIndex, ix, iy)) {
			switch (U[nIndex] & 0x0700) {
			case UT_KING:
				// nIndex ^ 0x10 is the other side's unit in the same slot, here the opposing king.
				// A square within one cell of it on both axes is rejected, so the kings are never
				// adjacent.
				int x = ((U[nIndex ^ 0x10] >> 4) & 0x0f);
				int y = U[nIndex ^ 0x10] & 0x0F;
				
				allowed = (Math.abs(ix - x) >= 2 || Math.abs(iy - y) >= 2);
				break;
			case UT_PAWN:
				// Pawns of either side may only be placed on rows 1 to 6.
				if (nIndex < 0x10) {
					if (iy < 1 || iy > (HEIGHT - 1))
						allowed = false;
				} else if (nIndex >= 0x10) {
					if (iy > (HEIGHT - 1) || iy <= 0) allowed = false;
				}
					
				break;
			}
		} else
			allowed = false;
			
		return allowed;
	}

	
	void prepareImage(MSR msr) {
		float r = 0.65f;

		int c = 0;
		// Loads twelve images, in chunk order, into slots 1–6 and 9–14, matching the index (nType
		// >> 8) & 0xFF that getImage uses for uncoloured and coloured types.
		for (int i = 1; i < 7; i++) imgUnit[i] = msr.loadChunkImage(c++).zoom(r, r);
		for (int i = 9; i < 15; i++) imgUnit[i] = msr.loadChunkImage(c++).zoom(r, r);
	}
	
	void releaseMemory() {
		for (int i = 0; i < imgUnit.length; i++) imgUnit[i] = null;		
	}
	
	int getKingImage(boolean bSide) { return bSide ? (UT_KING >> 8) | 6 : (UT_KING >> 8) | 0; }
	
	Image getImage(int nType) { return imgUnit[(nType >> 8) & 0xFF]; }
	int getPriorityByIndex(int nIndex) { return nCoefficient2[(U[nIndex] >> 8) & 7]; }
	int getPriority(int nType) { return nCoefficient2[nType]; }
	int getValue(int nIndex) { return nCoefficient[(U[nIndex] >> 8) & 7]; }
	/**
	 * A promotion sets the value to 900 and anything else to 100. Only the difference is applied
	 * to the side score, so no full recount is needed.
	 */
	void recalcScore(int i, boolean bPromote) {
		int nOldValue = RTValue[i];
		if (bPromote)
			RTValue[i] = nCoefficient2[2] * 100;
		else
			RTValue[i] = nCoefficient2[6] * 100;
		
		if (i >= 16)
			nWhiteScore += RTValue[i] - nOldValue;
		else
			nBlackScore += RTValue[i] - nOldValue;
	}
	
	@Override
	void reset(int nWhiteOpenType, int nBlackOpenType) {
		int i;
		for (i = 0; i < 16; i++) U[i] = d_pos[i];
		for (i = 0; i < 16; i++) {
			U[i + 16] = (d_pos[i] & 0xFFFFFFF0) | UT_WHITE;
			U[i + 16] += 7 - (d_pos[i] & 0x0F);
		}
		// Every unit starts with UT_NORMAL and without UT_MOVED.
		for (i = 0; i < 32; i++) U[i] |= UT_NORMAL;
		
		bBlackCastling = false;
		bWhiteCastling = false;

		// The base reset rebuilds values and scores from U, so U must be filled first.
		super.reset(nWhiteOpenType, nBlackOpenType);
	}
	
	void recalcPositionValue(int iUnit) {
		int nType = U[iUnit] & 0x700;
		int pos = U[iUnit] & 0xFF;
		
		switch (nType) {
		case UT_QUEEN:
			// Queen gives 4096 and bishop 769; other pieces get priority << 8, so king 128000,
			// rook 1280 and knight 768. recalcRTValue's +1 then makes the knight 769 and the
			// bishop 770.
			RTValue[iUnit] = 0x1000;
			break;
		case UT_BISHOP:
			RTValue[iUnit] = 0x301;
			break;
		case UT_PAWN:
			RTValue[iUnit] = getPositionValue(iUnit, pos);
			break;
		default:
			RTValue[iUnit] = RTValue[iUnit] << 8;
			break;
		}
	}
	
	int getMobileScore(boolean bSide) {
		int n = bSide ? 0x10 : 0, m;
		int sc = 0;
		
		// Counts the side's live bishops and pawns whose nMobilityScore is above 0.
		for (int i = 0; i < 0x10; i++, n++) {
			if (U[n] < UT_DEAD) {
				m = nMobilityScore[n];
				switch (U[n] & 0x0700) {
				case UT_BISHOP:
					if (m > 0) sc++;
					break;
				case UT_PAWN:
					if (m > 0) sc++;
					break;
				}
			}
		}
		
		return sc;
	}
	
	int getPositionValue(int iUnit, int pos) {
		int y = (pos & 0xf);
		// White pawns head for y 0 and black pawns for y 7.
		int nEndLine = (iUnit >= 0x10) ? 0 : 7;
		int nBase = 256;
		int nTimeLeft = Math.abs(nEndLine - y);

		// Example: a black pawn on y 5 has 2 rows left, giving 256 + 2 = 258, or 257 if another
		// pawn shares its file. A pawn on its end line is worth 2304.
		return nTimeLeft == 0 ? 9 * 256 :
			((isLinearPawn(iUnit, pos) ? (nBase - 1) : nBase) + (nTimeLeft > 3 ? 0 : (4 - nTimeLeft)));
	}
	
	boolean isLinearPawn(int iUnit, int pos) {
		// Scans the side's eight pawn slots, whatever type those slots now hold.
		int n = iUnit & 0x10;
		int x = pos & 0xf0;

		for (int i = 0; i < 8; i++, n++)
			if (n != iUnit && U[n] < UT_DEAD && (U[n] & 0xF0) == x) return true;
		return false;
	}

	boolean updateMove(int iUnit, int dest, boolean bMade) {
		// Overwrites the square and sets UT_MOVED. On undo (bMade false) the count drops, and at 0
		// the XOR clears the flag set just above.
		U[iUnit] = (U[iUnit] & 0xFFFFFF00) | dest | UT_MOVED;
		
		if (bMade)
			nMoveCount[iUnit]++;
		else if (--nMoveCount[iUnit] == 0)
			U[iUnit] = U[iUnit] ^ UT_MOVED;
		
		return (U[iUnit] & 0x0700) == UT_PAWN;
	}
	
	void updatePositionBonus(int i, int src, int dst) {
		// Applies only to pawn slots still holding a pawn. The old value is recomputed from src
		// rather than read from RTValue.
		if ((i & 0x0f) < 8 && (U[i] & 0x700) == UT_PAWN) {
			int nOldValue = getPositionValue(i, src);
			RTValue[i] = getPositionValue(i, dst);
			if (i >= 16)
				nWhiteScore += RTValue[i] - nOldValue;
			else
				nBlackScore += RTValue[i] - nOldValue;
		}
	}

	@Override
	int getBitCombo(int nIndex) {
		int nType = (U[nIndex] & 0x700) >> 8;
		return nIndex >= 0x10 ? bitCombo[nType] << 16 : bitCombo[nType];
	}
	
	/**
	 * CW is the cell size; OX and OY place cell 0.
	 */
	final static float CW = 36.0625f;
	final static float OX = 24 + 3;
	final static float OY = 18 + 3;

	float getRealX(int ix) {
		return OX + ((bReverseMode ? 7 - ix: ix) * CW);
	}
	
	float getRealY(int iy) {
		return OY + ((bReverseMode ? 7 - iy : iy) * CW);
	}
	
	int getIX(float px)
	{
		// Rounds to the nearest cell and does not clamp. For example, px = OX + 3 * CW gives 3, or
		// 4 when reversed; points beyond the board give indexes outside 0–7.
		int ix = Math.round((px - OX) / CW);
		if (bReverseMode) ix = 7 - ix;
		
		return ix;
	}
	
	int getIY(float py) {
		int iy = Math.round((py - OY) / CW);
		if (bReverseMode) iy = 7 - iy;

		return iy;
	}
	
	float getCellWidth() {
		return CW;
	}
	
	float getCellHeight() {
		return CW;
	}

}
