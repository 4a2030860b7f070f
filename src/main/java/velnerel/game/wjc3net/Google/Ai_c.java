/*
 * Generates chess moves unit by unit, makes and unmakes them, and scores positions and candidate
 * moves through methods overridden from Ai. findMoveList sets per-unit context fields (_iSrc,
 * _bitSrc, _SideKey, _SrcLoc) and dispatches by type code to a generator. The generator appends
 * src<<8|dst words to tmpmove and marks moveLine, groundZero and bitLockOn with the moving unit's
 * bit. getMaxHit, getMobileScore and heuristic read those tables together with board and st.U.
 * pushMove and popMove change board and st.U in step through a history stack, so each pushMove is
 * undone by one popMove in reverse order.
 */
package velnerel.game.wjc3net.Google;

import android.util.Log;

import java.util.Arrays;

/**
 * Chess rules on an 8x8 board. A square is (column<<4)|row. A unit word in st.U keeps the square
 * in its low byte, the type in 0x700 and the side in 0x800, and the unit is alive while the word
 * is below UT_DEAD. Indices 0-15 are black and 16-31 are white.
 */
public class Ai_c extends Ai {

    /**
     * Per-side flags that get_king_move sets to whether its latest pass produced a castling move,
     * read by canCastling; castling actually played is tracked in st.bWhiteCastling and
     * st.bBlackCastling instead.
     */
    boolean bWhiteCastling;
	boolean bBlackCastling;
	
	Ai_c() {
		MAX_ROW = 8;
		MAX_COL = 8;
	}

	/**
	 * Scores bSide's best capture: each alive unit locking onto some enemy (bitLockOn nonzero) is
	 * rated by isAttackProfitable, and outside opening mode a promotion term is added.
	 */
	@Override
	int getMaxHit(boolean bSide) {
		int MAX = 0;

		bitTotalMajor = 0;
		int i = 0;
		int n = bSide ? 16 : 0;
		while(i<=15) {
			if ((st.U[n]<State.UT_DEAD)&&(bitLockOn[n]!=0)) {
				int bnty = isAttackProfitable(bSide,n,st.U);
				// A further positive bounty is summed only when its bitMajor bits do not overlap
				// those already collected; otherwise only the larger survives. E.g. 30 then 20
				// with disjoint bits gives 50, with overlapping bits 30.
				if ((bnty>0)&&(MAX>0)&&(((bitMajor&bitTotalMajor)==0)))
					MAX+=bnty;
				if (bnty>MAX) MAX=bnty;	
				bitTotalMajor |= bitMajor;
			}
			i++;n++;
		}		

		//evaluate pawn potential : Making promotion value
		if (!bOpenningMode) {
			// Each of a side's units 0-7 that canPromotePawn accepts is worth 512, taken as a
			// difference from bSide's view: two white and one black give +512 for white, -512 for
			// black.
			int nW=0,nB=0;
			n=0;
			for(i=0;i<8;i++) {
				if (canPromotePawn(false,n)) {
					nB += 512;
				}
				n++;
			}
			n=16;
			for(i=0;i<8;i++) {
				if (canPromotePawn(true,n)) {
					nW += 512;
				}
				n++;
			}
			if (bSide) 
				MAX += nW-nB;
			else
				MAX += nB-nW;
		}

		return MAX;	
	}
	
	/**
	 * Keeps only the single largest bounty, without summing, then outside opening mode adds a
	 * pawn-progress term.
	 */
	@Override
	int _getMaxHit(boolean bSide) {
		int i = 0;
		int n = bSide ? 16 : 0;
		int MAX = 0;
		for(;i<=15;i++,n++) {
			int bnty = 0;
			if ((st.U[n]<State.UT_DEAD)&&(bitLockOn[n]!=0)) {
				bnty += isAttackProfitable(bSide,n,st.U);
			}
			if (bnty>MAX) MAX=bnty;
		}

		//evaluate pawn potential : Making promotion value
		if (!bOpenningMode) {
			// Units 0-7 are always rated as side !bSide and subtracted, units 16-23 always as
			// bSide and added, whatever bSide is.
			for(int j=0;j<8;j++) {
				MAX -= canProgressPawn(!bSide,j);
				MAX += canProgressPawn(bSide,j+16);
			}
		}
		return MAX;	
	}

	/**
	 * Returns 45 minus the rows left for an alive pawn one to three rows from its last row (0 for
	 * white, 7 for black) whose next square is empty and safe or backed up, else 0. E.g. a white
	 * pawn on row 2 scores 43.
	 */
	int canProgressPawn(boolean bSide,int nIndex) {
		int i = 0;
		int pos = (st.U[nIndex]&0xff);
		if ((st.U[nIndex]<State.UT_DEAD)&&((st.U[nIndex]&0x700)==0x600)) {
			int y = pos&0xf;
			int nEndLine = bSide ? 0 : 7;
			int nTimeLeft = nEndLine - y;
			if (nTimeLeft<0) {
				nTimeLeft = -nTimeLeft;
			}
			if (nTimeLeft!=0&&nTimeLeft<=3) {
				if (bSide)
					pos--;
				else
					pos++;
				if (board[pos]==0) {
					if ((isSafePosition(bSide,pos))||(isBackupedPosition(bSide,nIndex,pos))) {
						i = 45 - nTimeLeft;
					}
				}
			}
		}
		return i;
	}
	
	/**
	 * True when an alive pawn is one row short of its last row and its next square qualifies;
	 * bSide sets the direction, so it must match the unit's side.
	 */
	boolean canPromotePawn(boolean bSide,int nIndex) {
		int pos = (st.U[nIndex]&0xff);
		if ((st.U[nIndex]<State.UT_DEAD)&&((st.U[nIndex]&0x700)==0x600)) {
			int y = pos&0xf;
			int nEndLine = bSide ? 0 : 7;
			int nTimeLeft = nEndLine - y;
			if (nTimeLeft<0) {
				nTimeLeft = -nTimeLeft;
			}
			if (nTimeLeft==1) {
				if (bSide)
					pos--;
				else
					pos++;
				
				// The second test, isBackupedPosition, is accepted without checking that the
				// square is empty.
				if ((board[pos]==0&&isSafePosition(bSide,pos))||(isBackupedPosition(bSide,nIndex,pos))) {
					return true;
				}
				else
					return false;
			}
		}
		return false;
	}
	
	boolean canCastling(boolean bSide) {
		return (bSide)?bWhiteCastling:bBlackCastling;
	}
	
	/**
	 * Returns min(|dx+dy|, |dx-dy|); for non-negative inputs that is |dx-dy|, e.g. dx=3, dy=1
	 * gives min(4,2)=2.
	 */
	int getDiagonalLength(final int dx,final int dy) {
		int gx = (dx+dy);
		if (gx<0) gx=-gx;
		int gy = (dx-dy);
		if (gy<0) gy=-gy;
		if (gx>gy) gx = gy;
		return gx;
	}
	
	
	// Both sides still keep enough heavy units.
	@Override
	boolean isOpenning() {
		// With thresholds 9 and 10, this is true exactly when isEndGame is false for both sides.
		return countHeavyScore(true)>9&&countHeavyScore(false)>9;
	}
	
