/*
 * Scores positions, orders moves and generates moves for a board of 9 columns by 10 rows, filling
 * in the hooks of Ai. A square is packed as column<<4 | row. Units are indexed 0..15 for one side
 * and 16..31 for the other, and st.U[i] holds a unit's square in its low byte, its type in bits
 * 8..10 and its side in bit 11. findMoveList sends a unit to a per-type generator that appends
 * src<<8 | dst moves and marks squares in the moveLine and groundZero masks, which hold one bit
 * per unit index. calcDF, the safety tests and heuristic then read those masks, so they reflect
 * whatever generation ran last. The verify methods test one move, and the Path variants test a
 * line as if one piece moved from outpos to inpos.
 */
package velnerel.game.wjc3net.Google;

/**
 * 
 * 走法是非原理发现实现
 */
public class Ai_j extends Ai {
	/**
	 * Weights indexed by unit index within one side; getMobileScore passes entry i as the priority
	 * for unit i or i+16, so an attacked, undefended unit 9 is worth 5.
	 */
	static final int nCoefficient2[] = { 2, 2, 2, 2, 2, 3, 3, 3, 3, 5, 5, 7,
			7, 13, 13, 500 };

	/**
	 * 9 columns (x 0..8) by 10 rows (y 0..9), the ranges the generators below bound against.
	 */
	Ai_j() {
		MAX_COL = 9;
		MAX_ROW = 10;
	}

	/**
	 * The opening lasts while the history holds six or fewer entries.
	 */
	@Override
	boolean isOpenning() {
		return (history.nSize <= 6);
	}

	/**
	 * A side is in the endgame once fewer than four of its units 7..14 are alive.
	 */
	@Override
	boolean isEndGame(boolean bSide) {
		return countHeavyUnit(bSide) < 4;
	}

	/**
	 * 子力被攻击且无根时，返回负的优先值
	 */
	int calcDF(boolean bSide, int nIndex, int priority) {
		// U values at or above UT_DEAD are skipped as absent units throughout this class, so an
		// absent unit scores nothing.
		if (st.U[nIndex] >= State.UT_DEAD)
			return 0;

		// groundZero[square] has one bit per unit reaching the square: the low half is units 0..15
		// and the high half units 16..31. For the true side the low half is the enemy, and the
		// reverse for the false side. The result is -priority when an enemy reaches the square and
		// no friend does, else 0; e.g. priority 7, one attacker, no defender gives -7.
		int nSrc = st.U[nIndex] & 0xFF;
		int nSentry = groundZero[nSrc];
		int nEnemy, nFriend;

		if (bSide) {
			nEnemy = nSentry & 0x0000FFFF;
			nFriend = nSentry & 0xFFFF0000;
		} else {
			nEnemy = nSentry & 0xFFFF0000;
			nFriend = nSentry & 0x0000FFFF;
		}
		
		// 炮不能吃炮，不计炮的攻击
		if (nIndex == 11 || nIndex == 12 || nIndex == 27 || nIndex == 28) {
			// Clears bits 11, 12, 27 and 28, so those units never count as attackers of these four
			// units.
			nEnemy &= 0xE7FFE7FF;
		}
		
		if (nEnemy != 0 && nFriend == 0)
			return -priority;
		else
			return 0;
	}

	/**
	 * 灵活子力及位置得分
	 * 
	 * @param bSide
	 * @return 灵活子力得分
	 */
	@Override
	int getMobileScore(boolean bSide) {
		// nWM is summed from the true side's view and negated at the end for the false side; in
		// opening mode the score is zero.
		int nWM = 0;
		if (bOpenningMode)
			return 0;

		// 兵关
		if (nCurrentMove < 14) {
			// 2816 is 0x0B00, type 768 plus side bit 0x0800, looked for on 0x47 (column 4, row 7);
			// 768 without the side bit is looked for on 0x42. Each weighs 576 before move 14 and
			// 16 after.
			if ((board[71] & 0xFF00) == 2816)
				nWM += 576;
			if ((board[66] & 0xFF00) == 768)
				nWM -= 576;
		} else {
			if ((board[71] & 0xFF00) == 2816)
				nWM += 16;
			if ((board[66] & 0xFF00) == 768)
				nWM -= 16;
			// With bAISide each attacked, undefended false-side unit 0..14 adds its weight,
			// because calcDF is negative and is subtracted; otherwise each such true-side unit
			// subtracts its weight.
			for (int i = 0; i < 15; i++) {
				int p = nCoefficient2[i];
				if (bAISide)
					nWM -= calcDF(false, i, p);
				else
					nWM += calcDF(true, i + 16, p);
			}
		}

		// 门户子力, 阻门虎
		for (int i = 13; i <= 14; i++) {
			// The low nibble of U is the row: units 29 and 30 on rows 0..3 add 10 each, and units
			// 13 and 14 on rows 6..9 subtract 10 each.
			if (st.U[i + 16] < State.UT_DEAD && (st.U[i + 16] & 0xf) <= 3)
				nWM += 10;

			if (st.U[i] < State.UT_DEAD && (st.U[i] & 0xf) >= 6)
				nWM -= 10;
		}

		// 九宫门神
		if (nCurrentMove >= 14) {
			// From move 14, units 27/28 inside palace rows 7..9 add 6 when bAISide, and units
			// 11/12 inside rows 0..2 subtract 6 otherwise.
			for (int i = 11; i <= 12; i++) {
				if (bAISide && st.U[i + 16] < State.UT_DEAD
						&& isInMyPalace(true, st.U[i + 16] & 0xFF))
					nWM += 6;
				if (!bAISide && st.U[i] < State.UT_DEAD
						&& isInMyPalace(false, st.U[i] & 0xFF))
					nWM -= 6;
			}
		}
		// 兵常规价值
		if (bEndGame)
			for (int i = 0; i < 5; i++) {
				// In the endgame units 16..20 add, and units 0..4 subtract, their calcPawnPV
				// value.
				if (st.U[i + 16] < State.UT_DEAD)
					nWM += calcPawnPV(true, st.U[i + 16] & 0xFF);
				if (st.U[i] < State.UT_DEAD)
					nWM -= calcPawnPV(false, st.U[i] & 0xFF);
			}

		return (bSide ? nWM : -nWM);
	}

	/**
	 * 纯粹子力弱点分析
	 * 
	 * @param bSide
	 * @return 子力弱点
	 */
	int __getMobileScore(boolean bSide) {
		// Applies the calcDF test to all 16 indices of both sides with st's per-index priority. It
		// stays 0 before the history has ten entries or while AI_PARAM_DF is below 50.
		int nScore = 0;
		if (history.nSize < 10) // 太早，不知道谁是残缺子
			return 0;

		if (AI_PARAM_DF < 50)
			return 0;

		for (int i = 0; i < 16; i++) {
			int nBypass = st.getPriorityByIndex(i);
			nScore += calcDF(true, i + 16, nBypass); // true side
			nScore -= calcDF(false, i, nBypass); // false side
		}

		if (!bSide)
			nScore = -nScore;
		return (nScore);
	}

