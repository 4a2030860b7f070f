/*
 * Holds a two-sided board of 32 units as packed ints in U: black in slots 0–15 and white in slots
 * 16–31, with each king in the last slot of its half. Each word keeps the square in its low byte
 * (x << 4 | y), the type in bits 8–10 and status flags above those. RTValue holds each unit's
 * running value, and the side scores and left-unit counts are sums over it, so recalcRTValue must
 * run before recalcScore. _getUnit, revive and updateScore then keep those sums in step one unit
 * at a time, while subclasses supply piece values, position bonuses, notation and screen geometry.
 */
package velnerel.game.wjc3net.Google;

import java.util.Arrays;

import velnerel.lib.Image;
import velnerel.lib.MSR;

public abstract class State {
	final static int UT_HIDE	= (1 << 30);

	final static int UT_CANTGO	= (1 << 29);	//체크 등에 걸려서 이동할 수 없다
	final static int UT_CANGO	= (1 << 28);
	final static int UT_SELECT	= (1 << 26);
	final static int UT_STAKE	= (1 << 25);	//체크 스테이크, 전 상태에 체크로 해당위치를 덮고 있었다.

	/**
	 * Alive tests compare the whole word against this bit, so any flag at bit 27 or higher,
	 * including UT_CANGO, UT_CANTGO and UT_HIDE, also makes a unit count as off the board.
	 */
	final static int UT_DEAD	= (1 << 27);	//죽은 상태

	//callable, castlable, enpassantable, upgradable
	final static int UT_NORMAL	= (1 << 24);	//수행 직후 일반적인 상태
	final static int UT_MOVED	= (1 << 16);	//움직인상태/캐슬링되었다
	
	static final int MV_CHECK	= (1 << 28);
	static final int MV_UNCHECK	= (1 << 29);
	/**
	 * MV_CHECKMATE uses both check bits and MV_KINGCASTLE reuses the capture and en passant bits,
	 * so these fields must be compared as whole values rather than tested bit by bit.
	 */
	static final int MV_CHECKMATE = (MV_CHECK | MV_UNCHECK);
	static final int MV_AMBIGUOUS_RANK = (1 << 27);
	static final int MV_AMBIGUOUS_FILE = (1 << 26);
	static final int MV_PROMOTE = (1 << 23);
	static final int MV_QUEENCASTLE = (1 << 22);
	static final int MV_ENPASSANT = (1 << 21);
	static final int MV_CAPTURE = (1 << 20);
	static final int MV_KINGCASTLE = (MV_CAPTURE | MV_ENPASSANT);

	
	/**
	 * recalcRTValue adds 1 to the value of every unit whose priority reaches this threshold.
	 */
	int RT_HEAVY;					//Priority에 따라 RTValue보너스를 받기 시작하는 값 

	int HEIGHT, WIDTH;

	int[]	U = new int[32];
	int[]	RTValue = new int[32];

	//랜덤한 부가 정보를 버퍼링, 매번 다시 예상할 필요 없도록
	int[]	nMoveCount = new int[32];	//각 유닛의 이동 회수가 필요하다

	/**
	 * Row 0 is black and row 1 is white; column t - 2 counts that side's live units of type t, for
	 * types 2 to 7.
	 */
	int[][]	infoUnit = new int[2][6];
	int[][]	kingmovePos = new int[2][8];

	int nWhiteLeftUnit, nBlackLeftUnit;
	int nWhiteScore, nBlackScore;
	int nNormalWhiteScore, nNormalBlackScore;
	int nScore;
	
	int nSelected; 					//선택 유닛 (움직일 유닛)
	

	int nWhiteOpenType, nBlackOpenType;
	
	boolean bReverseMode;
	
	/**
	 *  유닛 배열의 해시 값을 구한다.
	 */
	int getHash() {
		// Only U is hashed, so two states with the same units but different scores or move counts
		// hash alike.
		return Arrays.hashCode(U);
	}
	

	//모빌리티 점수
	int[]	nMobilityScore = new int[32];

	void updateInfo() {
		// Both totals are zeroed here because each per-side pass only adds to them.
		nNormalBlackScore = nNormalWhiteScore = 0;
		updateInfo(false, infoUnit[0]);
		updateInfo(true, infoUnit[1]);
	}
	
	void updateInfo(boolean bSide, int[] typeCount) {
		int d = bSide ? 0x10 : 0;
		for (int i = 0; i < 6; i++) typeCount[i] = 0;
		for (int i = 0; i < 0x10; i++) {
			// t is the type field; types 0 and 1 (the king type) are skipped, so they are neither
			// counted nor scored.
			int k = U[i + d], t = (k & 0x700) >> 8;
			if (k < UT_DEAD && t > 1) {
				typeCount[t - 2]++;
				if (bSide)
					nNormalWhiteScore += getPriorityByIndex(i + d);
				else
					nNormalBlackScore += getPriorityByIndex(i + d);
			}
		}		
	}
	