	@Override
	boolean isEndGame(final boolean bSide) {
		return  countHeavyScore(bSide)<10;
	}

	/**
	 * groundZero holds black units' bits in its low 16 bits and white in the high 16; after
	 * keeping bSide's half, mask 0xff00ff tests only its units with index 0-7.
	 */
	boolean isPawnBackuped(final boolean bSide,final int pos) {
		int gz = groundZero[pos];
		if (bSide) {
			gz &= ~0xffff;
		} else {
			gz &= 0xffff;
		}
		return (0xff00ff&gz)!=0;
	}
	
	/**
	 * Returns -priority when the alive unit's square has groundZero bits from the opposing half
	 * and none from its own, i.e. only enemies reach it; otherwise 0.
	 */
	int calcDF(final boolean bSide,final int nIndex,final int priority) {
		int i = 0;
		if (st.U[nIndex]<State.UT_DEAD) {
			int pos = (st.U[nIndex]&0xff);
			int gz = groundZero[pos];
			int enemy;
			int backup;
			if (bSide) {
				enemy = gz&0xffff;
				backup = gz & ~0xffff;
			} else {
				enemy = gz & ~0xffff;
				backup = gz&0xffff;
			}
			if (enemy!=0&&backup==0)
				i -= priority;
		}
		return i;		
	}
	
	/**
	 * Builds a white-view score, only in opening mode, and negates it for black; outside opening
	 * mode it returns 0.
	 */
	@Override
	int getMobileScore(final boolean bSide) {
		int nWhiteCapture = 0;
		int p;
		if (bOpenningMode) {
			//Making DF
			for(int i=0;i<15;i++) {
				// Indices 0-14 skip the king. When bAISide is true black units are rated,
				// otherwise white units 16-30; each exposed unit moves the score against its own
				// side by a priority looked up by i in both cases.
				p = st.getPriorityByIndex(i);
				if (bAISide)
					nWhiteCapture -= calcDF(false,i,p);
				else
					nWhiteCapture += calcDF(true,i+16,p);
			}
			//Center Control
			for(int r=2;r<=5;r++) {
				// pos starts at column r, row 2, and c walks rows 2-5, covering the 16 central
				// squares; white occupants (index 16+) add 1, black subtract 1.
				int pos = (r<<4)+2;
				for(int c=2;c<=5;c++,pos++) {
					int u = board[pos];
					if (u!=0) {
						if ((u&0xff)>=16)
							nWhiteCapture++;
						else
							nWhiteCapture--;
					}
				}
			}
			// An uncastled side loses 80 once its king (31 or 15) has moved, or both units whose
			// move counts get_king_move checks before castling (28 and 29, or 12 and 13).
			if (!st.bWhiteCastling && (st.nMoveCount[31]>0||(st.nMoveCount[28]>0&&st.nMoveCount[29]>0))) {
				nWhiteCapture -= 80;
			}
			if (!st.bBlackCastling && (st.nMoveCount[15]>0||(st.nMoveCount[12]>0&&st.nMoveCount[13]>0))) {
				nWhiteCapture += 80;
			}
			nWhiteCapture += st.bWhiteCastling ? 256 : 0;
			nWhiteCapture -= st.bBlackCastling ? 256 : 0;
			
			// calcLinearPawn starts at 16 per side, so this is 0 when neither side doubles units
			// on a column.
			nWhiteCapture += (calcLinearPawn(true)-calcLinearPawn(false));
		}
		if (!bSide) nWhiteCapture=-nWhiteCapture;
		return nWhiteCapture;
	}
	
	/**
	 * Scratch counters per column, shared across calls and cleared at the start of each.
	 */
	int[] np = new int[8];
	/**
	 * Subtracts 2 from 16 for each alive unit among side indices 0-7 sharing a column with an
	 * earlier one: two on one column give 14, three give 12.
	 */
	int calcLinearPawn(final boolean bSide) {
		int nSC = 16;
		int n = bSide ? 16 : 0;
		for(int i=0;i<8;i++) {
			np[i] = 0;
		}
		for(int i=0;i<8;i++,n++) {
			if (st.U[n]<State.UT_DEAD) {
				int xpos = ((st.U[n]&0xff)>>4);
				np[xpos]++;
				if (np[xpos]>1) nSC -= 2;
			}
		}
		return nSC;
	}
	
	/**
	 * Counts unmoved alive units 0-7 whose next square forward holds a unit with the same 0xff00
	 * bits as the side's first unit word.
	 */
	int countSmotherdPawn(final boolean bSide) {
		int n = bSide ? 16 : 0;
		int nSmothered = 0;
		int myPawn = (st.U[n]&0xff00);
		for(int i=0;i<8;i++,n++) {
			if ((st.U[n]<State.UT_DEAD)&&(st.nMoveCount[n]==0)) {
				int pos = (st.U[n]&0xff);
				if (bSide) 
					pos--;
				else
					pos++;
				if ((board[pos]&0xff00)==myPawn) {
					nSmothered++;
				}
			}
		}
		return nSmothered;
	}
	
	/**
	 * Steps src one row at a time toward dst in the same column and returns false if isEnemy
	 * reports an enemy on any square passed, dst included.
	 */
	boolean isFreeLine(final boolean bSide,int src,final int dst) {
		boolean b = true;
		int i = src<dst ? 1 : -1;
		while(src!=dst) {
			src+=i;
			if (isEnemy(bSide,src)) {
				b = false;
				break;
			}
		}
		return b;
	}


	/**
	 * Returns bSide's pawn nearest its last row, or -1. The key is twice the rows left, one less
	 * when isFreeLine finds the file ahead clear; only keys below 14 count and ties keep the lower
	 * index. E.g. 2 rows away with a clear file keys 3 and beats a blocked one at 4.
	 */
	int findAdvancedPawn(final boolean bSide) {
		int c = -1;
		int min = 14;
		int n = bSide ? 16 : 0;
		int gy = bSide ? 0 : 7;
		
		for(int i=0;i<8;i++,n++) {
			if ((st.U[n]<State.UT_DEAD)&&((st.U[n]&0x700)==0x600)) {
				int y = (gy-(st.U[n]&0xf))*2;
				if (y<0) y = -y;
				if (isFreeLine(bSide,st.U[n]&0xff,(st.U[n]&0xf0)+gy)) y--;
				if (y<min) {
					min = y;
					c = n;
				}
			}
		}
		return c;
	}
	
	@Override
	int countHeavyUnit(final boolean bSide) {
		int nCountHeavy = 0;
		int n = bSide ? 16 : 0;
		for(int i=8;i<15;i++) {
			if (st.U[n+i]<State.UT_DEAD)
				nCountHeavy++;
		}		
		return nCountHeavy;
	}

