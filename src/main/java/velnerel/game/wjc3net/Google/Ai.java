/*
 * Game-tree search for a two-sided board game with 32 unit slots. Slots 0–15 belong to one side
 * and 16–31 to the other, squares are coded (column<<4)|row, and moves are packed (src<<8)|dst.
 * findBestMove rebuilds the board array from st.U and generates per-depth move lists, then runs
 * seekMinMax, which plays and takes back moves through history while updating the moveLine,
 * groundZero and bitLockOn tables incrementally. moveLine[pos] has a bit for each unit whose lines
 * cross pos, and groundZero[pos] a bit for each unit covering pos. The safety, pin and exchange
 * helpers read these tables and temporarily edit board and st.U, undoing the edits before they
 * return. Root candidates collect in mvTable for selectOneMove, and root scores in tpTable, which
 * saveTP and loadTP keep in a record file.
 */
package velnerel.game.wjc3net.Google;

import java.util.Arrays;

import velnerel.lib.Wipi_RMS_File;

public class Ai {
  /**
   * Mate score, 2^20; a mate n plies down scores about AI_MAX-n, and values below -1048566 (10
   * above -AI_MAX) are counted as mated replies.
   */
  static final int AI_MAX= 1048576 ;
  static final int MAX_DOGFIGHT=8;
  static final int MAX_GOODMOVE=30;
  static final int MAX_SCAN_LIMIT=10;
  Board ui;
  int MAX_COL;
  int MAX_ROW;
  State st;
  CCC3 App;
  int bitTotalMajor;
  int bitMajor;
  int MAX_THINK_TIME=3000;
  /**
   * Candidate moves that doMove(ix,iy) scans, nCount of them, each packed (src<<8)|dst.
   */
  int move[]=new int[32];
  int tmpmove[]=null;
  int board[]=null;
  int moveLine[]=null;
  int groundZero[]=null;
  /**
   * bitLockOn[i] has a bit for each enemy slot that unit i can capture, set by addmove.
   */
  int bitLockOn[]=new int[32];
  int posPeril[]=new int[32];
  boolean bOpenningMode=false;
  boolean bEndGame;
  /**
   * Defaults to 512, gets bit 0x800 for side true in findBestMove, and doMoveExt replaces it with
   * the type carried by a promoting move.
   */
  int typePromote=512;
  boolean bLastMovedPawnUpgrade=false;
  qkStack history=null;
  int lockPos[]=new int[16];
  int dmgDefend[]=new int[16] ;
  int AI_PARAM_LEVEL=1;
  int AI_PARAM_AT=1;
  int AI_PARAM_DF=1;
  int AI_PARAM_MT=100;
  int AI_PARAM_ER=0;
  int nDepth=0;
  int AVG_DEPTH=0;
  int MAX_DEPTH=0;

  static final int NULL_MOVE=0xffff;

/**
 * State of the unit being expanded, read by isEmpty and addmove: its side bit (0 or 0x800), its
 * square shifted left by 8, its slot bit and its slot index.
 */
int
	_SideKey
	,_SrcLoc
			,_bitSrc,_iSrc;
  int _mp;
	int iLastMoveEffected;
	int nCurrentMove;
	int nCount;
	int nPeril,nCheckMateNode,nCheckRate;
	boolean bTouchDown;
  boolean bAISide;
  boolean bRootCacheNode;
  /**
   * tpTable caches root scores keyed by st.getHash; mvTable collects scored root moves for
   * selectOneMove.
   */
  HashTable tpTable;
  HashTable mvTable;

  /**
   * The 256-entry tables cover every byte-sized square code, including 0xff, which NULL_MOVE uses
   * as src and dst.
   */
  Ai(){
	board=new int[256];
	moveLine=new int[256];
	groundZero=new int[256];
	tpTable=new HashTable(4096);
	mvTable=new HashTable(30);
	history=new qkStack();
  }

  void reset(){
	_iCache=0;
	history.removeAllElements();
  }

  /**
   * Writes only when tpTable changed and the game is at most 32 plies long; entries with nPly
   * above 32 are skipped. The file name includes AVG_DEPTH, so each depth has its own table.
   * Returns false only when the file cannot be opened.
   */
  boolean saveTP(){
	if(tpTable.bModified && history.nSize<=32){
	  Wipi_RMS_File rms=new Wipi_RMS_File(60000);
	  String strKey=(MAX_COL==8?"tp_c":"tp_j")+AVG_DEPTH+".ms";
	  if(rms.open(strKey,true)){
		for(int i=0;i<tpTable.nSize;i++){
		  if(tpTable.tps[i].nPly<=32){
			tpTable.tps[i].save(rms);
		  }
		}
		rms.close();
		tpTable.bModified=false;
	  }else{
		return false;
	  }
	}
	return true;
  }

  /**
   * Clears tpTable first, so a missing file leaves it empty and returns false.
   */
  boolean loadTP(int avg_depth){
	Wipi_RMS_File rms=new Wipi_RMS_File();
	String strKey=(MAX_COL==8?"tp_c":"tp_j")+avg_depth+".ms";
	tpTable.removeAllElements();
	if(rms.open(strKey,false)){
	  // each stored entry takes 12 bytes
	  for(int nRecords=rms.nFileSize/12;nRecords>0;nRecords--){
		tpTable.push(new Ai_hash(rms));
	  }
	  rms.close();
	  return true;
	}
	return false;
  }

  /**
   * Removes the tables for depths 0 to 3 under both name prefixes.
   */
  static void deleteAllTP(){
	for(int i=0;i<4;i++){
	  Wipi_RMS_File.delete("tp_c"+i+".ms");
	  Wipi_RMS_File.delete("tp_j"+i+".ms");
	}
  }

  /**
   * Counts the first nPeril posPeril squares that a unit of type nTypeRaw on fromPos can reach.
   * Reaching the last one adds another 100, so three reachable squares including the last give
   * 103.
   */
  int isBackup(int nTypeRaw,int fromPos){
	int n=0;
	for(int i=0;i<nPeril;i++){
	  if(verifyMove(nTypeRaw,fromPos,posPeril[i])){
		if(i==nPeril-1){
		  n+=100;
		}
		n++;
	  }
	}
	return n;
  }

  int getTotalMoves(){
	return history.nSize;
  }

	 /**
	  * Scores each move in space[0..n) by how it answers an attack on bSide's king, then sorts the
	  * list high first and returns how many scored above 100. The score goes in bits 20 and up, a
	  * tie-break nOrder in bits 16–19, and the move in the low 16 bits. A king move that
	  * isSafeMove accepts scores 202 (201 off the 8-column board), or 101 while the king has never
	  * moved. Other moves score only if canMakeSafePoint confirms that the king is then
	  * unattacked. With bSeekComplete false it returns 1 at the first escape, without sorting.
	  */
	 int saveKing(boolean bSide,int[] space,int n,boolean bSeekComplete){
		  int nOver100=0;
		  int posKing=st.getKingPos(bSide);
		  // The king's attackers are slots 0–15 for side true and slots 16–31 otherwise.
		  int enemy=groundZero[posKing]	;
			if(bSide)
			enemy&=0xffff;
			else
			enemy&=0xffff0000;
		  int oneMove;
		  // The reverse of this side's previous move; a move that undoes it is demoted to 101
		  // below.
		  int repeatMove=getLastMoveDst();
		  for(int i=0;i<n;i++){
			 int nOrder=0;
			 int src,dst,nP=0;
			 oneMove=space[i]&0xffff;
			 src=oneMove>>>8;
			 dst=oneMove&0xff;
			 int nIndex=board[oneMove>>>8]&0xff;
			 if(src==posKing ){
			 if(isSafeMove(bSide,src,dst)){
				if(MAX_COL==8){
				nP=202;
				}else{
				nP=201;
				}
				if(st.nMoveCount[nIndex]==0){
				  nP=101;
				}
				if(MAX_COL==8){
				  // Distance from the centre in half-squares: x=3, y=4 gives |8-7|+|6-7| = 2.
				  int x = (dst >>4), y = (dst & 0xf);
				  nOrder=( y*2-7);if(nOrder<0){nOrder=-nOrder;}
				  int nABS=( x*2-7);if(nABS<0){nABS=-nABS;}
				  nOrder+=nABS;
				}else{
				  // Other widths double the row around 5 and take the column plainly around 4:
				  // x=4, y=8 gives |16-10|+0 = 6.
				  int x = (dst >>4), y = (dst & 0xf);
				  nOrder=( y*2-10);if(nOrder<0){nOrder=-nOrder;}
				  int nABS=( x-4);if(nABS<0){nABS=-nABS;}
				  nOrder+=nABS;
				}
				}
			 }else{
			 // A move can only block or capture every attacker if it starts or ends on each
			 // attacker's line, so bitLocal gathers the units whose lines cross src or dst.
			 int bitLocal=moveLine[src]|moveLine[dst];
			 int enfasantPos=0;
			 // On the 8-column board, a type-0x600 unit that changes column onto an empty square
			 // also removes the unit on dst's column and src's row. That square's lines join
			 // bitLocal, and canMakeSafePoint clears the square.
			 if(MAX_COL==8 && (board[src]&0x700)==0x600
				&& board[dst]==0 && (src&0xf0) != (dst&0xf0)){
				enfasantPos=(src&0xf)| (dst & 0xf0) ;
				bitLocal|=moveLine[ (src&0xf)| (dst & 0xf0)] ;
			 }
			 if( (enemy & bitLocal)==enemy ){
				if (canMakeSafePoint(bSide,src,dst,bitLocal,posKing,st.U,enfasantPos)){
				  // Cheaper movers score higher: 202 minus the priority of the mover's type.
				  nP=202- st.getPriority( (board[src]>>>8)&7     );
			   }
				if(MAX_COL==8){
				  int x = (dst >>4), y = (dst & 0xf);
				   nOrder=( y*2-7);if(nOrder<0){nOrder=-nOrder;}
				   int nABS=( x*2-7);if(nABS<0){nABS=-nABS;}
				   // Blockers prefer central squares: the order is 15 minus the centre distance.
				   nOrder=15-(nOrder+nABS);
				}

			 }
			 }

			 if(nP>100){
				int k=board[dst];
				if(k!=0){
				  // A capture adds 21 plus the victim's priority minus the mover's, floored at -20
				  // before the 21, so the bonus is at least 1.
				  nP+=Math.max(-20,
					  st.getPriority( (k>>>8)&7)-st.getPriority( (board[oneMove>>>8]>>>8)&7     ) ) +21;
				}
				if(repeatMove==oneMove){
				  nP=101;
				}
			   nOver100++;
				if(!bSeekComplete ){
				  return 1;
				}
			 }

			 space[i]=(nP<<20) | (nOrder<<16)  |oneMove;
		  }
		  // qksort sorts descending, so the escaping moves come first and seekMinMax searches only
		  // that prefix.
		  qksort(space,0,n-1);
		  return nOver100;
		}