	void prepareImage(MSR msr) {}
	void releaseMemory() {}
	int getKingImage(boolean bSide) { return 0; }
	Image getImage(int nType) { return null; }
	

	void resetType(int nIndex) {};					//힙 초기화와 연결된다.
	void reset(int nWhiteOpenType, int nBlackOpenType) {	
		this.nWhiteOpenType = nWhiteOpenType;
		this.nBlackOpenType = nBlackOpenType;
		// Values must be rebuilt before the scores are summed from them.
		recalcRTValue();
		
		nBlackScore = recalcScore(false);
		nWhiteScore = recalcScore(true);
		
		for (int i = 0; i < 32; i++) nMoveCount[i] = 0;

		updateInfo();
		// These fixed counts of 16 overwrite the live counts that recalcScore just stored.
		nBlackLeftUnit = 16;
		nWhiteLeftUnit = 16;
	}

	void resetInfo() {		
		recalcRTValue();
		nBlackScore = recalcScore(false);
		nWhiteScore = recalcScore(true);
		for (int i = 0; i < 32; i++) nMoveCount[i] = 0;
		
		// Unlike reset, this keeps the left-unit counts from recalcScore and does not call
		// updateInfo.
		bBlackCastling = false;
		bWhiteCastling = false;
	}
		
	int getPriority(int nType) { return 0; }
	int getPriorityByIndex(int nIndex) {
		return 0;
	}
	/**
	 * Returns bits 8–15, so any colour bit a subclass packs above the type is included.
	 */
	int getSelectedType() { return (U[nSelected] >> 8) & 0xFF; }
	int getPosition(int i) { return U[i] & 0xFF; }
	int getDP(int nIndex) { return 0; }
	int getValue(int nIndex) { return 0; }
	int getKingPos(boolean bWhite) { return (bWhite ? U[31] : U[15]) & 0xff; }
	int getBitCombo(int nIndex) { return 0; }
	

	
	int getFixedX(int ix) {
		// WIDTH and HEIGHT hold the highest index, so 0 mirrors to WIDTH.
		return bReverseMode ? WIDTH - ix : ix;
	}
	
	int getFixedY(int iy) {
		return bReverseMode ? HEIGHT - iy : iy;
	}
	

	void laydownAll() {
		// Keeps the square, type and UT_MOVED (bit 16), clears bits 24–26 and sets UT_NORMAL;
		// units off the board are left as they are.
		for (int i = 0; i < 32; i++) if (U[i] < UT_DEAD) U[i] = (U[i] & 0x00FFFFFF) | UT_NORMAL;
	}

	int getTotalActualMoves() {
		int n = 0;
		for (int i = 0; i < 32; i++) n += nMoveCount[i];
		return n;
	}
	
	
	boolean canGet(int pos) {
		for (int i = 0; i < 32; i++) if (U[i] < UT_DEAD && (U[i] & 0xFF) == pos) return true;
		return false;
	}
	
	boolean canPlace(int nIndex, int ix, int iy) {
		// Example: ix 3, iy 5 gives 0x35. The unit's own square is ignored, so it may be placed
		// back where it stands.
		int dpos = (ix << 4 | iy);
		for (int i = 0; i < 32; i++) {
			if (i != nIndex && U[i] < UT_DEAD && (U[i] & 0xFF) == dpos) return false;
		}
		return true;
	}

	int _getUnit(int i) {
		if (U[i] < UT_DEAD) {
			// The low 24 bits are kept so revive can restore the unit on the same square. An
			// already-dead unit returns 0 and changes no score.
			U[i] = (U[i] & 0x00FFFFFF) | UT_DEAD;
			return updateScore(true, i);
		} else
			return 0;
	}
	
	int _getIndex(int pos) {
		for (int i = 0; i < 32; i++) if (U[i] < UT_DEAD && (U[i] & 0xFF) == pos) return i;
		// -1 means no live unit stands on pos.
		return -1;
	}
		
	int _getType(int pos) {
		for (int i = 0; i < 32; i++) if (U[i] < UT_DEAD &&(U[i] & 0xFF) == pos) return (U[i] >> 8) & 0xFF;
		// An empty square returns 0, the same value as type 0.
		return 0;
	}
	
	abstract boolean updateMove(int iUnit, int dest, boolean bMade);


	int countType(boolean bSide, int nType) {
		int nUnit = 0;
		int n = bSide ? 0x10 : 0;
		// Masking leaves only the type bits, so a full unit word with colour and flags can be
		// passed in.
		nType &= 0x0700;
		for (int i = 0; i < 0x10; i++, n++) {
			if (U[n] < UT_DEAD && (U[n] & 0x0700) == nType) nUnit++;
		}
		return nUnit;
	}
	