	/**
	 * Sums priorities of alive units at side indices 8-14, so the king at 15 is excluded.
	 */
	int countHeavyScore(final boolean bSide) {
		int nScoreHeavy = 0;
		int n = bSide ? 16 : 0;
		for(int i=8;i<15;i++) {
			if (st.U[n+i]<State.UT_DEAD)
				nScoreHeavy += st.getPriorityByIndex(n+i);
		}		
		return nScoreHeavy;
	}

	/**
	 * Alive units minus the king are attackers: three or more can win; one cannot if the side has
	 * exactly one 0x400 or one 0x500 unit; two cannot if both are 0x500; none cannot.
	 */
	@Override
	boolean canWin(final boolean bSide) {
		int nAttacker = st.countAlive(bSide)-1;
		
		if (nAttacker>2)
			return true;
		else if (nAttacker==1) {
			if (st.countType(bSide,0x400)==1||st.countType(bSide,0x500)==1)
				return false;
			else
				return true;
		}
		else if (nAttacker==2) {
			if (st.countType(bSide,0x500)==2)
				return false;
			else
				return true;
		}
		return false;
	}
	
	/**
	 * Rates the first n move words in space, replaces each with (priority<<20)|(order<<16)|move,
	 * sorts with qksort and returns how many priorities exceed nCutOff. Moves rejected for king
	 * safety or pins keep priority and order 0 and are not counted.
	 */
	@Override
	int heuristic(boolean bSide,int space[],int n,int nCutOff) {
		int nOver=0;

		// get peril unit
		int mlPeril = 0;
		// mlPeril takes moveLine at the last effected unit's square; the side mask below keeps
		// only opponent bits, naming enemy units whose lines reach it.
		if (iLastMoveEffected>=0) {
			int posPeril = st.U[iLastMoveEffected]&0xff;
			mlPeril = moveLine[posPeril];
		}
		int iD,yEndLine,dyForward,nOpenning,posKing,posEnemyKing;
		if (bSide) {
			iD = 16;yEndLine = 0;dyForward = -1;nOpenning=st.nWhiteOpenType;
			mlPeril &= 0xffff;
			posKing = st.U[31]&0xff;
			posEnemyKing = st.U[15]&0xff;
		} else {
			iD = 0;yEndLine = 7;dyForward = 1;nOpenning=st.nBlackOpenType;
			mlPeril &= ~0xffff;
			posKing = st.U[15]&0xff;
			posEnemyKing = st.U[31]&0xff;
		}
		
		// With one history entry, iLastMoveEffected comes from the opening type: nOpenning+2, or
		// 10 or 11 by parity when AI_PARAM_AT exceeds AI_PARAM_DF.
		if (history.nSize==1) {
			iLastMoveEffected = nOpenning+2;
			if (AI_PARAM_AT > AI_PARAM_DF) {
				iLastMoveEffected = (nOpenning%2)+10;
			}
		}
		
		// Opening-type bonuses below therefore apply only when history is empty.
		if (history.nSize>0)
			nOpenning = -1;
		
		int KNIGHT_PR = 4;
		if (AI_PARAM_AT>AI_PARAM_DF) KNIGHT_PR = 10;

		// getLastMoveDst is compared with whole move words, so its source square is read from bits
		// 8-15.
		int repeatMove = getLastMoveDst();
		int repeatMoveSrc = (repeatMove>>8)&0xff;
		
		//Pin Evaluation
		int XposEnemyKing = (posEnemyKing>>4)&0xf;
		int YposEnemyKing = posEnemyKing &0xf;
		
		// In the end game the distance target moves from the enemy king to the enemy's most
		// advanced pawn, if any.
		if (bEndGame) {
			int iPawn = findAdvancedPawn(!bSide);
			if (iPawn>=0) {
				XposEnemyKing = (st.U[iPawn]>>4)&0xf;
				YposEnemyKing = st.U[iPawn]&0xf;
			}
		}
		
		for(int i=0; i<n; i++)
		{
			// Keeping the low 16 bits discards any packed score from an earlier pass.
			int oneMove = space[i]&0xffff;
			if (oneMove==0) {
				Log.d("WJC3","Invalid move... AI_c:"+i+":"+n+":Depth="+nDepth);
				continue;
			}
			
			// P is priority.
			int nP = 1+100;
			int nOrder = 0;
			int nBonus = 0;
			int src = (oneMove>>8);
			int dst = oneMove&0xff;
			int nIndex = board[src]&0xff;
			int nSubIndex = nIndex&0xf;

			//detect Invalid move
			if (nDepth==0&&(1<<nIndex & errorMask)==0) {
				nP = 0;
			} else if (nDepth==0&&(oneMove==_killermove[nDepth][0]||oneMove==_killermove[nDepth][1])) {
				nP = 300+1;
			} else {
				//King's safety
				if (nSubIndex==0xf) {
					// Index 15 or 31 is the king; a king move isSafeMove rejects is left unscored.
					if (!isSafeMove(bSide,src,dst)) {
						space[i] = oneMove;
						continue;
					}
				}

				
				// At the first two depths a non-king move that opens an enemy line onto the own
				// king is left unscored.
				if (nDepth<=1&&nSubIndex<0xf) { 
					if (isPinMove(!bSide,nIndex,src,dst,posKing)) {
						space[i] = oneMove;
						continue;
					}
				}


				
				boolean bFirstmove = (st.nMoveCount[nIndex]==0);
				int nTypeRaw  = board[src]&0xf00;
				
				int x = src>>4;
				int y = src&0xf;
				int x1 = dst>>4;
				int y1 = dst&0xf;
				// vx and vy, computed next, are dst's column and row distances from the target
				// chosen above.
				boolean bInCenter = (x1>=2)&&(x1<=5)&&(y1>=2)&&(y1<=5);
				int dx = x - (dst>>4); if (dx<0) dx=-dx;
				int dy = y - (dst&0xf); if (dy<0) dy=-dy;
				int vx = x1-XposEnemyKing; if (vx<0) vx=-vx;
				int vy = y1-YposEnemyKing; if (vy<0) vy=-vy;

				// pin and fork threat creation
				if (((nDepth==0&&!bEndGame)||(nDepth>AVG_DEPTH))) {
					// At depth 0 outside the end game, or below AVG_DEPTH, opening a line onto the
					// enemy king earns bonus 103, and a non-king unit that verifyMove lets reach
					// that king from dst earns 102.
					if (isPinMove(bSide,nIndex,src,dst,posEnemyKing)) {
						nBonus = 100+3;
					} else if (nSubIndex < 0xf) {
						if (verifyMove(nTypeRaw,dst,posEnemyKing)) 
							nBonus = 100+2;
					}
				}
				
				if (nBonus==0) {
					int k = board[dst];
					// pawn's attack dead line : -20
					if ((nTypeRaw&0x700)==0x600) {
						// A pawn moving diagonally onto an empty square captures en passant, so
						// the victim is read beside it on the source row; a capture by a
						// never-moved pawn starts at -20.
						if (k==0&&dx!=0) {
							k = board[(x1<<4)|y];
						}
						if (bFirstmove&&(k!=0)) {
							nBonus = nBonus-20;
						}
					}
					//forfeit potential bonus
					if (k!=0) {
						// v1 and v2 are victim and attacker priorities. Capturing with the last
						// effected unit, a more valuable unit, or onto a safe square earns max(0,
						// v1-v2)+60; else max(-20, 2*v1-v2)+21, e.g. v1=3, v2=5 gives 22.
						int v1 = st.getPriority((k>>8)&7);
						int v2 = st.getPriority((nTypeRaw>>8)&7);
						if (nIndex==iLastMoveEffected||(v1>v2)||isSafePosition(bSide,dst)) {
							nBonus = nBonus + Math.max(0,(v1-v2))+60;
						} else {
							nBonus = nBonus + Math.max(-20,v1*2-v2)+21;
						}
					}
					if (bEndGame&&(nBonus>0)) {
						nBonus = nBonus + 50;
					}
				}

				// vx+vy is at most 14, so order 15-(vx+vy) stays in 1-15, fits its 4 bits and
				// grows near the target.
				nOrder = 0xf-(vx+vy);
				
				// Without a bonus, moving the last effected unit or onto a square an mlPeril unit
				// also reaches sets priority 250.
				if ((nBonus==0)&&(iLastMoveEffected>=0)) {
					if (nIndex==iLastMoveEffected)
						nP = 100+150;
					else if((moveLine[dst]&mlPeril)!=0) 
						nP = 100+150;
				}
				nP += 10;
				// After move 20-AI_PARAM_MT, a never-moved unit's move gains AI_PARAM_MT.
				if (nBonus==0&&nCurrentMove>(20-AI_PARAM_MT)&&st.nMoveCount[nIndex]==0) {
					nP += AI_PARAM_MT;
				}
				
				if (nBonus==0) {
					switch (nTypeRaw&0x700)
					{
					// King: a two-column step is castling, worth 20 plus 1 per alive, unmoved unit
					// at side index 5-7 (toward column 7) or 0-2 (toward column 0).
					case 0x100:
						if (dx==2) {
							int p = (x1>x ? 5 : 0);
							for(int j=0;j<3;j++,p++) 
								if (st.U[iD+p]<State.UT_DEAD&&st.nMoveCount[iD+p]==0) nP++;
							nP+=(20);
						}
						// A king that has moved once and now steps from column 1 to 2 gains 2.
						if (st.nMoveCount[nIndex]==1&&x==1&&x1==2) {
							nP+=2;
						}
						
						if (bEndGame) nP+=4;
						break;
					case 0x500:
						// Knight: a first move gains KNIGHT_PR (4, or 10 when AI_PARAM_AT exceeds
						// AI_PARAM_DF), plus 15 for unit 10 under opening 0 or unit 11 under
						// opening 1.
						if (bFirstmove) {
							//Opening
							nP += KNIGHT_PR;
							if ((nOpenning==0&&nSubIndex==10))
								nP += 15;
							if (nOpenning==1&&nSubIndex==11)
								nP += 15;
						}
						nP += (bInCenter) ? 3 : 1;
						// A destination a knight's jump from the enemy king overrides all of this
						// with 251.
						if (isKingPinPosition(nTypeRaw,dst,posEnemyKing)) nP=100+151;
						break;
					case 0x400:
						if (bFirstmove) {
							//Opening
							nP += 4;
						}
						nP+=3;
						break;
					case 0x300:
						// Rook: -10 while the own king is unmoved, +4 in the end game; order uses
						// the nearer axis distance, ranking a shared row or column first.
						if (st.nMoveCount[iD+15]==0) nP-=10;
						if (bEndGame) nP+=4;
						nOrder = 0xf-((vx<vy)?vx:vy);
						break;
					case 0x200:
						// Queen: standing on an unsafe square adds 50, and 1 more when dst is
						// safe.
						if (!isSafePosition(bSide,src)) {
							nP += 50;
							if (isSafePosition(bSide,dst))
								nP++;
						}
						// vx and vy are non-negative, so getDiagonalLength gives |vx-vy| and order
						// peaks at 15 when dst shares a row, column or diagonal with the target.
						nOrder = 0xf-Math.min(Math.min(vx,vy),getDiagonalLength(vx,vy));
						break;
					case 0x600:
						// Pawn: a first move from column 3 or 4 gains 7, 5 more under the matching
						// opening type, and 2 more when the square beyond dst is occupied.
						if (bFirstmove&&(x==3||x==4))
						{
							//Opening
							nP += 7;
							if (nSubIndex==3&&nOpenning==3)
								nP += 5;
							if (nOpenning==2&&nSubIndex==4)
								nP += 5;
							if (board[dst+dyForward]!=0)
								nP += 2;
						}
						nP += (x==3||x==4)?5:2;
						
						// Outside the end game, once the own king has moved, a pawn within two
						// columns of it is reset to 101.
						if (!bEndGame&&st.nMoveCount[iD+15]>0&&Math.abs(x-(posKing>>4))<=2) {
							nP=(100+1);
						}
						
						if (!isSafePosition(bSide,dst)) {
							if (isPawnBackuped(bSide,dst))
								nP ++;
						}
						
						// In the end game a forward move reaching the last row is set to 400;
						// other forward moves add 100 minus rows left.
						if (bEndGame&&y!=y1) {
							if (y1 == yEndLine) {
								nP = 100+300;
							} else {
								nP += 100 - Math.abs(y1-yEndLine);
							}
						}
						// Order 10 minus rows left, 3 to 10, ranks advanced pawns first.
						nOrder = 10 - Math.abs(y1-yEndLine);
						break;
					default:
						break;
					}
				}
				
				// A bonus adds 100 plus itself: the pin bonus 103 takes base 111 to 314.
				if (nBonus>0) nP += (100+nBonus);
				// A negative bonus arises only from the -20 for a never-moved pawn's capture, and
				// zeroes the priority.
				if (nP<0||nBonus<0) nP = 0;
				// A bonus-free move by a unit other than the last effected one that repeats the
				// last move, or leaves its source square, is capped at nCutOff+1.
				if (nBonus==0&&iLastMoveEffected!=nIndex&&(oneMove==repeatMove||src==repeatMoveSrc)) nP=Math.min(nCutOff+1,nP);
				if (nP>nCutOff&&(oneMove==_killermove[nDepth][0]||oneMove==_killermove[nDepth][1])) {
					nP += 50;
				}
			}
			if (nP>nCutOff) nOver++;
			// Priority sits in bits 20 and up and order in bits 16-19 above the move, so sorting
			// orders by priority, then order.
			space[i] = (nP<<20)|(nOrder<<16)|oneMove; 
		}
		
		qksort(space,0,n-1);
		return nOver;
	}
	