	boolean canWin(boolean bSide){
	  return true;

			}



int heuristic(boolean bSide,int[] space,int n,int nCutOff){
  return 0;
}

int findMoveList(int nIndex,boolean bRecalc){
  return 0;
}
boolean isPinMove(boolean bSide,int iUnit,int src,int dst,int posEnemyKing){
  return false;
}

  int isAttackMove(boolean bSide,int nType,int mSrc,int mDst){
	return 0;
  }

  boolean
  verifyMovePath(int nType,int src,int dst,int outpos,int inpos){
	return false;
  }
int getMobileScore(boolean bSide){
return 0;
}

boolean isOpenning(){
return false;
}

boolean isEndGame(boolean bSide){
return false;
}

/**
 * Looks among the targets of unit nIndex for one worth more than it or with no other defender,
 * scanning enemy slots 14 down to 0 or 30 down to 16. The shift moves the first slot's bit into
 * the sign bit: for nIndex>=16, shifting by 17 takes bit 14 to bit 31. Returns that target's
 * priority and stores its slot in iLastMoveEffected, or returns 0.
 */
int isLastMoveSignificant(int nIndex){

int nLoc;
  nLoc=nIndex>=16?14:30;
  int bit;
			 bit=bitLockOn[nIndex];
	if(bit!=0){
		int value=st.getRTValue(nIndex);
		bit<<=nIndex>=16?17:1;
		for(int i=0;i<15;i++){
  		  if(bit<0 && st.U[nLoc]<State.UT_DEAD &&
  		  (
			  st.getRTValue(nLoc)>value
			  || !isBackupedPosition(nIndex<16,nLoc,st.U[nLoc]&0xff)
			  ))
		  {
			iLastMoveEffected=nLoc;
			return st.getPriorityByIndex(nLoc);
		  }
		  nLoc--;
		  bit<<=1;
		}
			 }

  return 0;

}
/**
 * True, with iLastMoveEffected set, when a non-king unit of bSide worth at least nCutOff stands
 * where isSaferPosition fails.
 */
boolean findPeril( boolean bSide,int nCutOff){
int m;
 m=bSide?30:14;
 for(int i=0;i<15;i++){
 if(st.U[m]<State.UT_DEAD ){
  if( st.getRTValue(m)>=nCutOff
  ){
   int p=st.U[m]&0xff;
   if(!isSaferPosition(bSide,m,p)){
	 iLastMoveEffected=m;
	 return true;
   }
  }
 }
  m--;
 }
return false;
}

/**
 * Plays src to dst on board and checks the units of the given side in enemy, skipping any on dst.
 * The move fails when one of them can reach posMyLord and verifyMovePath, told that dst and src
 * changed, does not confirm the path. board is restored before returning.
 */
boolean isBlockingMove(boolean bEnemySide,int enemy,int iHero,int src,int dst,int posMyLord){

int nIndex;
nIndex=bEnemySide?16:0;
int oldBoard=board[dst];
board[dst]=board[src];
board[src]=0;
boolean bResult=true;
for(int n=0;n<16;){
 if((1<<nIndex&enemy)!=0){
	int posEnemy=st.U[nIndex]&0xff;;
	if(  posEnemy != dst){
	if( !verifyMovePath(st.U[nIndex]&0x700,posEnemy,posMyLord,dst,src) && verifyMove(st.U[nIndex]&0x700,posEnemy,posMyLord) ){
		bResult=false;
		break;
	}

   }
 }
 n++;
 nIndex++;
}
 board[src]=board[dst];
 board[dst]=oldBoard;
 return bResult;
}

/**
 * Marks the square in moveLine as crossed by the current unit even when it is occupied.
 */
boolean	isEmpty (int ix,int iy){
int c=(ix<<4)|iy;
  moveLine[c]|=_bitSrc;
return board[c]==0;
}
/**
 * Every reached square gets the unit's bit in groundZero and moveLine, even one held by its own
 * side, so groundZero also records defenders. A move is appended only for an empty or enemy
 * square, and an enemy there also sets bitLockOn. Returns true only for an empty square, so a line
 * walk can go on past it.
 */
boolean	addmove (int c){

 int bdKey=board[c];
 groundZero[c] |=_bitSrc;
 moveLine[c] |=_bitSrc;
 boolean f=false;
 if(bdKey==0 || (bdKey&0x800)!=_SideKey){
 tmpmove[nCount++]=_SrcLoc|c;
 if(bdKey!=0){
  bitLockOn[_iSrc]|=1<<(bdKey&0xff);
 }
 f=(bdKey==0);
 }
 return f;
}

boolean	addmove (int ix,int iy){

 int c=(ix<<4)|iy;
 int bdKey=board[c];
 groundZero[c] |=_bitSrc;
 moveLine[c] |=_bitSrc;
 boolean f=false;
 if(bdKey==0 || (bdKey&0x800)!=_SideKey){

 tmpmove[nCount++]=_SrcLoc|c;

 if(bdKey!=0){
  bitLockOn[_iSrc]|=1<<(bdKey&0xff);
 }
 f=(bdKey==0);
 }
 return f;
}


boolean	isEmpty (int c){
  moveLine[c]|=_bitSrc;
 return board[c]==0;
}
boolean verifyMove (int nType,int src,int dst){

	return false ;
}

/**
 * Rebuilds board from st.U first so the check uses current positions; the mover's type comes from
 * board[src].
 */
boolean verifyMove(int oneMove){
  getState();
  int src=(oneMove&0xff00)>>8;
  int dst=oneMove&0xff;
  int nType=board[src]&0xff00;
  return verifyMove(nType,src,dst);
}

boolean isOpenMove(int nTypeRaw,int src,int dst,int doorSrc,int doorDst){
return false;
}

/**
 * Tests whether any live unit of bSide whose line crosses the moved-from or moved-to square can
 * now reach the enemy king. Side true reads the high 16 bits and targets slot 15.
 */
boolean isLastMoveCritical(boolean bSide,int oneMoved){
int src=oneMoved>>8;
   int dst=oneMoved&0xff;
   int bitKey=moveLine[src]|moveLine[dst];
   int i;
   i=bSide?16:0;
   int posEnemyKing;
   if(bSide){
	  bitKey=bitKey>>>16;
	  posEnemyKing=st.U[15]&0xff;
   }else{
	  bitKey=bitKey&0xffff;
	  posEnemyKing=st.U[31]&0xff;
   }
   for(int n=0;n<16 && bitKey!=0;){
	 if((bitKey&1)!=0)
	 {
	   int c=st.U[i];
	   if(c < State.UT_DEAD )
	   {
		  if(
			 verifyMove(c&0xf00
			 ,c&0xff,posEnemyKing)
		  )
		  {
			 return true;
		  }
		}
	 }
	 n++;i++;
	 bitKey>>>=1;
   }
  return false;
}

boolean isLastMovePeril(boolean bSide,int oneMove)
{
 return false;
}

int countHeavyUnit(boolean bSide){
return 0;
}
/**
 * True only for a capture whose victim's RT value is at least the capturer's; a move to an empty
 * square gives false.
 */
boolean isProfitable(int oneMove){
  boolean f=false;
  int bd=board[oneMove&0xff];
  if(bd!=0){
  int iHunter=board[oneMove>>8]&0xff;
  int iPrey=bd&0xff;
  f=st.getRTValue(iPrey)>=st.getRTValue(iHunter);

  }

  return f;
}



/**
 * Counts the up to four orthogonal neighbours not held by bSide; pos>=16 means a column above 0,
 * and the low nibble is the row.
 */
int getAttackWindow( boolean bSide,int pos ){
  int nWindow=0;
  if(pos >=16 && !isAlly(bSide,pos -16)){nWindow++;}
  if((pos &0x0f)>=1 && !isAlly(bSide,pos -1)){nWindow++;}
  if(pos >>4<MAX_COL -1 && !isAlly(bSide,pos +16)){nWindow++;}
  if((pos &0x0f)<MAX_ROW -1 && !isAlly(bSide,pos +1)){nWindow++;}
  return nWindow;
}

int getWindow(int pos){
  int nWindow=0;
  if(pos >=16 && board[pos -16]==0){nWindow++;}
  if((pos &0x0f)>=1 && board[pos -1]==0){nWindow++;}
  if(pos >>4<MAX_COL -1 && board[pos +16]==0){nWindow++;}
  if((pos &0x0f)<MAX_ROW -1 && board[pos +1]==0){nWindow++;}
  return nWindow;
}

/**
 * Like getWindow(pos), but mypos counts as open.
 */
int getWindow( int pos,int mypos){
  int nWindow=0;
  if(mypos==pos -16 || pos >=16 && board[pos -16]==0){nWindow++;}
  if(mypos==pos -1 || (pos &0x0f)>=1 && board[pos -1]==0){nWindow++;}
  if(mypos==pos +16 || pos >>4<MAX_COL -1 && board[pos +16]==0){nWindow++;}
  if(mypos==pos +1 || (pos &0x0f)<MAX_ROW -1 && board[pos +1]==0){nWindow++;}
  return nWindow;
}

/**
 * Side-true units carry 0x800 in their board value, so values below 0x800 belong to the other
 * side.
 */
boolean isEnemy(boolean bSide,int pos){
  int c=board[pos];
  return  c!=0 && (  (bSide && c<0x800) || (!bSide && c>=0x800)  ) ;
}


/**
 * Decides by slot index instead: slots 16–31 are side true.
 */
boolean isAlly(boolean bSide,int pos){
  int c=board[pos];
  if(c==0){
	  return false;
  }
  c&=0xff;

  return !bSide && c<16 || (bSide && c>=16);

}
/**
 * Lowest set slot in the mask, or -1 when the mask is empty.
 */
int _findAttacker(int bitKey){
   for(int i=0;i<32;i++){
	   if( (( 1<<i)&bitKey)!=0){
		   return i;
	   }
   }
return -1;
}

/**
 * Net count of units covering pos, positive when bSide covers it more: with bits 3, 20 and 21 set
 * it is -1+1+1 = 1 for side true and -1 for side false.
 */
int getHeight (boolean bSide,int pos){

int nHeight=0;
int bitKey=groundZero[pos];

 for(int i=0;i<32;i++){
 if( (( 1<<i)&bitKey)!=0){
  nHeight+=(i<16?-1:1);
 }

 }
  if(!bSide){
   nHeight=-nHeight;
  }
  return nHeight;
}

/**
 * Same count with slots 15 and 31 masked out.
 */
int getHeightWithoutKing (boolean bSide,int pos){

int nHeight=0;
int bitKey=groundZero[pos]&0x7fff7fff;


 for(int i=0;i<32;i++){
 if( (( 1<<i)&bitKey)!=0){
  nHeight+=(i<16?-1:1);
 }

 }
  if(!bSide){
   nHeight=-nHeight;
  }

  return nHeight;
}

/**
 * True when pos shares the column (high nibble) or the row (low nibble) of bSide's king.
 */
boolean isDefendKing(boolean bSide,int pos){
  int king=st.getKingPos(bSide);
  return  ((pos&0xf0)==(king&0xf0)) || ((pos&0x0f)==(king&0x0f));
}

boolean	isHittable(int oneMove){
  return (board[oneMove&0xff]!=0 )  ;
}



/**
 * Binary search in the list saved by _storeMove for depth parity nDepth&1.
 */
boolean isNewMove(int oneMove){
  return !isExist(_orgmove[nDepth&1],_orgcount[nDepth&1],oneMove);
}

/**
 * Counts set bits by shifting each one into the sign position.
 */
int countBit(int bit){
	int n=0;
		for(int i=0;i<32;i++,bit<<=1){
			if(bit<0){n++;}
		}
	return n;
}

/**
 * No enemy coverage means safe, and enemy coverage with no defender means unsafe. Otherwise the
 * square fails when a covering non-king enemy has a higher RT value than unit nIndex.
 */
boolean isSaferPosition(boolean bSide, int nIndex,int pos){
  int gz=groundZero[pos];
  int enemy ,backup;
  int i;

  if(bSide){
   enemy=gz&0xffff;
   backup=gz&(~0xffff);
   i=0;
  }else{
   enemy=gz&(~0xffff);
   backup=gz&0xffff;
   i=16;
  }
  if(enemy!=0){
	  if(backup==0){
		  return false;
	  }
  }else{
	  return true;
  }
  int cmp=st.getRTValue(nIndex);
  for(int n=0;n<15  ;){
	 if((1<<i&enemy)!=0){
		if(st.getRTValue(i)>cmp){
		  return false;
		}
	 }
	 i++;n++;
  }
  return true;
}
/**
 * Same gates as isSaferPosition for the unit on pos, but fails when a covering enemy has a lower
 * RT value.
 */
boolean isNearlySafePosition(boolean bSide,int pos){
  int nIndex= board[pos]&0xff;
  int gz=groundZero[pos];
  int enemy,backup;
  int i;

  if(bSide){
   enemy=gz&0xffff;
   backup=gz&(~0xffff);
   i=0;
  }else{
   enemy=gz&(~0xffff);
   backup=gz&0xffff;
   i=16;
  }
  if(enemy!=0){
	  if(backup==0){
		  return false;
	  }
  }else{
	  return true;
  }
  int cmp=st.getRTValue(nIndex);
  for(int n=0;n<15  ;){
	 if((1<<i&enemy)!=0){
		if(st.getRTValue(i)<cmp){
		  return false;
		}
	 }
	 i++;n++;
  }
  return true;
}

/**
 * Safe only when no enemy unit covers pos; defenders are ignored.
 */
boolean isSafePosition(boolean bSide,int pos){
  int enemy;
  int gz=groundZero[pos];
  if(bSide){
   enemy=gz&0xffff;
  }else{
   enemy=gz&(~0xffff);;
  }
  return enemy==0;
}

/**
 * Also fails when pos itself holds an enemy unit.
 */
boolean isGuardSafePosition(boolean bSide,int pos){
  if(isEnemy(bSide,pos)
  ){return false;}

  int enemy;
  int gz=groundZero[pos];
  if(bSide){
   enemy=gz&0xffff;
  }else{
   enemy=gz&(~0xffff);
  }
  return enemy==0;
}