	/**
	 * 危险着法，指靠极近九宫威胁区
	 * 
	 * @param bSide
	 * @param oneMove
	 * @return 是否在威胁区移动
	 */
	@Override
	boolean isLastMovePeril(boolean bSide, int oneMove) {
		// Only the destination byte of oneMove is read: columns 3..5 with row 7 or more for the
		// true side, or row 2 or less for the false side; e.g. 0x2347 gives x 4, y 7, true for
		// bSide true.
		boolean c = false;
		int x = (oneMove >> 4) & 0xF;

		int y = oneMove & 0x0F;
		if (x >= 3 && x <= 5) {
			if ((bSide && y >= 7) || (!bSide && y <= 2))
				c = true;
		}

		return c;
	}

	boolean isSiblingPawn(boolean bSide, int pos, int iExclude) {
		// The bits select units 16..20 or 0..4, the ones calcPawnPV scores; after clearing bit
		// iExclude, the result is whether any of them reaches pos in moveLine.
		int c = bSide ? 0x001F0000 : 0x0000001F;
		c &= ~(1 << iExclude);

		return (moveLine[pos] & c) != 0;
	}

	boolean isInMyPalace(boolean bSide, int pos) {
		// Columns 3..5 with rows 7..9 for the true side, or rows 0..2 for the false side.
		int x = pos >> 4;
		int y = pos & 0x0F;
		boolean isAlert = false;
		if (bSide) {
			if (x <= 5 && x >= 3 && y >= 7)
				isAlert = true;
		} else {
			if (x <= 5 && x >= 3 && y <= 2)
				isAlert = true;
		}
		return isAlert;
	}

	/**
	 * 计算兵的价值. 兵的评价主要是兵所处的位置而定.
	 * 
	 * @param bSide
	 * @param pos
	 * @return 兵的得分
	 */
	int calcPawnPV(boolean bSide, int pos) {
		// Doubles a centre term, 4 minus the distance from column 4 capped at 3, then adds 4 minus
		// the rows past row 2 (true side) or before row 7 (false side). E.g. true side at 0x45:
		// distance 0 gives 3, doubled 6; row 5 is 3 past row 2, adding 1, for 7.
		int nScore = 0;
		int x = pos >> 4;
		x = 4 - x;
		if (x < 0)
			x = -x;
		int y = pos & 0x0F;
		// 兵常规价值
		nScore = 4 - x;
		if (nScore > 3)
			nScore = 3;
		nScore = nScore * 2; // 调整成相应比率

		int nBack;
		if (bSide) {
			if (y >= 2) {
				nBack = (y - 2);
				nScore += (4 - nBack);
			}
		} else {
			if (y <= 7) {
				nBack = 7 - y;
				nScore += (4 - nBack);
			}
		}

		return nScore;
	}