	/**
	 * Retypes the unit on the last move's square to 0x200, 0x300, 0x400, 0x500 or 0x600 for
	 * nLevelkey 0-4, rewrites its board cell and returns the type; other keys throw
	 * ArrayIndexOutOfBoundsException.
	 */
	int upgradeLastPawn(int nLevelkey) {
		int[] newType = new int[]{0x200,0x300,0x400,0x500,0x600};
		int pos = getLastMove();
		int i = board[pos]&0xff;
		st.U[i] = (st.U[i] & ~0x700)|newType[nLevelkey];
		board[pos] = (st.U[i]&0xff00)|i;
		return newType[nLevelkey];
	}
	
	/**
	 * Makes a move on board and st.U and records what popMove needs; the return value is always 0.
	 */
	@Override
	int pushMove(int srcpos, int destpos) {
		int srcvalue = board[srcpos];
		int destvalue = board[destpos];
		int nFV = 0;
		
		// A null move (src == dst) changes nothing, so popMove has nothing to restore.
		if (srcpos==destpos) {
			history.push(srcpos,srcvalue,destpos,destvalue,Arrays.hashCode(st.U));
			return nFV;
		}
		
		board[srcpos] = 0;
		board[destpos] = srcvalue;
		
		int nType = srcvalue & 0x700;
		int i = srcvalue&0xff;
		//kill enemy
		if (destvalue>0) 
			st._getUnit((destvalue&0xff));
		else if (srcpos!=destpos) {
			// With an empty destination, a pawn changing column is en passant: the victim on dst's
			// column at the source row is removed and stored negated so popMove can tell the case
			// apart.
			if ((nType==0x600)&&((srcpos&0xf0)!=(destpos&0xf0))) {
				int vexpos = (srcpos&0xf)|(destpos&0xf0);
				destvalue = board[vexpos];
				board[vexpos] = 0;
				st._getUnit((destvalue&0xff));
				destvalue = -destvalue;
				_AdditionalBitKey = moveLine[vexpos];
			}
			
			// A two-column king move castles: heading right (x1>5) the rook goes from column 7 to
			// 5, else from 0 to 3, with its unit word updated.
			if (nType==0x100) {
				int x = srcpos>>4;
				int x1 = destpos>>4;
				if ((x1-x==2)||(x-x1==2)) {
					//castling
					if ((srcvalue&0xff)>=16) st.bWhiteCastling = true;
					else st.bBlackCastling = true;
					int y = (destpos&0xf);
					int rooksrc = (x1>5) ? 0x70|y : y;
					int rookdest = (x1>5) ? 0x50|y : 0x30|y;
					int iRook = board[rooksrc]&0xff;
					board[rookdest] = board[rooksrc];
					board[rooksrc] = 0;
					st.U[iRook] = (st.U[iRook]&0xffffff00)|rookdest;
					_AdditionalBitKey = moveLine[rookdest];
					_AdditionalRemovePosition = rooksrc;
				}
			}
		}
		
		if (srcpos!=destpos)
			st.updatePositionBonus(i,srcpos,destpos);

		
		//check promote
		if (nType==0x600&&((destpos&0xf)==0||(destpos&0xf)==7))
		{
			// A pawn reaching row 0 or 7 takes typePromote at once when set; otherwise
			// bLastMovedPawnUpgrade is raised and the type is left unchanged here.
			if (typePromote!=0) {
				st.U[i] = (st.U[i]&~0x700)|typePromote;
				board[destpos] = (st.U[i]&0xff00)|i;
			} else {
				bLastMovedPawnUpgrade = true;
			}
		}
		
		//mark moved unit
		st.U[i] = (st.U[i]&~0xff)|destpos|State.UT_MOVED;
		// popMove decrements this count and clears bits 0xff0000 when it returns to zero.
		st.nMoveCount[i]++;
		history.push(srcpos,srcvalue,destpos,destvalue,Arrays.hashCode(st.U));
		if (nType==0x600) history.setMarked();
		return nFV;
	}
		
	
	// undo the last move
	@Override
	boolean popMove() {
		// Undoes the newest history entry and returns false only when history is empty; null-move
		// entries are just popped.
		if (!history.isEmpty()) {
			_action ac = history.pop();

			if (ac.sp==ac.dp) return true;
			
			board[ac.sp] = ac.sv;
			if (ac.dv<0) { // en passant capture
				ac.dv = -ac.dv;
				// The en passant victim returns beside the source square, on dst's column.
				board[(ac.sp&0xf)|(ac.dp&0xf0)] = ac.dv;
				board[ac.dp]=0;
			}
			else
				board[ac.dp] = ac.dv;

			// dv was made positive for en passant above, so that victim is revived here as well.
			if (ac.dv>0) {
				st.revive(ac.dv&0xff);
			}

			int i = ac.sv&0xff;
			// The word is rebuilt from sv, which drops the alive-limit and any promotion. Marker
			// UT_NORMAL is set. When the unit is back to zero moves, bits 0xff0000 are cleared.
			st.U[i] = (ac.sv&0xff00)|ac.sp|State.UT_NORMAL;
			st.updatePositionBonus(i,ac.dp,ac.sp);
			if ((--st.nMoveCount[i])==0) {
				st.U[i] &= ~0xff0000;
			}
			
			
			// Castling is undone by moving the rook from column 5 back to 7, or from 3 back to 0;
			// rookdest names the rook's original square here.
			if ((ac.sv&0x700)==0x100) {
				int x = ac.sp>>4;
				int x1 = ac.dp>>4;
				if ((x1-x==2)||(x-x1==2)) {
					// castling
					if (i>=16) st.bWhiteCastling = false;
					else st.bBlackCastling = false;
					int y = (ac.dp&0xf);
					int rookdest = (x1>5) ? 0x70|y : y;
					int rooksrc = (x1>5) ? 0x50|y : 0x30|y;
					int iRook = board[rooksrc]&0xff;
					board[rookdest] = board[rooksrc];
					board[rooksrc] = 0;
					st.U[iRook] = (st.U[iRook]&0xffffff00)|rookdest;
				}
			}

			return true;
		} else 
			return false;
	}
	