 /**
  * True when some unit of bSide other than iUnit covers pos.
  */
 boolean isBackupedPosition(boolean bSide,int iUnit,int pos){
  int ally;
  int gz=groundZero[pos];
  if(bSide){
   ally=gz&((~0xffff));
  }else{
   ally=gz&0xffff;
  }
  ally&=~(1<<iUnit);
  return (ally!=0);
}

 boolean isKingSafe(boolean bSide){
 int pos=st.getKingPos(bSide);
 return isSafePosition(bSide,pos);
}


boolean isNoBackup(boolean bSide,int pos){
  int backup;
  int gz=groundZero[pos];
  if(bSide){
   backup=gz&((~0xffff));
  }else{
   backup=gz&0xffff;
  }
  return backup==0;
}

/**
 * The candidates are the enemies covering dst plus those whose lines pass src, since leaving src
 * may open one of their lines. With the move played on board, it fails when any candidate not
 * standing on dst can reach dst. board is restored afterwards.
 */
boolean isSafeMove(boolean bSide,int src,int dst){
  int enemy=groundZero[dst] |moveLine[src];
  if(bSide){
   enemy&=0xffff;
  }else{
   enemy>>>=16;
  }
  if(enemy==0){return true;}
  int nType;
  int oldboard=board[dst];
  board[dst]=board[src];
  board[src]=0;
  int eSrc;
  int i;
  boolean bResult=true;
  i=bSide?0:16;
  int n;
  // enemy is shifted each step, so bit 0 is slot i+n.
  for( n=0;n<16 && enemy!=0;n++,enemy>>=1){
   if((enemy&1)!=0){
	 eSrc =st.U[i+n]&0xff;
	 nType=st.U[i+n]&0xff00;
	 if( eSrc != dst && verifyMove(nType,eSrc,dst)){
		bResult=false;
		break;
	 }
   }
  }
 board[src]=board[dst];
 board[dst]=oldboard;
 return bResult;
}



/**
 * True when an enemy unit whose line crosses iUnit's square can reach bSide's king by
 * verifyMovePath, with that square treated as the one in the path. Returns false at once when a
 * king's line crosses the square, or when iUnit is negative. Only the slots picked by a
 * width-dependent mask are tried.
 */
boolean canbePin(boolean bSide,int iUnit){
  if(iUnit<0){return false;}
  int src=st.U[iUnit]&0xff;
  int eml=moveLine[src];
  int nIndex=16;
  if((0x80008000&eml)!=0){return false;}
  if( MAX_COL ==8){
  eml&=0x73007300;
  }else{
  eml&=0x7f807f80;
  }
  if(bSide){
  eml&=0xffff;
  nIndex-=16;
  }else{
  eml&=~0xffff;
  }
  int pos=st.getKingPos(bSide);
  if (eml > 0){
   for(int n=0;n<16;nIndex++,n++){
	if (  (( 1<<nIndex)&eml)!=0 &&
	  verifyMovePath(st.U[nIndex]&0x700,st.U[nIndex]&0xff,pos,src,0xff) ){
	 return true;
	}
   }
  }
  return false;
}

/**
 * Scans bSide's non-king units from slot 30 or 14 downward and returns true at the first one that
 * is attacked and can be pinned.
 */
boolean findPerilPin(boolean bSide,int nCutOff){
int m; int ekey;
 if(bSide){
  m=30;ekey=0xffff ;
  }else{
  m=14;ekey=0xffff0000 ;
  }
 for(int i=0;i<15;i++){
   if(st.U[m]<State.UT_DEAD ){
  int pos=st.U[m]&0xff;
  int enemy=groundZero[pos]&ekey;
  if(enemy!=0)
  if( canbePin(bSide,m) )
	 {

   return true;
  }
 }
 m--;
 }
return false;
}


/**
 * Clears all 256 squares and writes type|slot for each live unit; board must be rebuilt this way
 * after st.U changes outside pushMove and popMove.
 */
void getState (){
for(int i=0;i<board.length;i++){board[i]=0;}
  for(int i=0;i<32;i++){
  if (st.U[i] < State.UT_DEAD ){

  int pos=st.U[i]&0xff;
  int nType=st.U[i]&0xff00;
  board[pos]=(nType)|i;
  }
  }

}

/**
 * Plays the first entry of move[0..nCount) that ends on the given square. The capture mark and
 * attachInfo are taken before pushMove, because both read board before it changes. Returns the
 * move with info attached, or -1 if no entry ends there.
 */
int
doMove (int ix,int iy){
 int src,dst;
 int pos=(ix << 4)|iy;
 for(int i=0;i<nCount;i++)
 if ( ( move[i]&0xff )==pos){
  int oneMove=move[i];
  src=(oneMove>>8)&0xff;
  dst=oneMove&0xff;
  if(board[dst]!=0){
   history.setMarked();
  }
  int attachInfo=attachInfo(oneMove);
  pushMove(src,pos);
  return attachInfo;
 }
 return -1;
}

int doMove (int oneMove){
 if(oneMove!=NULL_MOVE ){
 oneMove=attachInfo(oneMove);
 }
 int dst=oneMove&0xff;
 if(board[dst]!=0){
  history.setMarked();
 }
  pushMove(oneMove);
  return oneMove;
}

/**
 * A promoting move carries the new type in bits 16–19, which oneMove>>8&0xf00 moves to bits 8–11;
 * that history entry is always marked. Other moves reset typePromote to 512.
 */
void doMoveExt(int oneMove){
 if( (oneMove&State.MV_PROMOTE)==State.MV_PROMOTE){
 typePromote=oneMove>>8&0xf00;
 history.setMarked();
 pushMove(oneMove);
 }else{
 typePromote=512;
 int dst=oneMove&0xff;
 if(board[dst]!=0){
  history.setMarked();
 }
  pushMove(oneMove);

}}

/**
 * Copies the mover's type bits 8–11 into bits 16–19 and adds MV_CAPTURE when dst is occupied:
 * board[src]=0x0305 and move 0x1234 give 0x31234.
 */
int attachInfo(int oneMove){
 int src=oneMove>>8&0xff;
 int dst=oneMove&0xff;
 int i= (oneMove&0xffff)|(  (board[src]<<8) & 0xf0000  );
 return  board[dst]!=0?(i|State.MV_CAPTURE):i;

}

int getLastMove(){
 int dp=-1;
 if(!history.isEmpty()){
 _action ac=history.peek();
 dp=ac.dp;
 }
 return  dp ;
}
/**
 * Walks every second history entry, from index 1 when bMyPos is true and from 0 otherwise. It
 * skips null moves, where sp equals dp, and returns the first destination; with none it returns
 * the board centre, 0x44 on 8 by 8.
 */
int getLastValidDst(boolean bMyPos){
  int n=bMyPos?1:0;
  for(_action ac;(ac=history.peek(n))!=null;){
	 if(ac.dp!=ac.sp){
		return ac.dp;
	 }
	 n+=2;
  }
  return (MAX_COL /2<<4)|(MAX_ROW /2);
}

/**
 * The entry below the top, reversed as (dp<<8)|sp, or NULL_MOVE when there is none.
 */
int getLastMoveDst(){
   _action ac=history.peek(1);
   return ac!=null?( ac.dp<<8)|ac.sp:NULL_MOVE;
}
int getLastEnemyMove(){
   _action ac=history.peek();
   return ac!=null?( ac.sp<<8)|ac.dp:NULL_MOVE;
}
/**
 * Destination square of the entry below the top, or -1.
 */
int getLastMoveSrc(){
   _action ac=history.peek(1);
   return ac!=null? ac.dp:-1;
 }

/**
 * A null move records sp=dp=255 with the current hash of st.U and leaves board alone, so popMove
 * skips the board restore for it.
 */
int pushMove (int oneMove){
 if(oneMove==NULL_MOVE){
  history.push(255,0,255,0,Arrays.hashCode(st.U) );
  return 0;
 }else{
 int src;int dst;

  src = (oneMove & 0xff00)>>8;
  dst = oneMove & 0xff;
  return  pushMove (src, dst);
}}
/**
 * Moves the value on board and the unit in st, then records both old square values with the hash
 * of st.U after the move, which isThreefold compares. A capture returns st._getUnit of the
 * victim's slot, which seekMinMax adds to the fight value; otherwise it returns 0.
 */
int pushMove(int srcpos,int destpos )
{
  int nFV=0;
  int srcvalue = board[srcpos];

 int destvalue = board[destpos];
   board[srcpos]=0;
   board[destpos]=srcvalue;
   if (destvalue > 0){
	 nFV=st._getUnit(destvalue&0xff);
   }
   boolean bM=st.updateMove(srcvalue&0xff,destpos,true);
   history.push(srcpos ,srcvalue,destpos,destvalue
	  ,
	  Arrays.hashCode(st.U)

	  );
   if(bM){history.setMarked();}
   return nFV;

}

/**
 * Undoes the top entry: restores both squares, revives a captured slot and moves the unit back.
 * Returns false on empty history.
 */
boolean popMove ()
{
 if(!history.isEmpty()){
 _action ac=history.pop();

 if(ac.sp!=ac.dp){
 board[ac.sp]=ac.sv;
   board[ac.dp]=ac.dv;

   if (ac.dv > 0){
	st.revive(ac.dv&0xff);
   }

   st.updateMove(ac.sv&0xff,ac.sp,false);
 }
 return true;
 }
 return false;
}

/**
 * Resets st, rebuilds board, recomputes scores, and clears root candidates and the killer moves of
 * all ten depths.
 */
void initAI(){
  st.laydownAll();
  getState ();
  st.recalcScore();
  mvTable.removeAllElements();
  mvTable.instanciate();
  for(int i=0;i<10;i++){
	_killermove[i][1]=-1;
	_killermove[i][0]=-1;
  }
}
   void insert(int nodeValue,int oneMove){
   Ai_hash hs=mvTable.push();
   hs.hash=oneMove;
   hs.value=(nodeValue);
   }
   int nExpectedScore;
   /**
    * Takes the first popped entry, then, while App.getRnd(100) is below err (halved after each
    * swap), takes the next one instead. It stops early when an entry is more than 256 below the
    * first; with ER=40 the threshold goes 40, 20, 10. The table is emptied afterwards, and an
    * empty table yields 0.
    */
   int selectOneMove (){
   int err=AI_PARAM_ER;
   int i=0;
   Ai_hash hs=mvTable.pop();
   if(hs!=null){
	int nBestValue=hs.value;
	nExpectedScore=nBestValue;
	int hash=hs.hash;
	while(mvTable.nSize>0

	&&App.getRnd(100)<err ){
	 err/=2;
	 hs=mvTable.pop();
	 if( (nBestValue-hs.value)>256   ){
		break;
	 }
	 hash=hs.hash;
	 nExpectedScore=hs.value;
	 i++;
	 }

	mvTable.nSize=0;
	return hash ;
	}
return 0;
}

/**
 * Searches with default parameters, AVG_DEPTH 0 and MAX_DEPTH -1; a score at or below -AI_MAX
 * counts as mated.
 */
boolean isCheckMated(boolean bSide){
	set_ai_param(null);
	return findBestMove(bSide,0,-1)<=-AI_MAX;
}