	boolean isPalaceUnderAttack(boolean bSide) {
		// Walks the 3x3 palace: pos starts at column 3 of row 7 or row 0 and steps three rows, and
		// adding 13 makes a total step of 16, to the next column's first row. Returns at the first
		// occupied square whose side bit (2048) is set for bSide true or clear for false.
		int pos = bSide ? 0x37 : 0x30;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				int key = board[pos++];
				if (key <= 0)
					continue;

				if ((bSide && key >= 2048)
						|| (!bSide && key < 2048))
					return true;
			}
			// 下一行
			pos += 13;
		}
		return false;
	}

	@Override
	int countHeavyUnit(boolean bSide) {
		// Units 7..14, offset by 16 for the true side.
		int nOffset = (bSide) ? 16 : 0;
		int nCountHeavy = 0;
		for (int i = 7; i < 15; i++)
			if (st.U[nOffset + i] < State.UT_DEAD)
				nCountHeavy++;

		return nCountHeavy;
	}

	/**
	 * 判断是否是绵绵炮
	 * 
	 * @param bSide
	 * @param fromPos
	 *            子力发炮点
	 * @param toPos
	 *            子力到达点
	 * @param EnemyKingPos
	 * @return 得分
	 */
	int isCannonBackup(boolean bSide, int fromPos, int toPos, int EnemyKingPos) {
		// Looks at units 11 and 12 (27 and 28 for the true side) whose bits lie in moveLine at
		// fromPos or toPos. Each one not standing on fromPos that would get a one-screen line to
		// the enemy king once a piece moves from fromPos to toPos adds 100, so the result is 0,
		// 100 or 200.
		int nScore = 0;
		int c = 0, k = 11;
		int key = moveLine[fromPos] | moveLine[toPos];

		if (bSide) {
			key &= 0x18000000;
			k = 27;
		} else
			key &= 0x00001800;

		if (key == 0)
			return nScore;

		for (c = 0; c < 2; c++) {
			if ((key & (1 << k++)) == 0)
				continue;

			// k was advanced inside the test, so k - 1 is the bit just checked.
			int nIndex = k - 1;
			int enemyPos = st.U[nIndex] & 0xFF;
			if (fromPos == enemyPos)
				continue;

			if (verifyCannonMovePath(enemyPos, EnemyKingPos, fromPos, toPos))
				nScore += 100;
		}

		return nScore;
	}

	/**
	 * 能否赢：我方攻击子力多于敌方士，且至少两个
	 */
	@Override
	boolean canWin(boolean bSide) {
		int d = st.countType(!bSide, 1536); // 存活的敌方士
		// E.g. 5 alive units, 2 of them type 1536, give a = 2, which wins against an enemy with at
		// most one type 1536.
		int a = st.countAlive(bSide) - st.countType(bSide, 1536) - 1; // 我方剩余子力数
		return d < a && a >= 2;
	}

	/**
	 * 子力在当前位置是否安全
	 * 
	 * @param bSide
	 * @param nIndex
	 * @param pos
	 * @return 是否安全
	 */
	@Override
	boolean isSaferPosition(boolean bSide, int nIndex, int pos) {
		// An unattacked square is safe and an attacked, undefended one is not. With both attackers
		// and defenders, the unit is unsafe if an attacker among indices 0..14 (or 16..30) has a
		// larger getRTValue. Unit 27 or 28 ignores attacks by 11 and 12, and unit 11 or 12 ignores
		// attacks by 27 and 28.
		int sentry = groundZero[pos];
		int t = 0;
		int enemy, friend;

		if (bSide) {
			if (nIndex != 27 && nIndex != 28)
				enemy = sentry & 0x0000FFFF;
			else
				enemy = sentry & 0x0000E7FF;

			friend = sentry & 0xFFFF0000;
		} else {
			t = 16;
			if (nIndex != 11 && nIndex != 12)
				enemy = sentry & 0xFFFF0000;
			else
				enemy = sentry & 0xE7FF0000;

			friend = sentry & 0x0000FFFF;
		}

		// 检查目标对应的的力度，弱则再杀
		int n;
		if (enemy != 0) // 被攻击
		{
			if (friend != 0) // 双方根子
			{
				int cmp = st.getRTValue(nIndex);
				for (n = 0; n < 15; n++, t++)
					if ((enemy & (1 << t)) != 0 && st.getRTValue(t) > cmp)
						return false;
				return true;
			}
		} else
			return true;
		return false;
	}

	/**
	 * 子力在当前位置是否不受对方子攻击
	 * 
	 * @param bSide
	 * @param pos
	 * @return 是否安全
	 */
	@Override
	boolean isSafePosition(boolean bSide, int pos) {
		// Unlike isSaferPosition, makes no exception for units 11, 12, 27 and 28.
		int h = groundZero[pos];
		int enemy = bSide ? h & 0x0000FFFF : h & 0xFFFF0000;

		return enemy == 0;
	}

	/**
	 * 着法启发, 给着法打分并排序
	 * 
	 * @param bSide
	 * @param space
	 *            着法列表
	 * @param nCount
	 *            着法数量
	 * @param nCutOff
	 * @return 得分大于nCutOff的着法数量
	 */
	@Override
	int heuristic(boolean bSide, int[] space, int nCount, int nCutOff) {
		// Each move is rewritten as nP << 20 | nOrder << 16 | move and the array is sorted with
		// qksort. A move by unit 15 or 31 that isSafeMove rejects, and a pinned move, keeps only
		// the bare move, so its score bits are zero. Returns how many moves ended with nP above
		// nCutOff.
		int nOver = 0;
		int mlPeril = 0;
		int nKingDefense, nKingAttack;

		// mlPeril is the opposing half of moveLine at the last-moved unit's square; a quiet move
		// whose destination shares a bit with it is raised to 250.
		if (iLastMoveEffected >= 0) {
			int posPeril = st.U[iLastMoveEffected] & 0xFF;
			mlPeril = moveLine[posPeril];
		}

		// 使敌子在更安全状态而调整计分手段是也
		if (bSide) {
			mlPeril &= 0x0000FFFF;
			nKingDefense = st.U[31] & 0xFF;
			nKingAttack = st.U[15] & 0xFF;
		} else {
			mlPeril &= 0xFFFF0000;
			nKingDefense = st.U[15] & 0xFF;
			nKingAttack = st.U[31] & 0xFF;
		}

		// Type-1024 moves get BIGSALE, which is 4 when AI_PARAM_AT exceeds AI_PARAM_DF.
		int BIGSALE = 2; // 贬值
		if (AI_PARAM_AT > AI_PARAM_DF)
			BIGSALE = 4;

		int n, nIndex, nType;

		int src, dst, dcx, dx, nABS, nOrder;
		int oneMove, nBonus, nP, nSubIndex, nTypeRaw, k;
		boolean bAttackMode;
		boolean bForwardMove;

		int y, hy, gy, x, x1, y1, vx, vy;
		int XposEnemyKing, YposEnemyKing, repeatMove, repeatMoveSrc;

		// The square this side's last move went to is in bits 8..15 of repeatMove.
		repeatMove = getLastMoveDst(); // 避免重复上一步的着法
		repeatMoveSrc = (repeatMove >> 8) & 0xFF;

		XposEnemyKing = nKingAttack >> 4;
		YposEnemyKing = nKingAttack & 0x0F;

		// 形式化，有利推广
		int iD = (bSide) ? 16 : 0;
		// N_BOUNDARY begins the row band 0..3 or 6..9 that type 512 and 1024 moves are rewarded
		// for entering. gy is the row nOrder aims at, and hy the row type-768 moves aim at.
		int eiD = (bSide) ? 0 : 16;
		int N_BOUNDARY = (bSide) ? 0 : 6;

		bAttackMode = false;
		gy = (bSide) ? 0 : 9;
		hy = (bSide) ? 8 : 1;
		for (n = 0; n < nCount; n++) {
			oneMove = space[n];
			nOrder = 0;
			nBonus = 0; // 奖金 (BONUS: 贿赂, BONUS < 0: 罚:)
			// Only the 16-bit move is kept, since the high bits may hold an older score.
			oneMove &= 0x0000FFFF;
			src = oneMove >> 8;
			dst = oneMove & 0xFF;
			nIndex = board[src] & 0xFF;

			nP = 101; // 基础分

			// 第一层的第一个着法，指望
			if (nDepth == 0 && ((1 << nIndex) & errorMask) == 0) {
				// At depth 0, a unit whose bit is not in errorMask scores 0 and skips every other
				// rule.
				nP = 0;
			}

			// 最佳着法走在前头
			else if (nDepth == 0
					&& (oneMove == _killermove[nDepth][0] || oneMove == _killermove[nDepth][1])) {
				nP = 301;
			} else {
				nSubIndex = nIndex & 0x0F;

				if (nSubIndex == 15) {
					// The bare move is stored, so the move has no score bits and is not counted.
					if (!isSafeMove(bSide, src, dst)) {
						space[n] = oneMove;
						continue;
					}
				}

				if (nDepth <= 1 && nSubIndex < 15) {
					// At the top two depths, a move that isPinMove says opens a line from the
					// other side to the own king is dropped the same way.
					if (isPinMove(!bSide, nIndex, src, dst, nKingDefense)) {
						space[n] = oneMove;
						continue;
					}
				}

				nTypeRaw = board[src] & 0x0F00;
				nType = nTypeRaw & 0x0700;

				// dx is the destination's distance from column 4 and nABS the source's (oneMove >>
				// 12 is the source column), so dcx < 0 means a move toward the centre; column 1 to
				// 3 gives 1 - 3 = -2.
				dx = (4 - (dst >> 4));
				if (dx < 0)
					dx = -dx;
				nABS = 4 - (oneMove >> 12);

				if (nABS < 0)
					nABS = -nABS;

				dcx = dx - nABS;

				x = src >> 4;
				y = src & 0x0F;

				x1 = dst >> 4;
				y1 = dst & 0x0F;

				// 与对方老将的距离
				vx = x1 - XposEnemyKing;
				if (vx < 0)
					vx = -vx;

				vy = y1 - YposEnemyKing;
				if (vy < 0)
					vy = -vy;

				nABS = gy - (dst & 0x0F);
				if (nABS < 0)
					nABS = -nABS;
				// E.g. the true side moving to 0x42 gives 15 - (0 + 2) = 13; the range 2..15 fits
				// bits 16..19.
				nOrder = (15 - (dx + nABS));

				// 向前（指欲驱赶对方老将）
				if (bSide)
					bForwardMove = (src & 0x0F) >= (dst & 0x0F);
				else
					bForwardMove = (src & 0x0F) <= (dst & 0x0F);

				// Attack scoring runs at depth 0 and past AVG_DEPTH: uncovering a line onto the
				// enemy king gives 103, and a piece that could then move on to the enemy king's
				// square gives 1. bForwardMove also counts moves along the same row.
				bAttackMode = (nDepth == 0 || nDepth > AVG_DEPTH);
				if (bAttackMode) {
					// 本来不可动的子，因动一动蹩也。
					if (isPinMove(bSide, nIndex, src, dst, nKingAttack))
						nBonus = 103;

					else if (nSubIndex < 15
							&& verifyMove(nTypeRaw, dst, nKingAttack))
						// 将军
						nBonus = 1;
				}

				if (nBonus == 0) {
					// 先SEE吧
					if ((k = board[dst]) != 0) {
						// A capture scores cmp - myV. A capture by a unit other than the
						// last-moved one that gains nothing and lands on an attacked square gets 1
						// if the loss exceeds 20, else the difference + 21; any other losing
						// capture gets 60, and a gaining one the difference + 60. E.g. cmp 3, myV
						// 5, attacked: 19.
						int cmp = st.getPriority((k >> 8) & 0x07);
						int myV = st.getPriority(nType >> 8);

						nBonus = cmp - myV;
						if (nIndex != iLastMoveEffected && cmp <= myV
								&& !isSafePosition(bSide, dst)) {
							if (nBonus < -20)
								nBonus = 1;
							else
								nBonus += 21;
						} else if (nBonus < 0)
							nBonus = 60;
						else
							nBonus += 60;
					}
				}

				if (nBonus == 0) {
					// A quiet move by the last-moved unit, or to a square reached by one of the
					// units in mlPeril, is raised to 250 unless the mover is type 1536.
					if (iLastMoveEffected >= 0 && nType != 1536)
						if (nIndex == iLastMoveEffected)
							nP = 250;
						else if ((moveLine[dst] & mlPeril) != 0)
							nP = 250;
				}

				// Also, once nCurrentMove passes 20 - AI_PARAM_MT, a quiet move by a unit that has
				// never moved adds AI_PARAM_MT.
				nP += 10;

				// 在乱咬后，所有子力仍解封基本分
				if (nBonus == 0
						&& nCurrentMove > 20 - AI_PARAM_MT
						&& st.nMoveCount[nIndex] == 0)
					nP += AI_PARAM_MT;

				// Quiet moves only; some cases break early, skipping the rest of their case.
				if (nBonus == 0)
					switch (nType) {
					// Type 256: +1 toward the centre and +1 when not forward, then AI_PARAM_DF /
					// 50 for a first move to 0x40 or 0x49, or -10 for any other move.
					case 256:

						if (dcx < 0)
							nP++;

						if (!bForwardMove)
							nP++;

						if (st.nMoveCount[nIndex] == 0
								&& (dst == 0x40 || dst == 0x49)) {
							nP += (AI_PARAM_DF / 50);
							break;
						}
						else {
							nP -= 10;
							break;
						}

					case 512:
						// Type 512: a first move loses 1 but gains 11 when it spans more than
						// three rows after own unit 11 or 12 has moved; later moves gain 5.
						// Entering the band from outside adds 5.
						if (st.nMoveCount[nIndex] == 0) {
							nP--;

							if ((y - y1) > 3 || (y1 - y) > 3) {
								if (st.nMoveCount[iD + 11] + st.nMoveCount[iD
										+ 12] > 0)
									nP += 11;
							}
						} else
							nP += 5;

						// 从外面进入敌方兵线区
						if (y >= N_BOUNDARY && y <= N_BOUNDARY + 3)
							;
						else if (y1 >= N_BOUNDARY && y1 <= N_BOUNDARY + 3)
							nP += 5;
						break;

					case 768:
						int DM;

						// Type 768 replaces nOrder with 15 minus the smaller of its column
						// distance to the enemy king and its row distance to hy.
						vy = y1 - hy;
						if (vy < 0)
							vy = -vy;

						if (vx > vy)
							vx = vy;
						nOrder = (15 - vx);

						// 炮移到己方老将旁
						DM = nKingDefense - src;
						int NDM = nKingDefense - dst;

						if (DM < 0)
							DM = -DM;

						if (NDM < 0)
							NDM = -NDM;

						// In packed squares a distance of 1 or 0x10 is orthogonally next to the
						// own king. Arriving there gives +5 if own unit 11 or 12 is in column 4,
						// else +10. Otherwise entering the own palace gives +10 when neither is in
						// column 4, else +5, and any other move -10.
						if (DM != 1 && DM != 0x10 && (NDM == 1 || NDM == 0x10)) {
							if ((st.U[iD + 11] & 0xF0) == 0x40
									|| (st.U[iD + 12] & 0xF0) == 0x40) {
								nP += 5;
								break;
							} else {
								nP += 10;
								break;
							}
						}

						else if (!isInMyPalace(bSide, src)
								&& isInMyPalace(bSide, dst)) {
							if ((st.U[iD + 11] & 0xF0) != 0x40
									&& (st.U[iD + 12] & 0xF0) != 0x40) {
								nP += 10;
								break;
							} else {
								nP += 5;
								break;
							}
						}

						else {
							nP -= 10;
							break;
						}
					case 1024:

						// Type 1024: e.g. a first forward move inward from column 1 with BIGSALE 2
						// gains 2 + (10 - 3) + 2 + 2 = 13.
						if (bForwardMove && dcx < 0)
							nP += 2;

						if (st.nMoveCount[nIndex] == 0 && dcx < 0) {
							nABS = 4 - x;
							if (nABS < 0)
								nABS = -nABS;

							nP = nP + (10 - nABS) + BIGSALE;
						}

						nP += BIGSALE;

						// 从外面进入敌方兵线区
						if (y >= N_BOUNDARY && y <= N_BOUNDARY + 3)
							;
						else if (y1 >= N_BOUNDARY && y1 <= N_BOUNDARY + 3)
							nP += 5;
						break;

					case 1280:
						if (bForwardMove && dcx < 0)
							nP += 5;

						nP += 3;

						// Type 1280 adds 3, plus 5 forward toward the centre; for the false side,
						// a first inward move from column 7 or column 1 adds 9 while enemy unit
						// eiD+4 or eiD has not moved.
						if (iD == 0
								&& st.nMoveCount[nIndex] == 0 && dcx < 0) {
							nABS = 4 - (src >> 4);
							if (nABS == 4 - 7 && st.nMoveCount[eiD + 4] == 0)
								nP += 9;

							if (nABS == 4 - 1 && st.nMoveCount[eiD] == 0)
								nP += 9;
						}

						break;
					case 1536:
						// -9 unless the own king is on 0x40 or 0x49 and the move goes to 0x41 or
						// 0x48, which adds 10 when unit nIndex + 6 is in column 4.
						if (nKingDefense != 0x40 && nKingDefense != 0x49
								|| (dst != 0x41 && dst != 0x48))
							nP -= 9;
						else if ((st.U[nIndex + 6] & 0xF0) == 0x40)
							nP += 10;
						break;
					case 1792:

						// Type 1792 first moves: index 0 or 4 moving inward gains 5, plus 5 if
						// unit 4 or 0 has not moved and 2 if unit 9 is in column 2 or unit 10 in
						// column 6. Index 2 moving along its row gains 4 toward lower columns
						// while unit 0 is unmoved, or toward higher columns while unit 4 is.
						if (st.nMoveCount[nIndex] == 0) {
							if (nSubIndex == 0 && dcx < 0) {
								nP += 5;

								if (st.nMoveCount[iD + 4] == 0)
									nP += 5;

								if (st.getPosition(iD + 9) >> 4 == 2)
									nP += 2;
							}

							if (nSubIndex == 4 && dcx < 0) {
								nP += 5;

								if (st.nMoveCount[iD] == 0)
									nP += 5;

								if (st.getPosition(iD + 10) >> 4 == 6)
									nP += 2;
							}

							if (nSubIndex == 2 && ((src & 0x0F) == (dst & 0x0F))) {
								if (st.nMoveCount[iD + 0] == 0 && src > dst)
									nP += 4;

								if (st.nMoveCount[iD + 4] == 0 && src < dst)
									nP += 4;
							}

						}

						// In the endgame a move from outside the opposing palace gains 8 if
						// forward and 8 more if it lands inside; earlier, every move gains 2.
						if (bEndGame) {
							if (!isInMyPalace(!bSide, src)) {
								if (bForwardMove)
									nP += 8;

								if (isInMyPalace(!bSide, dst)) {
									nP += 8;
								}
							}
						} else
							nP += 2;

						// A forward move from within two rows of gy resets nP to 101, dropping the
						// gains above.
						if (bForwardMove) {
							nABS = gy - y;
							if (nABS < 0)
								nABS = -nABS;
							// 积极进取，高分
							if (nABS <= 2)
								nP = 101;
						}
						break;
					}

				// E.g. a capture bonus of 60 on the base 111 gives 271.
				if (nBonus > 0)
				{
					nP += nBonus + 100;
				}

				// nP is clamped at zero before packing. A quiet move repeating repeatMove, or
				// leaving repeatMoveSrc, by a unit other than the last-moved one is then held to
				// nCutOff + 1 and still counted; killers above the cutoff gain 50.
				if ((nP < 0 || nBonus < 0))
					nP = 0;

				// 重复上一步的着法，分数压到界限
				if (nBonus == 0
						&& nCutOff + 1 < nP
						&& iLastMoveEffected != nIndex
						&& (oneMove == repeatMove || src == repeatMoveSrc))
					nP = nCutOff + 1;

				// 杀手着法加分
				if (nP > nCutOff
						&& (oneMove == _killermove[nDepth][0] || oneMove == _killermove[nDepth][1]))
					nP += 50;
			}
			// 大于nCutOff的计数
			if (nP > nCutOff)
				nOver++;

			// E.g. nP 111, nOrder 13, move 0x4342 give (111 << 20) | (13 << 16) | 0x4342, so a
			// numeric comparison orders by nP first, then nOrder.
			space[n] = (nP << 20) | (nOrder << 16) | oneMove;
		}
		// 按着法启发价值排序
		qksort(space, 0, nCount - 1);
		return nOver;
	}

	/**
	 * 找着法 ::: 用状态数据找着法 注意：着法要保证在空位与敌位有着法
	 * 
	 * @param nIndex
	 * @param bRecalc
	 * @return 找到着法数量
	 */
	@Override
	int findMoveList(int nIndex, boolean bRecalc) {
		// With bRecalc it calls getState, empties the list and points tmpmove at move; otherwise
		// moves are appended after those already found. Returns how many moves this unit added.
		boolean bSide;
		int u = st.U[nIndex];
		if (u >= State.UT_DEAD)
			return 0;

		if (bRecalc) {
			getState();

			nCount = 0;
			tmpmove = move;
		}

		// 初始目标子位置
		_iSrc = nIndex;
		// _bitSrc is this unit's mask bit, _SideKey its side bit for telling captures from own
		// units, and _SrcLoc the source in the high byte, so a move is _SrcLoc | dst.
		_bitSrc = 1 << nIndex;
		bitLockOn[nIndex] = 0;

		int ix = (u & 0xF0) >> 4;
		int iy = (u & 0x0F);

		_SideKey = u & 0x0800;

		// 在结构上初始移动位置
		int nOldCount = nCount;
		int src = (u & 0x00FF);
		_SrcLoc = src;
		moveLine[_SrcLoc] |= _bitSrc;
		_SrcLoc <<= 8;

		// Types 256 and 1536 share the palace-step generator; any other type adds nothing.
		switch (u & 0x0700) {
		case 512:
			get_castle_move(ix, iy, src);
			break;

		case 1024:
			get_knight_move(ix, iy, src);
			break;

		case 768:
			get_cannon_move(ix, iy, src);
			break;

		case 256:
			bSide = (nIndex >= 16);
			get_king_move(bSide, ix, iy, src);
			break;

		case 1536:
			bSide = (nIndex >= 16);
			get_king_move(bSide, ix, iy, src);
			break;
		case 1280:
			get_elepant_move(ix, iy, src);
			break;
		case 1792:
			bSide = (nIndex >= 16);
			get_pawn_move(bSide, ix, iy, src);
			break;
		}

		return nCount - nOldCount;
	}

	/**
	 * Verify the move is valid. 验证着法是否合理.
	 * 
	 * @param nTypeRaw
	 * @param src
	 * @param dst
	 * @return true/false
	 */
	@Override
	boolean verifyMove(int nTypeRaw, int src, int dst) {

		// 如果出现的是移到原位的假着，返回false

		if (src == dst)
			return false;

		// Checks geometry and blockers for the given type, not which side stands on dst; an
		// unknown type passes.
		int x = (src >> 4);
		int x1 = (dst >> 4);
		int y = src & 0x0F;
		int y1 = dst & 0x0F;

		int dx = x1 - x;
		if (dx < 0)
			dx = -dx;

		int dy = y1 - y;
		if (dy < 0)
			dy = -dy;
		switch (nTypeRaw & 0x0700) {

		case 512:
			if (dx == 0 || dy == 0) // 横直
				return verifyCastleMove(src, dst);

			if (dx != dy) // 其他
				return false;

			if (dx > 2)
				return false;

			// Type 512 diagonals lie only on the four palace lines, found by x + y = 5 or 12, or x
			// - y = 3 or -4, at the source. A two-step move needs an empty middle in column 4, and
			// a one-step move must start or end in column 4.
			if (!(x + y == x1 + y1 || x - y == x1 - y1))
				return false;

			// 九宫内的斜线
			int axy = x + y;
			if ((axy == 5 || axy == 12 || (x - y == 3) || (x - y == -4))) {
				if (dx == 2) {
					int VL = (x + x1) / 2;
					int HL = (y + y1) / 2;
					return (board[0x40 | HL] == 0 && VL == 4);
				}

				else
					return dx == 1 && (x == 4 || x1 == 4);
			}
			return false;

		case 1024:
			// Offsets (1,2) or (2,1); the leg one step along the longer axis must be empty, e.g.
			// 0x22 to 0x43 checks 0x32.
			if (dx + dy != 3 || Math.abs(dx - dy) != 1) // 判断是否是马步
				return false;

			int i;
			if (dx > dy)
				i = (src + ((x1 > x) ? 16 : -16));
			else
				i = (src + ((y1 > y) ? 1 : -1));

			return board[i] == 0;

		case 768:
			if (dx == 0 || dy == 0)
				return verifyCannonMove(src, dst);

			// A diagonal type-768 move must join opposite palace corners, with columns summing to
			// 8 and rows to 2 or 16 (e.g. 0x30 to 0x52), and may not land on a type 768.
			if (dx != dy || x + x1 != 8 || y + y1 != 2
					&& y + y1 != 16 || ((board[dst] & 0x0700) == 768))
				return false;
			else
				return verifyCannonMove(src, dst);

		case 1280:
			if (dx + dy != 5 || Math.abs(dx - dy) != 1)
				return false;
			else
				return verifyElepantMove(src, dst);

		case 1792:

			// One step; a diagonal step must start or end on 0x41 or 0x48. Without the side bit
			// the row may not fall; with it the row may not rise.
			if (dx + dy > 2 || dx == 2 || dy == 2)
				return false;

			if (dx == 1 && dy == 1 && src != 0x48 && src != 0x41
					&& dst != 0x48 && dst != 0x41)
				return false;

			if (nTypeRaw < 2048)
				return (y1 >= y);
			else
				return (y >= y1);
		case 256:
		case 1536:
			// A step of at most one square on each axis, landing in columns 3..5 and rows 0..2 or
			// 7..9.
			return dx <= 1 && dy <= 1 && (x1 - 4 <= 1 && x1 - 4 >= -1)
					&& (y1 - 1 <= 1 && y1 - 1 >= -1 || y1 - 8 <= 1
							&& y1 - 8 >= -1);

		default:
			return true;
		}
	}

	/**
	 * Orthogonal steps stay in the 3x3 box. From the centre all four diagonals are added, and from
	 * a corner the diagonal to the centre, 0x41 or 0x48.
	 */
	void get_king_move(boolean bCho, int ix, int iy, int src) {
		// Cho's palace rows 7..9 are shifted to 0..2 so both sides use the same bounds.
		if (bCho)
			iy -= 7;

		if (iy > 0)
			addmove(src - 1);

		if (iy < 2)
			addmove(src + 1);

		if (ix > 3)
			addmove(src - 16);

		if (ix < 5)
			addmove(src + 16);

		// 九宫中心的斜线
		if (ix == 4 && iy == 1) {
			addmove(src - 17);
			addmove(src - 15);
			addmove(src + 15);
			addmove(src + 17);
		}

		// 九宫角上斜走到中心
		if (ix != 4 && iy != 1) {
			addmove(bCho ? 0x48 : 0x41);
		}
	}

	/**
	 * Assumes an L-shaped move and checks only the leg square.
	 */
	boolean verifyKnightMove(int src, int dst) {
		int x = (src >> 4);
		int x1 = (dst >> 4);
		int y = src & 0x0F;
		int y1 = dst & 0x0F;

		int dx = x1 - x;
		if (dx < 0)
			dx = -dx;

		int dy = y1 - y;
		if (dy < 0)
			dy = -dy;

		int i;
		if (dx > dy)
			i = src + ((x1 > x) ? 16 : -16);
		else
			i = src + ((y1 > y) ? 1 : -1);

		return (board[i] == 0);
	}

	/**
	 * Each block checks one leg square, then adds the two squares beyond it: with src - 1 empty,
	 * src - 18 and src + 14 are one column left and right, two rows lower. The bounds keep both
	 * coordinates on the board.
	 */
	void get_knight_move(int ix, int iy, int src) {
		// 马腿
		if (iy > 1 && isEmpty(src - 1)) {
			if (ix > 0)
				addmove(src - 18);

			if (ix < 8)
				addmove(src + 14);
		}

		if (iy < 8 && isEmpty(src + 1)) {
			if (ix > 0)
				addmove(src - 14);

			if (ix < 8)
				addmove(src + 18);
		}

		if (ix < 7 && isEmpty(src + 16)) {
			if (iy > 0)
				addmove(src + 31);

			if (iy < 9)
				addmove(src + 33);
		}

		if (ix > 1 && isEmpty(src - 16)) {
			if (iy > 0)
				addmove(src - 33);

			if (iy < 9)
				addmove(src - 31);
		}
	}

	/**
	 * Checks the orthogonal first step along the longer axis, then diagonal steps up to dst; e.g.
	 * 0x00 to 0x23 checks 0x01 and 0x12.
	 */
	boolean verifyElepantMove(int src, int dst) {
		int x = (src >> 4);
		int x1 = (dst >> 4);
		int y = src & 0x0F;
		int y1 = dst & 0x0F;

		int dx = x1 - x;
		if (dx < 0)
			dx = -dx;

		int dy = y1 - y;
		if (dy < 0)
			dy = -dy;

		int i;
		if (dx > dy)
			i = src + ((x1 > x) ? 16 : -16);
		else
			i = src + ((y1 > y) ? 1 : -1);


		for (; i != dst; i += (x1 > x) ? 16 : -16, i += (y1 > y) ? 1 : -1)
			if (board[i] != 0)
				return false;
		return true;
	}

	/**
	 * An empty orthogonal step and an empty diagonal square open a (2,3) or (3,2) target; e.g. src
	 * - 1 and src - 18 empty allow src - 35.
	 */
	void get_elepant_move(int ix, int iy, int src) {
		// 象腿
		if (iy > 2 && isEmpty(src - 1)) {
			if (ix > 1 && isEmpty(src - 18))
				addmove(src - 35);

			if (ix < 7 && isEmpty(src + 14))
				addmove(src + 29);
		}

		if (iy < 7 && isEmpty(src + 1)) {
			if (ix > 1 && isEmpty(src - 14))
				addmove(src - 29);

			if (ix < 7 && isEmpty(src + 18))
				addmove(src + 35);
		}

		if (ix < 6 && isEmpty(src + 16))
		{
			if (iy > 1 && isEmpty(src + 31))
				addmove(src + 46);

			if (iy < 8 && isEmpty(src + 33))
				addmove(src + 50);
		}

		if (ix > 2 && isEmpty(src - 16)) {
			if (iy > 1 && isEmpty(src - 33))
				addmove(src - 50);

			if (iy < 8 && isEmpty(src - 31))
				addmove(src - 46);
		}
	}

	/**
	 * dpos is one unit step in packed squares (±1 for a row, ±16 for a column). Squares before dst
	 * must be empty; dst may be occupied.
	 */
	boolean verifyCastleMove(int src, int dst) {
		int dpos = 0;
		if ((src & 0x0F) < (dst & 0x0F))
			dpos = 1;

		if ((src & 0x0F) > (dst & 0x0F))
			dpos = -1;

		if ((src & 0xF0) < (dst & 0xF0))
			dpos += 16;

		if ((src & 0xF0) > (dst & 0xF0))
			dpos -= 16;

		// 是否有子阻碍目标
		while (src != dst) {
			src += dpos;
			if (board[src] != 0) {
				if (src == dst)
					break;
				else
					return false;
			}
		}

		return true;
	}

	/**
	 * Each ray goes on while addmove returns true, with x and y keeping it on the board. Palace
	 * diagonals follow: from a corner two squares through the centre, the second only if the first
	 * call returned true, and from the centre one step each way.
	 */
	void get_castle_move(int ix, int iy, int src) {
		int osrc = src;
		int y = iy;

		while (y > 0 && addmove(src - 1)) {
			src--;
			y--;
		}

		src = osrc;
		y = iy;

		while (y < 9 && addmove(src + 1)) {
			src++;
			y++;
		}

		src = osrc;

		int x = ix;
		while (x < 8 && addmove(src + 16)) {
			src += 16;
			x++;
		}

		src = osrc;
		x = ix;
		while (x > 0 && addmove(src - 16)) {
			src -= 16;
			x--;
		}

		// 九宫内的行
		int oy;
		if (iy >= 7)
			oy = iy - 7;
		else
			oy = iy;

		src = osrc;

		// 九宫角上的斜线
		if (ix == 3 && oy == 0) {
			if (addmove(src + 17))
				addmove(src + 34);
			return;
		}

		if (ix == 3 && oy == 2) {
			if (addmove(src + 15))
				addmove(src + 30);
			return;
		}
		if (ix == 5 && oy == 0) {
			if (addmove(src - 15))
				addmove(src - 30);
			return;
		}

		if (ix == 5 && oy == 2) {
			if (addmove(src - 17))
				addmove(src - 34);
			return;
		}

		// 九宫中心的斜线
		if (ix == 4 && oy == 1) {
			addmove(src - 17);
			addmove(src + 15);
			addmove(src - 15);
			addmove(src + 17);
			return;
		}
	}

	/**
	 * The bCho unit moves to lower rows and the other to higher rows; both also step sideways.
	 * Diagonals exist only in the palace ahead: both ways from its centre, and from its near
	 * corners to the centre, e.g. 0x32 + 15 = 0x41.
	 */
	void get_pawn_move(boolean bCho, int ix, int iy, int src) {
		if (bCho) {
			if (iy > 0)
				addmove(src - 1);

			if (src == 0x41) {
				addmove(src + 15);
				addmove(src - 17);
			} else if (src == 0x32)
				addmove(src + 15);
			else if (src == 0x52)
				addmove(src - 17);
		} else {
			if (iy < 9)
				addmove(src + 1);

			if (src == 0x48) {
				addmove(src + 17);
				addmove(src - 15);
			} else if (src == 0x37)
				addmove(src + 17);
			else if (src == 0x57)
				addmove(src - 15);
		}

		if (ix > 0)
			addmove(src - 16);

		if (ix < 8)
			addmove(src + 16);
	}

	/**
	 * 炮可越过的位置：空位或炮都返回true.
	 * 
	 * @param c
	 * @return
	 */
	boolean isEmptyCannon(int c) {
		// A false result means a piece usable as a screen, since type 768 never screens.
		int key = board[c];
		moveLine[c] |= _bitSrc;

		if (key == 0 || (key & 0x0700) == 768)
			return true;
		else
			return false;
	}

	/**
	 * 添加炮的着法，目标为空时返回true
	 */
	boolean addmoveCannon(int c) {
		// Appends a move for an empty square or for an opposing unit that is not type 768; returns
		// true only for an empty square.
		boolean onceJump = false;
		int key = board[c];
		groundZero[c] |= _bitSrc;
		moveLine[c] |= _bitSrc;
		if (key == 0 || ((key & 0x0800) != _SideKey
				&& (key & 0x0700) != 768)) {
			tmpmove[nCount++] = (_SrcLoc | c);
			if (key == 0)
				onceJump = true;
		}
		return onceJump;
	}

	/**
	 * 炮移动生成算法
	 * 
	 * _cannonmove dx,dy ::: -- 0,1, 0,-1 1,0 -1,0
	 */

	void get_cannon_move(int ix, int iy, int src) {
		// A ray needs at least two squares ahead, hence the bounds 1 and 8 on rows and 1 and 7 on
		// columns. A palace diagonal runs corner to far corner over a non-768 piece in the centre.
		if (iy > 1)
			_cannonmove(ix, iy, 0, -1);

		if (iy < 8)
			_cannonmove(ix, iy, 0, 1);

		if (ix < 7)
			_cannonmove(ix, iy, 1, 0);

		if (ix > 1)
			_cannonmove(ix, iy, -1, 0);

		// 九宫内的行
		if (iy >= 7)
			iy -= 7;

		// 九宫角上的斜线
		if (ix == 3 && iy == 0) {
			if (!isEmptyCannon(src + 17))
				addmoveCannon(src + 34);
		}

		if (ix == 3 && iy == 2) {
			if (!isEmptyCannon(src + 15))
				addmoveCannon(src + 30);
		}

		if (ix == 5 && iy == 0) {
			if (!isEmptyCannon(src - 15))
				addmoveCannon(src - 30);
		}

		if (ix == 5 && iy == 2) {
			if (!isEmptyCannon(src - 17))
				addmoveCannon(src - 34);
		}

	}

	/**
	 * 炮沿一个方向移动，翻过一个炮台后才能落子
	 * 
	 * @param ix
	 * @param iy
	 * @param dx
	 * @param dy
	 */

	void _cannonmove(int ix, int iy, int dx, int dy) {
		// Steps by (dx, dy) while the next square is on the board, marking moveLine. Before the
		// first screen no moves are added; after it each square is added up to and including the
		// next occupied one. A type-768 piece ends the ray, as a screen or as a target, and as a
		// target its square is still marked in groundZero.
		int nBridge = 0;

		while (((dx == 0 || dy == 0) && ix >= -dx && ix <= 8 - dx
				&& iy >= -dy && iy <= 9 - dy)
				|| (ix >= 3 - dx && ix <= 5 - dx
						&& iy >= -dy && iy <= 9 - dy)) {
			ix += dx;
			iy += dy;

			int c = (ix << 4) | iy;
			int key;

			moveLine[c] |= _bitSrc;
			key = (board[c] & 0x0700);

			// 炮的下一落点
			if (nBridge == 1) {
				if (key == 768) {
					groundZero[c] |= _bitSrc;
					return;
				}
				else
					addmove(c);
			}

			if (key > 0) {
				if (key == 768)
					return;

				if (nBridge++ > 0)
					return;
			}

		}
	}

	/**
	 * A type-768 piece on the path or on dst fails, and exactly one other piece must lie between;
	 * an empty line leaves nBridge 0 and fails.
	 */
	boolean verifyCannonMove(int src, int dst) {
		int dpos = 0;
		int nBridge = 0;
		if ((src & 0x0F) < (dst & 0x0F))
			dpos = 1;

		if ((src & 0x0F) > (dst & 0x0F))
			dpos = -1;

		if ((src & 0xF0) < (dst & 0xF0))
			dpos += 16;

		if ((src & 0xF0) > (dst & 0xF0))
			dpos -= 16;

		int key = 0;
		while (src != dst) {
			src += dpos;

			key = (board[src] & 0x0700);

			if (key == 768)
				return false;

			if (key != 0) {
				if (src == dst)
					break;

				if (nBridge++ > 0)
					return false;
			}
		}

		return nBridge == 1;
	}

	/**
	 * 发现威胁着法有效性得以在局部压势体现效能
	 * 
	 * @param bSide
	 * @param iUnit
	 * @param src
	 * @param dst
	 * @param posEnemyKing
	 * @return
	 */
	@Override
	boolean isPinMove(boolean bSide, int iUnit, int src, int dst,
			int posEnemyKing) {
		// Candidates are units at indices 7..14 or 23..30 of the chosen side, other than iUnit,
		// whose bits lie on src, plus units 11, 12, 27 or 28 that reach dst. Each one not standing
		// on dst is tested with verifyMovePath for a line to posEnemyKing once the piece moves
		// from src to dst.
		int nIndex = 0;
		int c = moveLine[src] | (moveLine[dst] & 0x18001800);

		if (bSide) {
			c &= 0xFFFF0000;
			nIndex = 16;
		} else
			c &= 0x0000FFFF;

		c &= (~(1 << iUnit)) & 0x7F807F80;

		// The mask clears bit 31, so c > 0 means any bit is set.
		if (c > 0) {
			for (int n = 0; n < 16; n++, nIndex++) {
				if (((1 << nIndex) & c) == 0 || (st.U[nIndex] & 0xFF) == dst)
					continue;

				int pos = st.U[nIndex] & 0xFF;
				int type = st.U[nIndex] & 0x00000700;

				if (verifyMovePath(type, pos, posEnemyKing, src, dst)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 验证子从src到dst的路线，假设outpos处的子移到inpos
	 * 
	 * @param nType
	 * @param src
	 * @param dst
	 * @param outpos
	 * @param inpos
	 * @return true/false
	 */
	@Override
	boolean verifyMovePath(int nType, int src, int dst, int outpos, int inpos) {
		// Types 512, 1024 and 1280 give true only when outpos held the piece blocking the line;
		// type 768 recounts screens with the move applied; other types give false.
		int x, y, dx, dy, dx1, dy1, i;

		x = (src >> 4);
		int x1 = (dst >> 4);
		y = src & 0x0F;
		int y1 = dst & 0x0F;

		dx = x1 - x;
		if (dx < 0)
			dx = -dx;

		dy = y1 - y;
		if (dy < 0)
			dy = -dy;

		switch (nType) {
		case 512:
			dx1 = (outpos >> 4) - x;
			dy1 = (outpos & 0x0F) - y;
			if (dx1 < 0)
				dx1 = -dx1;

			if (dy1 < 0)
				dy1 = -dy1;

			// Compares absolute offsets: with src 0x40 and dst 0x44, outpos 0x42 gives 0 = 0 and
			// passes, and 0x52 gives 4 ≠ 0 and fails.
			if (dx1 * dy != dx * dy1)
				return false;

			if (dx == 0 || dy == 0) // 横直
				return verifyCastleMovePath(src, dst, outpos, inpos);

			if (dx != dy) // 其他
				return false;

			if (dx > 2)
				return false;

			if (!(x + y == x1 + y1 || x - y == x1 - y1))
				return false;

			// 九宫内的斜线
			int axy = x + y;
			if ((axy == 5 || axy == 12 || (x - y == 3) || (x - y == -4))) {
				if (dx == 2) {
					int VL = (x + x1) / 2;
					int HL = (y + y1) / 2;
					return (outpos == (0x40 | HL) && VL == 4);
				}

				else
					return false;
			}
			return false;

		case 768:

			if (dx == 0 || dy == 0)
				return verifyCannonMovePath(src, dst, outpos, inpos);

			if (dx != dy || x + x1 != 8 || y + y1 != 2
					&& y + y1 != 16 || ((board[dst] & 0x0700) == 768))
				return false;
			else
				return verifyCannonMovePath(src, dst, outpos, inpos);

		case 1024:
			if (dx + dy != 3 || Math.abs(dx - dy) != 1)
				return false;
			else {
				if (dx > dy)
					i = (src + ((x1 > x) ? 16 : -16));
				else
					i = (src + ((y1 > y) ? 1 : -1));

				return i == outpos;
			}

		case 1280:
			if (dx + dy != 5 || Math.abs(dx - dy) != 1)
				return false;
			else
				return verifyElepantMovePath(src, dst, outpos, inpos);

		default:
			return false;

		}
	}

	/**
	 * inpos counts as occupied. Meeting an occupied outpos sets the result and the walk goes on;
	 * any other piece before dst gives false. So the result is true only when outpos lay on the
	 * path and nothing else blocks it.
	 */
	boolean verifyCastleMovePath(int src, int dst, int outpos, int inpos) {
		boolean bResult = false;

		int dpos = 0;
		if ((src & 0x0F) < (dst & 0x0F))
			dpos = 1;

		if ((src & 0x0F) > (dst & 0x0F))
			dpos = -1;

		if ((src & 0xF0) < (dst & 0xF0))
			dpos += 16;

		if ((src & 0xF0) > (dst & 0xF0))
			dpos -= 16;

		// 是否有子阻碍目标
		while (src != dst) {
			src += dpos;
			if (board[src] != 0 || src == inpos) {
				if (src == outpos) {
					bResult = true;
					continue;
				}
				if (src != dst)
					bResult = false;

				break;
			}
		}

		return bResult;
	}

	/**
	 * Checks the same squares as verifyElepantMove, with inpos counted as occupied; the only
	 * occupied square allowed is outpos, and it must be met.
	 */
	boolean verifyElepantMovePath(int src, int dst, int outpos, int inpos) {
		boolean bResult = false;
		int x = (src >> 4);
		int x1 = (dst >> 4);
		int y = src & 0x0F;
		int y1 = dst & 0x0F;

		int dx = x1 - x;
		if (dx < 0)
			dx = -dx;

		int dy = y1 - y;
		if (dy < 0)
			dy = -dy;

		int i;
		if (dx > dy)
			i = src + ((x1 > x) ? 16 : -16);
		else
			i = src + ((y1 > y) ? 1 : -1);


		for (; i != dst; i += (x1 > x) ? 16 : -16, i += (y1 > y) ? 1 : -1) {
			if (board[i] == 0 && i != inpos)
				continue;

			if (i == outpos)
				bResult = true;
			else
				return false;
		}

		return bResult;
	}

	/**
	 * Treats outpos as empty and inpos as holding the type of the piece on outpos, so moving a
	 * screen away or a type-768 piece into the line changes the count; outpos need not lie on the
	 * line.
	 */
	boolean verifyCannonMovePath(int src, int dst, int outpos, int inpos) {
		int dpos = 0;
		int nBridge = 0;
		if ((src & 0x0F) < (dst & 0x0F))
			dpos = 1;

		if ((src & 0x0F) > (dst & 0x0F))
			dpos = -1;

		if ((src & 0xF0) < (dst & 0xF0))
			dpos += 16;

		if ((src & 0xF0) > (dst & 0xF0))
			dpos -= 16;

		int key = 0;

		while (src != dst) {
			src += dpos;

			if (src == outpos)
				key = 0;
			else if (src == inpos)
				key = (board[outpos] & 0x0700);
			else
				key = (board[src] & 0x0700);

			if (key == 768)
				return false;

			if (key != 0) {
				if (src == dst)
					break;

				if (nBridge++ <= 0)
					continue;
				return false;
			}
		}

		return nBridge == 1;
	}

}