	// find out all move list
	@Override
	int findMoveList(int index,boolean bRecalc) {
		// Appends unit index's moves to tmpmove and returns how many were added; a dead unit
		// returns 0.
		int n = 0;
		int u = st.U[index];
		if (u<State.UT_DEAD) {
			// bRecalc starts a fresh pass: getState runs, the count resets and tmpmove points at
			// move.
			if (bRecalc) {
				getState();
				nCount = 0;
				tmpmove = move;
			}
	
			boolean bWhite = index>=16;
			// addmoveonly, isThereEnemy and isThereEnpassant read these context fields, so they
			// are set before any generator runs; the unit's lock-on bits are rebuilt from zero.
			_iSrc = index;
			_bitSrc = 1<<index;
			bitLockOn[index] = 0;
			
			int ix = (u&0xf0)>>4;
			int iy = u&0xf;
			_SideKey = u&0x800;	 // side key of the moving unit
			_SrcLoc = (u&0xff)<<8;
			int nOldCount = nCount;
			boolean bFirstMove = (st.nMoveCount[index]==0);
	
			moveLine[u & 0xff] |= _bitSrc;
			
			switch (u & 0x700) {
				case 0x100: {
					get_king_move(bWhite,ix,iy,bFirstMove);
					break;
				}
				case 0x500:	get_knight_move(ix,iy);	break;
				case 0x600: {
					get_pawn_move(bWhite,ix,iy,bFirstMove);
					break;
				}
				case 0x400:	get_bishop_move(ix,iy,u&0xff); break;
				case 0x200:	get_queen_move(ix,iy,u&0xff);	break;
				case 0x300:	get_rook_move(ix,iy,u&0xff);	break;
			}
			n = nCount-nOldCount;
		}
		return n;
	}