 /**
  * Every parameter goes back to its default before the player's values are copied; mt is divided
  * by 50.
  */
 void set_ai_param(s_player player){
		  AI_PARAM_AT=100;
		  AI_PARAM_DF=100;
		  AI_PARAM_MT=100;
		  AI_PARAM_ER=0;
		  AI_PARAM_LEVEL=1;
  		  if( player != null){
			AI_PARAM_LEVEL=player.ai;
			AI_PARAM_AT=player.at;
			AI_PARAM_DF=player.df;
			AI_PARAM_MT=player.mt/50;
			AI_PARAM_ER=player.er;
 		 }

	  }

  boolean
  isStalemated(){
   return history.isThreefold();
  }

  boolean isStalematingMove(int oneMove){
	 pushMove(oneMove);
	 boolean bStaleMated=history.isThreefold();
	 popMove();
	 return bStaleMated;
  }

  int getLastHash(int k){
  _action ac=history.peek(k);
  return ac!=null?ac.h:0;
  }

  /**
   * Counts entries from the top until the first capture (nonzero dv); null moves count as idle.
   */
  int calcIdlePly(){
  int i=0;
  for(_action ac;i<history.nSize;i++){
  ac=history.peek(i);
  if(ac==null||ac.dv != 0)
    {break;}
  }
  return i;
  }