	int countAlive(boolean bSide) {
		int nUnit = 0;
		int n = bSide ? 0x10 : 0;
		for (int i = 0; i < 0x10; i++, n++) {
			if (U[n] < UT_DEAD) nUnit++;
		}
		return nUnit;
	}
	
	int getRTValue(int nIndex) { return RTValue[nIndex]; }
	abstract String getSideName(boolean bSide);
	abstract String MoveToString(int oneMove);

	abstract int initialValue(int nIndex);
	
	void recalcRTValue() {
		int nB = 0, nW = 0;
		
		for (int i = 0; i < 32; i++) {
			// Base value is the priority; dead units get 0, and live ones may have it replaced by
			// the subclass's position value.
			RTValue[i] = getPriorityByIndex(i);
			if (U[i] >= UT_DEAD)
				RTValue[i] = 0;
			else {
				recalcPositionValue(i);
				if (i < 16)
					nB += RTValue[i];
				else
					nW += RTValue[i];
			}
		}
		
		// Runs after every position value is set, so the +1 is not overwritten.
		for (int i = 0; i < 32; i++) {
			if (getPriorityByIndex(i) >= RT_HEAVY) RTValue[i]++;
		}
	}
	
	void recalcPositionValue(int iUnit) {}

	void revive(int iUnit) {
		// Re-adds the current RTValue, so scores balance only if it still equals what _getUnit
		// subtracted.
		U[iUnit] = (U[iUnit] & 0x00FFFFFF) | UT_NORMAL;
		updateScore(false, iUnit);
	}

	void updatePositionBonus(int i, int src, int dst) {}
	
	int getMobileScore(boolean bSide) { return 0; }
	final static int MOTION_TIME = 150;

	abstract int getIX(float fx);
	abstract float getRealX(int ix);
	abstract int getIY(float fy);
	abstract float getRealY(int iy);
	abstract float getCellWidth();
	abstract float getCellHeight();
	
	
	
	boolean isKingDown(boolean bWhite) {
		return (bWhite && U[31] >= UT_DEAD) || (!bWhite && U[15] >= UT_DEAD);
	}

	int getPositionValue(int iUnit, int pos) { return 0; }
	
	boolean bWhiteCastling, bBlackCastling;

	//get current score of a player who is thinking now
	int BASESCORE = 0;
	/**
	 * Positive when the thinking side leads.
	 */
	int getScore(boolean bThinkingSide) { return bThinkingSide ? (nWhiteScore - nBlackScore) : (nBlackScore - nWhiteScore); }
	int getWeightScore(boolean bThinkingSide) { 
		int w = nNormalWhiteScore + nNormalBlackScore;
		if (w == 0) return 500;
		// Example: white 30 and black 10 give white 750 and black 250 per thousand; with no scored
		// units, both sides get 500.
		return bThinkingSide ? (nNormalWhiteScore * 1000 / w) : (nNormalBlackScore * 1000 / w);
	}
	
	int getNormalScore(boolean bThinkingSide) { return bThinkingSide ? nNormalWhiteScore : nNormalBlackScore; }
	
	void recalcScore() {
		recalcRTValue();
		nBlackScore = recalcScore(false);
		nWhiteScore = recalcScore(true);
	}
	
	
	void recalcScore(int i, boolean bPromote) {};
	
	int recalcScore(boolean bWhite) {
		int d = bWhite ? 0x10 : 0;
		int n = 0, nSum = 0;
		for (int i = 0; i < 16; i++, d++) {
			// d walks the side's sixteen slots, from 0 or from 16.
			if (U[d] < UT_DEAD) {
				nSum += RTValue[d];
				n++;
			}
		}
		
		if (bWhite)
			nWhiteLeftUnit = n;
		else
			nBlackLeftUnit = n;
		return nSum;
	}

	void updateBonus(int i, int nBonus) {
		if (i < 16)
			nBlackScore += nBonus;
		else
			nWhiteScore += nBonus;
	}

	void updateBonus(boolean bSide, int nBonus) {
		if (bSide)
			nWhiteScore += nBonus;
		else
			nBlackScore += nBonus;
	}	
	
	/**
	 * bKill true removes the unit's value and one unit from its side; false adds them back.
	 * Returns the value moved.
	 */
	int updateScore(boolean bKill, int i) {
		int nValue = RTValue[i];
		if (i < 16) {
			if (bKill) {
				nBlackScore -= nValue;
				nBlackLeftUnit--;
			} else {
				nBlackScore += nValue;
				nBlackLeftUnit++;
			}
		} else {
			if (bKill) {
				nWhiteScore -= nValue;
				nWhiteLeftUnit--;
			} else {
				nWhiteScore += nValue;
				nWhiteLeftUnit++;
			}
		}
		return nValue;
	}
}