	//  all unit have same move method to all directions
	void get_king_move(boolean bSide,int ix,int iy,boolean bFirstMove)
	{
		// Adds the eight neighbours inside the board, then castling.
		boolean bCastling = false;
		if (iy>0)
			addmove(ix,iy-1);
		if (iy>0 && ix<7)
			addmove(ix+1,iy-1);
		if (ix>0 && iy>0)
			addmove(ix-1,iy-1);
		if (ix<7)
			addmove(ix+1,iy  );
		if (ix<7 && iy<7)
			addmove(ix+1,iy+1);
		if (iy<7)
			addmove(ix  ,iy+1);
		if (ix>0 && iy<7)
			addmove(ix-1,iy+1);
		if (ix>0)
			addmove(ix-1,iy  );


		// Castling needs an unmoved king on a safe square, an alive unmoved unit 13 (right) or 12
		// (left), and empty, safe squares between; the left side also needs the third square
		// empty.
		if (bFirstMove&&isSafePosition(bSide,(ix<<4)|iy)) {
			int i = bSide ? 16 : 0;
			if (st.nMoveCount[i+13]==0&&st.U[i+13]<State.UT_DEAD&&isEmptyAndSafe(bSide,ix+1,iy)&&isEmptyAndSafe(bSide,ix+2,iy)) {
				// right
				addmove(ix+2,iy);
				isEmpty(ix+3,iy);
				bCastling=true;
			}
			if (st.nMoveCount[i+12]==0&&st.U[i+12]<State.UT_DEAD&&isEmptyAndSafe(bSide,ix-1,iy)&&isEmptyAndSafe(bSide,ix-2,iy)&&isEmpty(ix-3,iy)) {
				// left
				addmove(ix-2,iy);
				isEmpty(ix-4,iy);
				bCastling=true;
			}
		}
		
		if (bSide)
			bWhiteCastling = bCastling;
		else
			bBlackCastling = bCastling;
	}
	
	/**
	 * The non-short-circuit & runs isSafePosition even for an occupied square.
	 */
	boolean isEmptyAndSafe(final boolean bSide,final int x,final int y) {
		return isEmpty(x,y)&isSafePosition(bSide, (x<<4)|y);
	}
	
	/**
	 * Adds each of the eight knight jumps whose target stays within columns and rows 0-7.
	 */
	void get_knight_move(int ix,int iy)
	{
		if (iy>1) {
			if (ix>0)
				addmove(ix-1,iy-2);
			if (ix<7)
				addmove(ix+1,iy-2);
		}
		if (iy<6) {
			if (ix>0)
				addmove(ix-1,iy+2);
			if (ix<7)
				addmove(ix+1,iy+2);
		}

		if (ix<6) {
			if (iy>0)
				addmove(ix+2,iy-1);
			if (iy<7)
				addmove(ix+2,iy+1);
		}
		if (ix>1) {
			if (iy>0)
				addmove(ix-2,iy-1);
			if (iy<7)
				addmove(ix-2,iy+1);
		}
	}
	
	/**
	 * Marks the square in moveLine and returns true when it holds a pawn that has moved exactly
	 * once and is the last move's destination.
	 */
	boolean isThereEnpassant(final int ix,final int iy)
	{
		final int c = (ix<<4)|iy;
		moveLine[c] |= _bitSrc;
		int bdKey = board[c];
		return (((bdKey!=0)&&((bdKey&0x700)==0x600)&&(st.nMoveCount[bdKey&0xff]==1))&&(c==getLastMove()));
	}
	
	/**
	 * Marks the square in moveLine and groundZero; a unit with a side bit other than _SideKey is
	 * recorded in the mover's bitLockOn and gives true.
	 */
	boolean isThereEnemy(final boolean bSide,int ix,int iy)
	{
		int c = (ix<<4)|iy;
		moveLine[c] |= _bitSrc;
		groundZero[c] |= _bitSrc;
		int bdKey = board[c]; //_SideKey (black/white)
		if ((bdKey!=0)&&((bdKey&0x800)!=_SideKey)) {
			// There is enemy
			bitLockOn[_iSrc] |= (1<<(bdKey&0xff));
			return true;
		} else
			return false;
	}
	
	/**
	 * Returns the type priority of an opposing unit on pos (index 16+ counts as white), else 0.
	 */
	int checkEnemy(final boolean bSide,final int pos)
	{
		int bdKey = board[pos];
		if ((bdKey!=0)&&(bSide!=((bdKey&0xff)>=16))) {
			// There is enemy
			return st.getPriority((bdKey&0x700)>>8);
		} else
			return 0;
	}
	
	/**
	 * Adds src<<8|dst when the square is empty or enemy, returning true only when empty so line
	 * walks stop at the first unit; groundZero is not touched.
	 */
	boolean addmoveonly(int ix,int iy)
	{
		final int c = (ix<<4)|iy;
		int bdKey = board[c]; //_SideKey (black/white)
		boolean bRet = false;
		if (bdKey==0) {
			bRet = true;
		}
		moveLine[c] |= _bitSrc;
		if (bRet||(bdKey&0x800)!=_SideKey) {
			tmpmove[nCount++] = _SrcLoc|c;
		} 
		return bRet;
	}
	
	/**
	 * Tests only geometry for bishop, rook, queen or knight, ignoring blockers; other types give
	 * false.
	 */
	boolean isKingPinPosition(int nType,int src,int dst) {
		if (src==dst) return false;

		int x = src>>4;
		int x1 = dst>>4;
		int y = src&0xf;
		int y1 = dst&0xf;
		
		int dx = x1-x; if (dx<0) dx=-dx;
		int dy = y1-y; if (dy<0) dy=-dy;

		switch (nType & 0x700) {
		case 0x400:   
			return (dx==dy);
		case 0x300:
			return (dx==0||dy==0);
		case 0x200:
            if (((dx==dy)||(dx==0 || dy==0)))
            	return true;
            break;
		case 0x500:
			return ((dx+dy==3)&&(Math.abs(dx-dy)==1));
        default:
            return false;
		}

		return false;
	}
	