 int getLastMove(int k){
 _action ac=history.peek(k);
 return ac==null?NULL_MOVE:( ac.sp<<8)|ac.dp;
}

 boolean isKingMove(int k){
 _action ac=history.peek(k);
 if(ac!=null){
 int nIndex=ac.sv&0xff;
 if(nIndex==15||nIndex==31){
	return true;
 }
 }
 return false;
 }

  /**
   * Saves the first 160 squares (columns 0–9) of both tables, plus bitLockOn, for this depth, so
   * seekMinMax can undo each child's incremental updates.
   */
  void
	_storeMLnZP(){
		  System.arraycopy(moveLine, 0, _ML[nDepth], 0, 160);
		  System.arraycopy(groundZero, 0, _ZP[nDepth], 0, 160);
		  System.arraycopy(bitLockOn, 0, _LO[nDepth], 0, 32);
  }

/**
 * Per-depth move lists for up to ten plies; even and odd depths hold the two sides' lists, and
 * _orgmove keeps a copy for _restoreMove.
 */
int[][] _move=new int[10][256];
int[][] _orgmove=new int[10][256];
int[][] _gz=new int[10][32];
int[] _count=new int[10];
int[] _orgcount=new int[10];
int[][] _ML=new int[10][256];
int[][] _ZP=new int[10][256];
int[][] _LO=new int[10][32];
/**
 * The two latest best moves per depth, the newest in slot 0.
 */
int[][] _killermove=new int[10][2];
int[] _TmpCacheMove=new int[256];
int[] _TmpCacheValue=new int[256];
int[] _CacheMove=new int[256];
int[] _CacheValue=new int[256];
int _iTmpCache=0,_iCache=0;
/**
 * Extra units for the next incremental update and one extra source square to drop; seekMinMax
 * resets both after use.
 */
int _AdditionalBitKey=0;
int _AdditionalRemovePosition=-1;


  void
	_storeMove(){
	 System.arraycopy(_move[nDepth], 0, _orgmove[nDepth], 0, _count[nDepth]);
	 _orgcount[nDepth]=_count[nDepth];

  }

  void
	_restoreMLnZP(){
		  System.arraycopy(_ML[nDepth], 0, moveLine, 0, 160);
		  System.arraycopy(_ZP[nDepth], 0, groundZero, 0, 160);
		  System.arraycopy(_LO[nDepth], 0, bitLockOn, 0, 32);
  }
  void
  _restoreMove(){
	 _count[nDepth]=_orgcount[nDepth];
	 System.arraycopy(_orgmove[nDepth], 0, _move[nDepth], 0, _count[nDepth]);
	}


  /**
   * Full rebuild: clears the tables and counts, then generates bFirstSide at depth 0 and the other
   * side at depth 1. When MAX_ROW is 8, bFirstSide's king (bit 15 or 31 of 0x80008000) is
   * regenerated once more at depth 0, after both sides' lines exist.
   */
  void recalcMove (boolean bFirstSide){
	 for (int i = 0; i < moveLine.length; i++) {
	   moveLine[i] = groundZero[i] =0;
	 }

	 for(int i=0;i<10;i++){
	 _count[i] = 0;
	 }

	 _diffCalcMove (bFirstSide,0,-1         ,-1) ;;
	 _diffCalcMove (!bFirstSide,1,-1        ,-1);

	 if (MAX_ROW ==8){
		 _diffCalcMove (bFirstSide, 0, 0x80008000          ,-1);
 }
 }

   /**
    * Finds an entry whose high 16 bits equal oneMove and returns its low 16 bits, or 0.
    */
   int _findkiller(int oneMove,int[] killers,int nSize){
  int i=oneMove<<16;
  for(int i2=0;i2<nSize;i2++){
   if( (killers[i2]&0xffff_0000)==i ){
	  return killers[i2]&0xffff;

	 }

  }
  return 0;
 }


  /**
   * Updates the depth-nDepth list for bSide's units in bitKey, where -1 means a full build.
   * findMoveList appends new moves at nCount, and stale ones are zeroed: those from
   * _AdditionalRemovePosition, from lastmove's source, and from each affected unit's current
   * square. qktrim closes the gaps, and the count becomes the old count minus removals plus
   * additions.
   */
  void
	_diffCalcMove(boolean  bSide,int nDepth,int bitKey,int lastmove){
		int ekey;
		boolean bInit=bitKey==-1;
		int i=0;
		if(bSide ){
		ekey=(bitKey)&(~0xffff);
		i=16;
		}else{
		ekey=(bitKey)&0xffff;
		}
		if(ekey!=0)
		{

		int nRealNode=_count[nDepth];
		nCount=nRealNode;
		tmpmove=_move[nDepth];
		int srcpos;
		if(_AdditionalRemovePosition>=0){
		 nRealNode-=__removeSrcPos(tmpmove,_AdditionalRemovePosition<<8,_count[nDepth]);
		}

		if(lastmove>=0){
		 nRealNode-=__removeSrcPos(tmpmove,0xff00&lastmove,_count[nDepth]);
		}
		 for(int j=0;j<16;i++,j++){
			if((1<<i &ekey)!=0){
			  if(!bInit ){
				srcpos=st.U[i]&0xff;
				nRealNode-=__removeSrcPos(tmpmove,srcpos<<8,_count[nDepth]);
			  }

			  nRealNode+=findMoveList (i,false);
			}
		}

		 qktrim(tmpmove, nCount);
		 _count[nDepth]=nRealNode;
 }
	}

  /**
   * Clears bitKey's units from both tables over the playable squares before those units are
   * regenerated.
   */
  void _removeMLnZP(int bitKey){

	 int i=~bitKey;
	 for (int c = 0; c < (MAX_COL << 4); c += 16) {
	   for (int r = 0; r < MAX_ROW; r++) {
		 moveLine[c + r] &= i;
		 groundZero[c + r]&=i;
	   }
	 }
  }

/**
 * pos must be a source square already shifted left by 8; zeroed slots are skipped. Returns how
 * many entries were cleared.
 */
int __removeSrcPos(int[] space, int pos, int n){
int c;
int r = 0;
for (int i = 0; i < n; i++) {
c = space[i];
  if (c > 0) {
   if ( (0xff00 & c) == pos) {
	space[i] = 0;
	r++;
  }
 }
}
return r;
}

  /**
   * Largest exchange loss that isDefendProfitable predicts for any live unit of bSide.
   */
  int getMaxDamage (boolean bSide){
 int pos,nIndex;
 int MAX=0;

 int dmg;
 nIndex=bSide?16:0;
for(int n=0;n<=15;n++,nIndex++){
  if(st.U[nIndex]<State.UT_DEAD){
  pos=st.U[nIndex]&0xff;
  dmg=isDefendProfitable(bSide,nIndex,pos);
  if (dmg>MAX)
	{
	 MAX=dmg;
  }
 }
 }
 return MAX;
}


  int _getMaxHit(boolean bSide){
 int pos,nIndex;
 int MAX=0;

 int dmg;
 nIndex=bSide?16:0;
for(int n=0;n<=15;n++,nIndex++){
  if(st.U[nIndex]<State.UT_DEAD){
  pos=st.U[nIndex]&0xff;

  dmg=isDefendProfitable(bSide,nIndex,pos);

  if (dmg>MAX)
	{

	 MAX=dmg;

  }
 }

}

 return MAX;
}



  /**
   * Best capture gain over bSide's units that have targets. Gains on different best targets add
   * up: 300 on one target, then 200 on another, gives 500, but 200 on the same target leaves 300.
   * bitTotalMajor collects the targets already used.
   */
  int getMaxHit(boolean bSide){
 int nIndex;
 int MAX=0;
 bitTotalMajor=0;
 int dmg;
 nIndex=bSide?16:0;
for(int n=0;n<=15;n++,nIndex++){
  if(st.U[nIndex]<State.UT_DEAD && bitLockOn[nIndex]!=0){
   dmg=isAttackProfitable(bSide,nIndex,st.U);

  if(dmg>0 && MAX>0
  &&(bitMajor&bitTotalMajor)==0
	){ MAX+=dmg;}
  if (dmg>MAX)
	{

	 MAX=dmg;

  }

  bitTotalMajor|=bitMajor;
 }
	}

 return MAX;
}