	/**
	 * Kings reach by adjacency, knights by jump shape, sliders by alignment plus a clear path,
	 * pawns only by a forward diagonal capture step; unknown types give true.
	 */
	@Override
	boolean verifyMove(int nType,int src,int dst) {
		if (src==dst) return false;

		int x = src>>4;
		int x1 = dst>>4;
		int y = src&0xf;
		int y1 = dst&0xf;
		
		int dx = x1-x; if (dx<0) dx=-dx;
		int dy = y1-y; if (dy<0) dy=-dy;

		switch (nType & 0x700) {
        case 0x100 :
        	return (dx<=1)&&(dy<=1);
		case 0x400:   
			if (dx==dy) return verifyLineMove(src,dst);
			break;
		case 0x300:
			if (dx==0||dy==0) return verifyLineMove(src,dst);
			break;
		case 0x200:
            if (((dx==dy)||(dx==0 || dy==0)))
				return verifyLineMove(src,dst);
            break;
		case 0x500:
			return ((dx+dy==3)&&(Math.abs(dx-dy)==1));
		case 0x600:
			if (dx==1&&dy==1) {
				// pawns capture diagonally forward only
				if (nType>=0x800)
				{
					if (y1>=y) return false;
				} else {
					if (y>=y1) return false;
				}
				return true;
			}
			break;
        default:
            return true;
		}

		return false;
	}
	
	// check line move
	boolean verifyLineMove(int src,int dst) {
		// Walks from src toward an aligned dst and returns false if a unit stands strictly
		// between.
		boolean bResult = true;
		
		// detect delta position
		int dpos = 0;
		// Rows step by 1 and columns by 16, e.g. 0x12 to 0x34 steps by 0x11.
		if ((src&0xf)<(dst&0xf)) dpos=1;
		if ((src&0xf)>(dst&0xf)) dpos=-1;
		if ((src&0xf0)<(dst&0xf0)) dpos+=16;
		if ((src&0xf0)>(dst&0xf0)) dpos-=16;
				
		while(src!=dst) {
			src+=dpos;
			if (board[src]!=0) {
				if (src!=dst) {
					bResult = false;
				}
				break;
			}
		}		
		return bResult;
	}
	
	// pawn move
	void get_pawn_move(boolean bWhite,int ix,int iy,boolean bFirstMove) {
		// White pawns advance toward row 0, black toward row 7; diagonals are added only over an
		// enemy, and the double step needs a first move with both squares empty.
		if (bWhite)
		{	
			{
				if (iy>0) 
				{
					if (isEmpty(ix,iy-1)) {
						addmoveonly(ix,iy-1);	
					}
					if (ix>0 && isThereEnemy(bWhite,ix-1,iy-1)) {
						addmove(ix-1,iy-1);
					}
					if (ix<7 && isThereEnemy(bWhite,ix+1,iy-1)) {
						addmove(ix+1,iy-1);
					}
				}

				if (bFirstMove&&isEmpty(ix,iy-1)&&isEmpty(ix,iy-2))
				{
					addmoveonly(ix,iy-2); 
				}
				
					// En passant is tried from row 3 for white and row 4 for black, landing on the
					// empty square diagonally ahead.
					if (iy==3)  // check "enpassant"
					{
						if (ix>0 && isThereEnpassant(ix-1,iy)) {
							addmove(ix-1,iy-1);
						}
						if (ix<7 && isThereEnpassant(ix+1,iy)) {
							addmove(ix+1,iy-1);
						}					
					}
			}

		} else {
			{
				if (iy<7) {
					if (isEmpty(ix,iy+1)) {
						addmoveonly(ix,iy+1);
					}					
					if (ix>0 && isThereEnemy(bWhite,ix-1,iy+1)) {
						addmove(ix-1,iy+1);						
					}
					if (ix<7 && isThereEnemy(bWhite,ix+1,iy+1)) {
						addmove(ix+1,iy+1);						
					}
				}

				if (bFirstMove&&isEmpty(ix,iy+1)&&isEmpty(ix,iy+2))
				{
					addmoveonly(ix,iy+2); 
				}
					
					if (iy==4) 
					{
						if (ix>0 && isThereEnpassant(ix-1,iy)) {
							addmove(ix-1,iy+1);
						}

						if (ix<7 && isThereEnpassant(ix+1,iy)) {
							addmove(ix+1,iy+1);
						}					
					}
			}
		}
	}
	
	/**
	 * Sums checkEnemy priorities on the two squares diagonally ahead: pos-17 and pos+15 for white,
	 * pos-15 and pos+17 for black, each guarded to stay on the board.
	 */
	int countPawnLock(final boolean bSide,final int pos) {
		int nLock = 0;
		if (bSide) { // white
			if ((pos&0xf)>0) {
				if (pos>16) nLock+=checkEnemy(bSide,pos-17);
				if (pos<0x70) nLock+=checkEnemy(bSide,pos+15);
			}
		} else if ((pos&0xf)<7) {
			if (pos>15) nLock+=checkEnemy(bSide,pos-15);
			if (pos<0x70) nLock+=checkEnemy(bSide,pos+17);
		}
		return nLock;
	}		
	
	// tower	
	void get_rook_move(int ix,int iy,int src) {
		// Walks both row directions, then both column directions, stopping each at the first
		// addmove returning false; i bounds each walk at the edge.
		int i,osrc = src;
		for(i=iy;i>0;--i,--src) {
			if (!addmove(src-1)) break;
		}
		
		src = osrc;
		for(i=iy;i<7;++i,++src) {
			if (!addmove(src+1)) break;
		}
		
		src = osrc;
		for(i=ix;i<7;++i,src+=0x10) {
			if (!addmove(src+0x10)) break;
		}
		src = osrc;
		for(i=ix;i>0;--i,src-=0x10) {
			if (!addmove(src-0x10)) break;
		}
	}
	  
	/**
	 * Offsets -0x11, -0xf, +0xf, +0x11 are the four diagonals; each count is steps to the nearer
	 * edge, e.g. from column 2, row 5 the first walk takes at most 2.
	 */
	void get_bishop_move(int ix,int iy,int src) {
		int i,osrc = src;
		
        if (ix>0) {
        	i = Math.min(ix,iy);
        	for(;i>0;--i,src-=0x11) {
        		if (!addmove(src-0x11)) break;
        	}
	    	i = Math.min(ix,7-iy);
	    	src = osrc;
	    	for(;i>0;--i,src-=0xf) { 
	    		if (!addmove(src-0xf)) break;
	    	}
        }

    	if (ix<7) {
	        i = Math.min(7-ix,iy);
	        src = osrc;
	        for(;i>0;--i,src+=0xf) {
	    		if (!addmove(src+0xf)) break;
	        }
	        i = Math.min(7-ix,7-iy);
	        src = osrc;
	        for(;i>0;--i,src+=0x11) {
	    		if (!addmove(src+0x11)) break;
	        }
    	}
	}
	
	 void get_queen_move(int ix,int iy,int src) {
		 get_rook_move(ix,iy,src);
		 get_bishop_move(ix,iy,src);
	 }
	