  /**
   * Recursive exchange search on the scratch copy U. A dead unit has UT_DEAD set. Capturing
   * the king (slot 15 of a side) returns AI_MAX. Returns early once the gain reaches casualty.
   * Board and U are always restored before returning.
   */
  int doDogFight(boolean bSide,int[] U,int nRound,int attacker,int defender,int casualty){

	 int i,j,k;
	 int src,dst;
	 int nml;
	 int EMASK;
	 int nType;
	 int bd,nextml,nValue;
	 int MAX=0;
	 int u;
	 int eu;
	 if(bSide){i=16;
	 EMASK=0xffff;
	 j=0;
	 }else {i=0;
	 EMASK=0xffff0000;
	 j=16;
	 }

	 for(int n=0;n<=15;n++,i++){
	u=U[i];
	  if(u<State.UT_DEAD && (1<<i&attacker)!=0){
	  src=u&0xff;
 nType=u&0x700;
	  bd=board[src];
	  nml=moveLine[src];
	   k=j;
	   for(int e=0;e<=15;e++,k++){

		 eu=U[k];

		 if(eu< State.UT_DEAD){
		  dst=eu&0xff;
 // In round 0 only units already covering the target, or listed in defender, may capture; later
 // rounds test verifyMove on the changed board.
 if((nRound!=0 || (((groundZero[dst])|defender)&(1<<i))!=0)
 &&(nRound==0 ||  verifyMove(nType,src,dst)   )
 ){

		  // the last slot of each side is the king
		  if(e==15){
			return AI_MAX;
		   }
		  // The victim is marked dead and the capturer moved, then the other side's best reply is
		  // subtracted, with the cut-off lowered by the gain so far.
		  U[k]=(eu&0xffffff)|State.UT_DEAD;
		   U[i]=(u&(~0xff))|dst;
		   board[src]=0;
		   int c=board[dst];
		   board[dst]=bd;
		  nValue=st.RTValue[k] ;
  		  nextml=groundZero[dst] |nml;
		  // Recurses only when the covering mask includes a unit of the replying side.
		  if((nextml&(EMASK ))!=0){
			nValue-=doDogFight(!bSide,U ,nRound+1,nextml,nml,nValue-casualty);
		   }

		   board[src]=bd;
		  board[dst]=c;
		  U[k]=eu;
		  U[i]=u;
		  if(nValue>MAX){
			MAX=nValue;
			if(MAX>=casualty){
			  return MAX;
			}
		  }

		}
	   }
	   }
	  }
	 }

  return MAX;
 }


 /**
  * Gain for the other side from an exchange on pos: its coverers, minus any hidden by errorMask,
  * capture first with free choice, and bDefendSide's coverers recapture, up to 8 captures.
  */
 int isDefendProfitable
  (boolean bDefendSide,int iUnit,int pos){

 int backup,enemy,gz;
 gz=groundZero[pos];
  if(bDefendSide){
  backup=gz&(~0xffff);
  enemy=gz&0xffff;
  }else{
  backup=gz&0xffff;
  enemy=gz&(~0xffff);
  }
  enemy &=errorMask;
  return doFight(!bDefendSide, enemy, backup, pos, st.U, -1, 8);
 }


  /**
   * Best gain for iUnit capturing one of its targets, scanned from the enemy king's slot downward.
   * Captures that expose the attacker's own king by isPinMove are skipped, and captures that pin
   * the enemy score the full RT value. The rest go through doFight with iUnit forced as first
   * capturer, and bitMajor keeps the best target's bit.
   */
  int isAttackProfitable(boolean bAttackSide,int iUnit,int[] U){
 int nIndex,posKing,posEnemyKing;
 int backup,enemy,gz;
 int bounty=0;
 int dmg;
 int bit=bitLockOn[iUnit];
 int src=st.U[iUnit]&0xff;
 int bitHit;
 bitMajor=0;
 if(bAttackSide ){
 nIndex=15;
 posEnemyKing=st.U[15]&0xff;
 posKing=st.U[31]&0xff;
 }else{
 nIndex=31;
 posEnemyKing=st.U[31]&0xff;
 posKing=st.U[15]&0xff;
 }
 for(int i=15;i>=0;i--,nIndex--){
	bitHit=1<<nIndex;
   if(st.U[nIndex]<State.UT_DEAD){
		 if( (bit&bitHit)!=0 ){
		  int dst=st.U[nIndex]&0xff;
		  // A capturing king moves, so its own safety is judged at dst.
		  if(iUnit==15||iUnit==31){posKing=dst;}

		  if( isPinMove(!bAttackSide,iUnit,src,dst,posKing)
		  ){continue;}
			if(isPinMove(bAttackSide,iUnit,src,dst,posEnemyKing)
			){
		   dmg=st.RTValue[nIndex];
		   }else{
		  gz=groundZero[dst];
  		  if(!bAttackSide ){
		   backup=gz&(~0xffff);
		   enemy =gz&0xffff;
		   }else{
		   backup=gz&0xffff;
		   enemy =gz&(~0xffff);
		   }
		   enemy &=errorMask;
		 dmg=doFight(bAttackSide, enemy, backup, dst, st.U, iUnit, 8);
		}
		if(dmg> bounty){
		  bounty=dmg    ;
		  bitMajor=bitHit;
		}
	 }
  }
}


  return bounty;
}


/**
 * Exchange on dst: bEnemySide captures with iUnit, or with the first unpinned unit in enemy when
 * iUnit is negative. It gains the victim's value minus the opponent's best recapture, floored at 0
 * because a side may stop capturing. Taking 300 when the reply nets 100 gives 200; a reply netting
 * 500 gives 0. nLimit caps the number of captures, and board and U are restored.
 */
int doFight (boolean bEnemySide,int enemy,int backup,int dst,int[] U,int iUnit,int nLimit){
  int i;


  if(enemy==0
	){return 0;}

  nLimit -=1;
  if(nLimit< 0 ){return 0;}
  int nLastIndex=board[dst]&0xff;
  int dmg=st.RTValue[nLastIndex];
	if(iUnit<0){
	   i=_isValidGZ(bEnemySide,enemy,dst);
	   if(i==-1){
  	  return 0;
	 }
	}else{
	 i=iUnit;
  }

	int src=st.U[i]&0xff;

  int eu=U[nLastIndex];
  int u=U[i];
   U[nLastIndex]=(eu&0xffffff)|State.UT_DEAD;
   U[i]=(u&(~0xff))|dst;

   int bd=board[src];


   board[src]=0;
   int c=board[dst];
   board[dst]=bd;

   // Units from getBitCombo(i^16) whose lines pass the vacated square, and that can now reach dst,
   // join the recapturers.
   int bitAddtinalBackup =st.getBitCombo(i^16 )&moveLine[src];

   if(bitAddtinalBackup!=0 ){
   backup|=verifyMoveBit(!bEnemySide,bitAddtinalBackup,dst,U);
   }
   if(backup!=0){
	 int bitAddtionalEnemy=st.getBitCombo(i)&moveLine[ src ]  &~enemy;
	 dmg-=doFight(!bEnemySide,backup,(bitAddtionalEnemy!=0 ?
	   ( enemy|verifyMoveBit(bEnemySide,bitAddtionalEnemy,dst,U))
	   :enemy ),dst,U,-1,nLimit);
   }

   board[src]=bd;
   board[dst]=c;
   U[nLastIndex]=eu;
   U[i]=u;
   if(dmg<0){
	 dmg=0;
   }
  return  dmg;
}

/**
 * Returns, as absolute slot bits, the live units of bSide in bitKey that can move to dst; bitKey
 * may use either half.
 */
int verifyMoveBit(boolean bSide,int bitKey,int dst,int[]U){
 int c;
 int i=bSide?16:0;
 if(bSide){bitKey=bitKey>>>16;}
 bitKey=bitKey&0xffff;
 int b=0;
 for( int n=0;n<16  && bitKey!=0;){
  c=U[i];
  if(c<State.UT_DEAD){
   if((bitKey&1)!=0){
		if(
			verifyMove
		(c&0xff00,c&0xff,dst)

		){
		b|=1<<i;
	  }
	}
  }
  bitKey>>>=1;
  n++;i++;
 }
 return b;
}

boolean verifyMoveBitFast(boolean bSide,int bitKey,int dst,int[]U){
 int c;
 int i=bSide?16:0;
 if(bSide){bitKey=bitKey>>>16;}
 bitKey=bitKey&0xffff;
 for( int n=0;n<16  && bitKey!=0;){
  c=U[i];
  if(c<State.UT_DEAD){
   if((bitKey&1)!=0){
		if(
		verifyMove(c&0xff00,c&0xff,dst)
		){
		return true;
	  }
	}
  }
  bitKey>>>=1;
  n++;i++;
 }
 return false;
}
/**
 * Plays src to dst, also clearing enfasantPos when it is nonzero, and marks captured units dead in
 * st.U so they are skipped. Then reports whether no unit of the other side in bitKey can reach
 * gzPos. Everything is undone before returning.
 */
boolean
canMakeSafePoint(boolean bSide,int src,int dst,int bitKey,int gzPos,int[] U,int enfasantPos){
  int oldBoard=board[dst];
  int oldEnfasantBoard=0;
  board[dst]=board[src];
  board[src]=0;
  if(enfasantPos!=0){
	oldEnfasantBoard=board[enfasantPos];
	st.U[oldEnfasantBoard&0xff] |=State.UT_DEAD;
	 board[enfasantPos]=0;
  }
  if(oldBoard!=0){
	st.U[oldBoard&0xff] |=State.UT_DEAD;
  }

  boolean bSafe=false;
  if(!verifyMoveBitFast(!bSide,bitKey,gzPos,U)){
   bSafe=true ;
  }
  if(oldBoard!=0){
  st.U[oldBoard&0xff] &= ~State.UT_DEAD    ;
  }
  if(enfasantPos!=0){
	board[enfasantPos]=oldEnfasantBoard;
	st.U[oldEnfasantBoard&0xff] &= ~State.UT_DEAD;
  }
   board[src]=board[dst];
   board[dst]=oldBoard;
return bSafe;
}

/**
 * Picks the first live unit of bSide in enemy whose capture on dst keeps its own king safe by
 * isPinMove; a capturing king is judged at dst. On 9-column boards a type-0x300 unit qualifies
 * only if dst holds no type 0x300 and verifyMove(0x300,src,dst) holds. Returns -1 if none
 * qualifies.
 */
int _isValidGZ(boolean bSide,int enemy,int dst){
	 int i;
	 int src;
   i=bSide?16:0;
   int posKing=st.U[i+15]&0xff;
   if(bSide){enemy=enemy>>>16;}
   enemy=enemy&0xffff;
   for(int n=0;n<16  && enemy!=0;n++,i++,enemy>>>=1){
   int c=st.U[i];
   if (c<State.UT_DEAD &&  ((enemy&1)!=0)){
	  src=c&0xff;
	  if(MAX_COL !=9
	  ||(c&0x700)!=0x300 || ((board[dst]&0x700)!=0x300 && verifyMove(0x300,src,dst))
	  ){
	  if(n==15){
	   posKing=dst;
	  }
      if(!isPinMove(!bSide,i,src,dst,posKing)
	  ){return i;}
	  }
   }
   }
  return -1;
 }

/**
 * Packs nonzero entries to the front by moving the last nonzero entry into the first hole, so
 * order is not kept: [5,0,7,0,9] becomes [5,9,7,0,0].
 */
void qktrim(int[] _array, int n){
int t;
int ilo=0,
  ihi=n-1;

search:for(;;){

  while(ilo < ihi && (_array[ilo] !=0  )){ ilo++;}
  while (ihi > ilo) {
   t=_array[ihi];
   if(t!=0){
	break ;
  }
  ihi--;
  }
  if (ilo >= ihi) {
   break search;
  }
  _array[ilo]=_array[ihi];
  _array[ihi]=0;

}

 }

/**
 * Three-way quicksort in descending order: entries above the pivot gather before ieq, equal ones
 * up to ulo, and lower ones after uhi.
 */
void qksort(int[] _array, int ilo, int ihi)
{
  if (ilo < ihi) {
	 int pivot, ulo, ieq, uhi, tempEntry;
	 pivot = _array[ ( ihi + ilo ) >> 1];
	 ulo = ilo;
	 ieq = ilo;
	 uhi = ihi;
	 while (ulo <= uhi)
	 {
		if (_array[uhi] < pivot) {
		  uhi--;
		  continue;
		}
		tempEntry = _array[ulo];
		_array[ulo] = _array[uhi];
		_array[uhi] = tempEntry;
		if (_array[ulo] > pivot) {
		  tempEntry 	= _array[ieq];
		  _array[ieq] = _array[ulo];
		  _array[ulo] = tempEntry;
		  ieq++;
		}
		ulo++;
	 }
	 qksort(_array, ilo, ieq - 1);
	 qksort(_array,	uhi + 1, ihi);
  }
}