	void _linemove(int ix,int iy,int dx,int dy) {
		_linemove(ix,iy,dx,dy,true);
	}
	
	// move a piece to specific direction until meet other unit
	void _linemove(int ix,int iy,int dx,int dy,boolean bUnlimited) {
		
		boolean bRet;
		// Steps only while the next square stays in 0-7; bUnlimited false stops after one step.
		while((ix>=-dx)&&(ix<=7-dx)&&(iy>=-dy)&&(iy<=7-dy)) {
			ix+=dx;iy+=dy;
			bRet = addmove(ix,iy);
			if (!bRet||!bUnlimited) break;
		}
	}

	/**
	 * Plays the move on board, counts alive units 0-15 (bSide true) or 16-31 that nType could
	 * reach from mDst, and restores both squares; the returned value is 0 in every case.
	 */
	@Override
	int isAttackMove(final boolean bSide,int nType,final int mSrc,final int mDst) 
	{
		int i,dst;
		int n = bSide ? 0 : 16;
		int nLockOn = 0;
		
		int odst = board[mDst];
		board[mDst] = board[mSrc];
		board[mSrc] = 0;

		for(i=0;i<16;i++,n++) {
			dst = st.U[n]&0xff;
			if (st.U[n]<State.UT_DEAD&&verifyMove(nType,mDst,dst)) nLockOn++;
		}

		board[mSrc] = board[mDst];
		board[mDst] = odst;
		
		return 0;
	}

	/**
	 * Asks whether a bSide unit whose line reaches src, other than iUnit and not on dst, would see
	 * posEnemyKing once a unit moves from src to dst; heuristic passes !bSide and its own king.
	 */
	@Override
	boolean isPinMove(boolean bSide, int iUnit,int src,int dst,int posEnemyKing) {
		int ml = moveLine[src];
		int nIndex = 0;
		ml &= ~(1<<iUnit);
		// The mask drops indices 10, 11 and 15 of each half and bit 31, so ml>0 acts as a nonzero
		// test.
		ml &= 0x73ff73ff;
		if (bSide) {
			ml &= ~0xffff;
			nIndex = 16;
		} else {
			ml &= 0xffff;
		}
		if (ml>0) {
	        for(int n=0;n<16;n++,nIndex++) {
	        	if ((1<<nIndex & ml)!=0) {
	        		// A unit on dst is captured by the move and opens no line.
	        		if ((st.U[nIndex]&0xff)==dst) continue;
	        		if(verifyMovePath(st.U[nIndex]&0x700,st.U[nIndex]&0xff,posEnemyKing,src,dst)) {
	        			return true;
	        		}
	        	}
	        }
		}
        return false;
	}
	
	// whether moving a unit out of outpos (and into inpos) opens the line from src to dst
	@Override
	boolean verifyMovePath(int nType,int src,int dst,int outpos,int inpos) {
		// Only bishop, rook and queen lines aligned with dst are checked; all else gives false.
		int x = src>>4;
		int x1 = dst>>4;
		int y = src&0xf;
		int y1 = dst&0xf;
		
		int dx = x1-x; if (dx<0) dx=-dx;
		int dy = y1-y; if (dy<0) dy=-dy;
		
		switch (nType & 0x700) {
		case 0x400:   
			if (dx==dy) return verifyLineMovePath(src,dst,outpos,inpos);
			break;
		case 0x300:
			if (dx==0||dy==0) return verifyLineMovePath(src,dst,outpos,inpos);
			break;
		case 0x200:
            if (((dx==dy)||(dx==0 || dy==0)))
            	return verifyLineMovePath(src,dst,outpos,inpos);
            break;
		}
		return false;
	}

	/**
	 * The vacated outpos, still occupied on the board, sets true and is passed; another unit or
	 * inpos before dst gives false. E.g. rook 0x00, king 0x07, unit 0x03 to 0x13 gives true; 0x03
	 * to 0x05 blocks at inpos, false.
	 */
	boolean verifyLineMovePath(int src,int dst,int outpos,int inpos) {
		boolean bResult = false;
		
		// detect delta position
		int dpos = 0;
		if ((src&0xf)<(dst&0xf)) dpos=1;
		if ((src&0xf)>(dst&0xf)) dpos=-1;
		if ((src&0xf0)<(dst&0xf0)) dpos+=16;
		if ((src&0xf0)>(dst&0xf0)) dpos-=16;
				
		
		while(src!=dst) {
			src+=dpos;
			if (board[src]!=0||src==inpos) {
				if (src==outpos) {
					bResult = true;
					continue;
				}
				if (src!=dst) {
					bResult = false;
				}
				break;
			}
		}		
		return bResult;
	}

	/**
	 * Adds notation flags to the parent's move word: en passant, promotion, castling side, and
	 * file or rank ambiguity.
	 */
	@Override
	int attachInfo(int oneMove) {
		oneMove = super.attachInfo(oneMove);
		final int src = (oneMove>>8)&0xff;final int dst = (oneMove&0xff);
		final int t = board[src]&0xff00;
		int dy = dst&0xf;
		switch (board[src]&0x700)
		{
		case 0x600:
			if ((src&0xf0)!=(dst&0xf0)) {
				if (board[dst]==0) {
					oneMove |= State.MV_ENPASSANT; // en passant
				}
			}
			// Row 0 or 7 flags promotion; with typePromote set, bits 0x70000 become 0x20000. Pawns
			// return here without ambiguity flags.
			if (dy==0||dy==7) {
				oneMove |= State.MV_PROMOTE;
				if (typePromote!=0) {
					oneMove = (oneMove&~0x70000)|0x20000;
				}
			}
			return oneMove;
		case 0x100:
			// Columns sit at bits 4-7, so a difference of 32 is two columns; positive means king
			// side.
			int d = (dst&0xf0)-(src&0xf0);
			if (Math.abs(d)==32) {
				if (d>0) oneMove |= State.MV_KINGCASTLE;
				else oneMove |= State.MV_QUEENCASTLE;
			}
			break;
		}
		
		int dx = (src>>4)&0xf;
		dy = (src)&0xf;
		// dx and dy now hold the mover's column and row. Another alive unit with the same 0xff00
		// bits that verifyMove lets reach dst sets the file flag from another column, or the rank
		// flag from the same column.
		for(int i=0;i<32;i++) {
			if (st.U[i]<State.UT_DEAD&&(st.U[i]&0xff00)==t) {
				int srcf = st.U[i]&0xff;
				if (srcf!=src&&verifyMove(t,srcf,dst)) {
					int sx = (srcf>>4)&0xf;
					int sy = (srcf)&0xf;
					if (sx!=dx) {
						oneMove |= State.MV_AMBIGUOUS_FILE;
					}
					if (sx==dx&&sy!=dy) {
						oneMove |= State.MV_AMBIGUOUS_RANK;
					}
				}
			}
		}
		
		return oneMove;
	}

}