  /**
   * Binary search that needs book sorted descending by its low 16 bits.
   */
  boolean
	isExist(int[] book,int n,int oneMove){
	int low=0;
	int high=n-1;
	while(high>=low){
	int mid = (low + high) >> 1;
	int key=book[mid]&0xffff;
	if(key==oneMove){
	 return true;
	}
	if(key<oneMove){
	 high=(mid - 1);
	}else{
	 low=(mid + 1);
	}
	}
	return false;
   }


	void _debug_reportmove(int[] m,int n2,boolean bByValue){
	 	 _debug_reportmove(m,0,n2,bByValue);
	}
	/**
	 * Prints each square as column:row from hex nibbles; with bByValue it prefixes the fields in
	 * bits 20 and up and in bits 16–19.
	 */
	void _debug_reportmove(int[] m,int n1,int n2,boolean bByValue){
	 String str;
	 for(int i=n1;i<n2;i++){
	 int oneMove=m[i];
	  str=(bByValue?("[V="+(oneMove>>>20)+":"+((oneMove>>16)&0xf)+"]"):("["+i+"]"))+((oneMove>>12)&0xf)+":"+((oneMove>>8)&0xf)+"."+((oneMove>>4)&0xf)+":"+(oneMove&0xf);
	  if(i==n2-1){
	  	  System.out.println (str);

	  }else{
	  System.out.print (str+",");
	}}
	}

	/**
	 * Prints the last nDepth history moves, oldest first.
	 */
	void _debug_stack(int nDepth){
   String str;
   _action step;
   for(int i=nDepth-1;i>=0;i--){
	  step=history.peek(i);
	  str=((step.sp>>4)&0xf)+":"+(step.sp&0xf)+"."+((step.dp>>4)&0xf)+":"+(step.dp&0xf);
	  if(i==0){

			System.out.println (str );

	  }else{
	  System.out.print (str+",");
	}
	}
   }


	  /**
	   * When slot 0 has no type bits, prints the tag and stops with an ArithmeticException from
	   * dividing by zero.
	   */
	  void _debug_zero(String str){
		if(  ((st.U [0 ]&0xff00)==0)       ){

		   System.out.println (          "_debug_zero"+str         ) ;

		   int i=1/0;
		}
	  }

  /**
   * Returns the root score and leaves the candidates in mvTable for selectOneMove. nDepth starts
   * at -1 so the root runs at depth 0, and recalcMove must follow initAI because initAI rebuilds
   * board.
   */
  synchronized int
  findBestMove(boolean bSide,int AvgDepth, int MaxDepth){
   MAX_DEPTH=MaxDepth;
   AVG_DEPTH=AvgDepth;
{
   nDepth=-1;
   nCurrentMove=history.nSize;
   initAI();
   recalcMove (bSide);


   typePromote=512;
   if((bSide)){typePromote|=0x800;}
   int alpha=-AI_MAX   ;
   int beta=AI_MAX   ;
   errorMask=-1;
   // occasionally hide some enemy units from the fight evaluation
   if(AI_PARAM_LEVEL<25 && ui!=null
	 &&App.getRnd(AI_PARAM_LEVEL+15)<=10 && App.getRnd(100)<AI_PARAM_ER){
	 errorMask=MAX_COL ==8?0xb0ffb0ff:0xe07fe07f;
   }
   bOpenningMode=isOpenning();
   bEndGame=isEndGame(bSide);
   bAISide=bSide;
   bTouchDown=false;


   alpha=Math.max(-AI_MAX, alpha );
   beta=Math.min(AI_MAX, beta );
   return seekMinMax(bSide,alpha,beta,NULL_MOVE,0,0, false);
	  }
  }


/**
 * -1 keeps every unit; a narrower mask drops slots from fight evaluation, and a root result found
 * under it is not cached.
 */
int errorMask;


 /**
  * nProgress is the current root move index plus one; nProgressMax is set only when ui is present.
  */
 public int nProgress,nProgressMax;


/**
 * Negamax alpha-beta search; each level negates the child's score and swaps the window. A mate
 * found n plies down scores AI_MAX-n, so quicker mates rank above slower ones.
 */
int seekMinMax(boolean bSide,int alpha,int beta,int lastmove,int nExtend,int nFightValue,boolean bFineSeek){

// Starts 100 below -AI_MAX, so any searched move, even a mated one, replaces it.
int value=-1048676;
int movevalue;

int highindex;


boolean bKingLock=false;
int killerMove=0;
int n3DepthCheckMateNode=0;
int oneMove;
int nCutOff=0;

bTouchDown=false;
if(nDepth>AVG_DEPTH && bSide !=bAISide){
nCutOff=200;}


	nDepth++;

 if(nDepth>0){
  Ai_hash pTP;
  // Transposition hit on the latest position's hash, used only for entries stored at depth 0 or
  // less. The value belongs to the side moving at ply nPly, so it is negated when the parity
  // differs.
  if((pTP= tpTable.seekHash( history.peek().h,nDepth,AVG_DEPTH-nDepth))!=null && pTP.nDepth<=0){
	nDepth--;
	bTouchDown=true;
	int nMyValue=((pTP.nPly ^ history.nSize)&1)==0?pTP.value:-pTP.value;
	int nABS=nMyValue;
	if(nABS<0){nABS=-nABS;}
	if(nABS> 1048556){
  	// Mate scores near AI_MAX are shifted by the current depth so the distance to mate stays
  	// right. For example, with nABS=1048570 at nDepth 2, it returns 1048567.
  	nABS=AI_MAX-(AI_MAX-nABS) - nDepth - 1;

  	if(nMyValue>0){
	  return nABS;
 	}else{
  	return -nABS;
 	}
 	}
  	return nMyValue;
  }
 }

 if(nDepth>0 )
 {
  // Depth nDepth-1 holds the list of the side that moves at nDepth+1, so it seeds that level
  // before the incremental update.
  System.arraycopy(_move[nDepth-1], 0, _move[nDepth+1], 0, _count[nDepth-1]);
  _count[nDepth+1]=_count[nDepth-1];
  if(ui!=null && nDepth==1)
  {
   _iTmpCache=0;

  }
 }
 // Saved so every return path can restore this level's list with _restoreMove.
 _storeMove();


 iLastMoveEffected=-1;

 if(lastmove!=NULL_MOVE){
  // Only units whose lines touch the last move's squares, plus _AdditionalBitKey, are cleared and
  // regenerated, for both sides.
  int bitKey=moveLine[lastmove>>8&0xff]|moveLine[lastmove&0xff]|_AdditionalBitKey;

  _AdditionalBitKey=0;

  _removeMLnZP(bitKey);
  _diffCalcMove (!bSide,nDepth+1,bitKey,lastmove);
  _diffCalcMove (bSide,nDepth,bitKey,lastmove);

  _AdditionalRemovePosition=-1;

  // If the side that just moved left its king covered, the side to move scores a win.
  if (!isKingSafe(!bSide)){
   _restoreMove();
   nDepth--;
   bTouchDown=true;
   return AI_MAX-nDepth;
  }



  // Past the horizon, a threatened unit worth 256 or more while the fight value is down by at
  // least 256 extends the search by one ply.
  if (findPeril(bSide,256)
  && nDepth>AVG_DEPTH+nExtend
  && nFightValue<=-256 )
  {
	nCutOff=200;
	nExtend++;
  }

  // A pinnable, attacked opponent unit also extends by one when AVG_DEPTH is at least 2.
  if( AVG_DEPTH>=2 &&
  nDepth>AVG_DEPTH+nExtend && findPerilPin(!bSide,0)

  )
  {
   nExtend++;nCutOff=100;
  }
 }

 highindex=_count[nDepth];
 seek:{
  // With the king unattacked, moves inside the depth limits are ordered by heuristic. Past the
  // limits, or when none are kept beyond AVG_DEPTH, the node scores statically as score plus best
  // capture plus mobility.
  if(isKingSafe(bSide )){

   if(  nDepth<=MAX_DEPTH && nDepth- nExtend<=AVG_DEPTH
   )
	 {
	  highindex=heuristic(bSide,_move[nDepth],highindex,nCutOff);
	  if(highindex!=0
	  || nDepth<=AVG_DEPTH){
	   highindex&=0xffff;
	   // On the 8-column board, having no move while the king is unattacked scores 0, and the root
	   // records a null move.
	   if(MAX_COL ==8 &&highindex==0 ){
	  if( nDepth==0){insert(0,NULL_MOVE);}
	  _restoreMove();
	  bTouchDown=true;
	  nDepth--;
	  return 0;
	  }
	   break seek;
	  }
	 }
	  if(MAX_DEPTH==-1 && heuristic(bSide,_move[0],highindex,0)==0) insert(0,NULL_MOVE);
	  _restoreMove();
	  nDepth--;
	  bTouchDown=true;

	  return  st.getScore(bSide)+this.getMaxHit(bSide)+this.getMobileScore(bSide)
	  ;
  }
	// Under attack, only saveKing's escapes are searched, all with the full window; none means
	// mate, scored so that nearer mates weigh more.
	highindex=saveKing(bSide,_move[nDepth] ,highindex,true);
	bKingLock=true;
	bFineSeek=true;
	if( highindex==0){
	 if(nDepth==1 && AVG_DEPTH>0){
	  nCheckRate=100;
	 }
	 _restoreMove();
	 nDepth--;
	 bTouchDown=true;
	 return -AI_MAX+nDepth;
	}
	 // Checks extend by 2 past AVG_DEPTH; otherwise the extension resets to 1.
	 if( nDepth>=AVG_DEPTH){
	  nExtend+= 2;
	  }else{nExtend=1;
  }


	if( nDepth>MAX_DEPTH){
	 _restoreMove();
	 nDepth--;
	 bTouchDown=true;
	 return  st.getScore(bSide)+this.getMaxHit(bSide)+this.getMobileScore(bSide)
	 ;
	}
 }



 _storeMLnZP();

 highindex&=0xffff;
 if(nDepth==0 && ui!=null){
 nProgress=0;
 nProgressMax=highindex;
 }

 for(int j2=0;j2<=highindex;j2++){

  if(nDepth==0)	{
	nProgress=j2+1;
	}
  // the extra slot after the list stands for passing the turn
  if(j2==highindex){
   // Passing is allowed only on 9-column boards when the king is not under attack.
   if(MAX_COL!=9 || bKingLock){
	continue;
   }
   oneMove=NULL_MOVE;
  }else{
   oneMove=_move[nDepth][j2]&0xffff;
  }

  if(nDepth==0)	 {nCheckMateNode=0;}
  // The captured value accumulates into the fight value that is passed negated to the child.
  int nNewFightValue=nFightValue+ this.pushMove (oneMove);



	 // A threefold repetition scores 100 beyond AI_MAX. On 8 columns it is negative when
	 // (nNormalWhiteScore > nNormalBlackScore) equals bSide. Elsewhere the comparison needs a lead
	 // above 1, and the sign is negative when it differs from bSide.
	 if(history.isThreefold()    ){
			 if(MAX_COL==8){
			  movevalue=1048676;
			  if((st.nNormalWhiteScore>st.nNormalBlackScore)==bSide){
			   movevalue=-movevalue;
			  }
			 }else{
			  movevalue=1048676;
			  if((st.nNormalWhiteScore>st.nNormalBlackScore+1)!=bSide){
			   movevalue=-movevalue;
			  }
			 }
			}
	 else if( bFineSeek ){
	 movevalue=-seekMinMax(!bSide,-beta,-alpha,oneMove,nExtend ,-nNewFightValue,true);

	}
	else  {

	 // Null-window probe first. bTouchDown is true when the child returned from a leaf, a cache
	 // hit or a terminal, whose score does not depend on the window.
	 movevalue=-seekMinMax(!bSide,-alpha-1,-alpha,oneMove,nExtend ,-nNewFightValue,false);

	 if(!bTouchDown && movevalue>alpha && movevalue<beta ){
	  // The child's table updates are undone and the move is replayed, so the full-window
	  // re-search starts from the same state.
	  _restoreMLnZP();

	 popMove();
	 this.pushMove(oneMove);
	 if(ui!=null && nDepth==0){
	  nCheckMateNode=0;
	 }
	 movevalue=-seekMinMax(!bSide,-beta,-movevalue,oneMove,nExtend ,-nNewFightValue,nDepth>=AVG_DEPTH);
	}
	}
	_restoreMLnZP();

  popMove();
  // Counts replies here that lead to this side being mated, for nCheckRate.
  if(nDepth==1 && movevalue<-1048566  ){
   nCheckMateNode++;
  }
if(nDepth==3 && movevalue<-1048566  ){
   n3DepthCheckMateNode++;
  }

	if(movevalue>value){
	 killerMove=oneMove;
	 value=movevalue;
	  if(nDepth==0
	  && (oneMove!=NULL_MOVE
	  || st.getScore(bSide)<value)
	  ){
	   // A root candidate stores nCheckRate in bits 16 and up; a null move is kept only if it
	   // beats the static score.
	   insert(movevalue,(nCheckRate<<16)|oneMove);
	  }
	}
	if(movevalue>alpha){
	 alpha=movevalue;
	}
	if(alpha>=beta  ){
	 break;
	}
 }

 _restoreMove();

 if(nDepth==1 ){
  // Percentage of this node's slots that lead to mate: 3 out of 11 gives 27.
  nCheckRate=(nCheckMateNode*100)/(highindex+1);

 }
 if(nDepth==3 &&
  alpha>-1048566
  && n3DepthCheckMateNode>highindex/2   ){
  int p=alpha-10 ;
 }



if(ui!=null)  	{
 // The root score is cached only when ui is present and no units were hidden by errorMask.
 if(nDepth==0 && errorMask==-1 ){
  Ai_hash tp=new Ai_hash();
  tp.hash=st.getHash();
  tp.nDepth=(byte) nDepth ;
  tp.nPly= (short)history.nSize ;
  tp.nSeekedDepth=(byte) (AVG_DEPTH-nDepth);
  tp.value=  value;
  tpTable.updateHash(tp);
 }

	 // The node's best move becomes killer 0 and pushes the old one to slot 1, unless it is
	 // already one of them.
	 if (killerMove!=0 && killerMove!=NULL_MOVE &&_killermove[nDepth][0]!=killerMove
	 && _killermove[nDepth][1]!=killerMove
	){
	 _killermove[nDepth][1]=_killermove[nDepth][0];
	 _killermove[nDepth][0]=killerMove;

	}
}



 // A cleared bTouchDown tells the parent that this value came from a full search and may need a
 // re-search.
 nDepth--;bTouchDown=false;

 return value;
}
}
