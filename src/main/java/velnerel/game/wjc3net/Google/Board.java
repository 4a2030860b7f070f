/*
 * Runs one chess or janggi game screen as a frame-driven state machine: each frame _dispatch picks
 * a handler by nState (prepare, play, end of game, submenu, after-talk), and each handler advances
 * an integer nScene that the next frame continues from. Buttons, board callbacks and network
 * events mostly push scene codes onto stkNetScene, which Gogogo's scene 1 pops one per frame, so
 * those requests run on the frame thread. Network messages arrive through the on* methods, which
 * share the player, clock and record fields with the frame loop; onUpdated and _dispatch both lock
 * the board. AI moves are searched on a separate thread running run() and handed back through
 * nNextScore and scene 502. Results flow through stopGame, which closes the record and, in network
 * games hosted locally, reports the winner.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.Rect;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlTab;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSNetwork;
import velnerel.lib.TextFile;

/**
 * Implements Runnable so the board itself is the AI search task that scene 500 starts on
 * workThread.
 */
public class Board extends MainBase implements Runnable {
	/**
	 * Calls the board makes on the network game session; the matching replies come back through
	 * the on* methods, for example Update from the mover is answered by AckUpdate, which reaches
	 * the mover as onAckUpdated.
	 */
	public interface NetGame {
		boolean canPlayable(m_player p);
		void RequestNewGame();
		void RestartGame(int player1id, int player2id);
		void DeclineNewGame();
		void RequestRecord();
		void SetOpening(int fOpening);
		void RequestCharge(int nBonus, int nFeeMana);
		void RequestDraw();
		void ReplyDraw(boolean bDrawAccepted);
		void Giveup(boolean bTimeout);
		void Update(int nMove, int fLastMove);
		void AckUpdate(int nMove);
		void UpdateResult(int winnerId);
		void SetVersion(int nVersion);
		void doWait(boolean bWait);
		boolean isWaiting();
		BattleNet getBN();
		MSNetwork getNL();
		void sndQuery(int idTarget, int nType, int nParam1, int nParam2);
	}
	
	/**
	 * Values of nState dispatched in _dispatch.
	 */
	final static int BOARD_PREPARE = 0;
	final static int BOARD_GOGOGO = 1;
	final static int BOARD_EOG = 2;
	final static int BOARD_SUBMENU = 3;
	final static int BOARD_AFTERTALK = 4;
	
	/**
	 * Tab indices in ctrlTab; each tab's nSelect is reused as an unread counter or a
	 * changed-record marker rather than a selection (see addTalk, addRecord and scene 41).
	 */
	final static int TAB_INFO = 0;
	final static int TAB_RECORD = 1;
	final static int TAB_TALK = 2;
	final static int TAB_PEOPLE = 3;
	
	/**
	 * Sent to the opponent through SetVersion; equal versions on both sides enable the network
	 * chess draw on insufficient material in isThereEvent.
	 */
	public final static int WJC3_CLIENT_VERSION = 2;
	
	final static String[] strAILevel = {"초보급","하수급","중수급","고수급","프로급"};
	/**
	 * Search time limits in ms; only the last entry is used here, as MAX_THINK_TIME in run().
	 */
	final static int[] TTable = { 30000, 60000, 120000, Integer.MAX_VALUE } ;
	/**
	 * AI strength indexed by App.nTrainAILevel; run() splits it as value/25 and value%25, and
	 * _init passes value/25 to loadTP. Example: level 4 gives 85, so loadTP(3).
	 */
	final static int[] RatedAI = {0, 10, 40, 65, 85};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	CCC3 App;
	PNGList png;
	TextFile txt;
	
	/**
	 * Static, so one search thread is tracked for all boards; run() clears it when done, which
	 * lets scene 500 start the next search.
	 */
	static Thread	workThread = null;
	State	mainState = null;
	Ai		mainAI = null;
	
	CtrlBoard ctrlBoard = null;
	CtrlTab ctrlTab = null;
	CtrlPlayerInfo playerinfo1 = null;
	CtrlPlayerInfo playerinfo2 = null;
	/**
	 * thinkingPlayer is the side to move and waitingPlayer the other; _eot and the record-row
	 * handler swap the two references.
	 */
	CtrlPlayerInfo thinkingPlayer = null;
	CtrlPlayerInfo waitingPlayer = null;
	CtrlRecordList ctrlRecord = null;
	
	/**
	 * Prefix for outgoing chat; initVariables sets it to player1's name when there is no network
	 * game.
	 */
	public String strChatName;
	
	s_player player1 = null;
	s_player player2 = null;
	Tournament.TourInfo myTour = null;
	
	Rect rcScreen = null;
	/**
	 * Results of the last AI search: nextMove (low 16 bits of selectOneMove) applied in scene 6,
	 * nNextScore from findBestMove, and nCheckMateWarnning, the mate distance announced by
	 * isThereEvent, or -1 when none.
	 */
	int nextMove;
	int nCheckMateRate;
	int nNextScore;
	int nCheckMateWarnning;
	int nLastCS;
	int tTurnUsed;
	int nSaveLoadSlot;
	int rgbOpponent;
	int nTalkBan;
	int nDrawTry = 0;
	
	boolean bChess = false;
	boolean bMySide = true;
	boolean bTrainMode = true;
	boolean bVSMode = false;
	boolean bReplayMode = false;
	boolean bEvenlyStalemated = false;
	boolean bGGNotified = false;
	boolean bDrawProposed = false;
	boolean bMusicFade = true;
	
	/**
	 * tForcedTimeoutWin is the time after which a remote player's expired clock is taken as a loss
	 * if no network result came; -1 or 0 means none pending. tResend is the earliest time the last
	 * sent move may be resent.
	 */
	long	tForcedTimeoutWin = 0;
	long	tResend = 0;
	int nTalkSequence = 0;
	
	/**
	 * Only sizes the dialogs; game objects are created later by _prepare, so nothing game-related
	 * exists until scene 0 of BOARD_PREPARE has run.
	 */
	Board(CCC3 App) {
		this.App = App;
		this.png = App.png;
		this.txt = App.txt;
		dlg.setBounds(0, 0, GameView.ASW, GameView.ASH);
		dlgTalk.setBounds(GameView.cx - 160, GameView.cy - 80, 320, 160);
		dlgTalk.setVisible(false);

		rcScreen = new Rect(0,0, GameView.ASW, GameView.ASH);
	}
	/**
	 * Maps a network id to player1 or player2, or null for onlookers and unknown ids; the on*
	 * handlers use the null result to ignore messages not from a seated player.
	 */
	s_player getplayer(int idDB) {
		if (player1!=null && idDB==player1.idDB) return player1;
		if (player2!=null && idDB==player2.idDB) return player2;
		return null;
	}
	
	CtrlPlayerInfo getplayerInfo(int idDB) {
		if (playerinfo1!=null && idDB==playerinfo1.player.idDB) return playerinfo1;
		if (playerinfo2!=null && idDB==playerinfo2.player.idDB) return playerinfo2;
		return null;
	}
	
	/**
	 * Odd move numbers belong to the side whose bSide is true. Example: nMoved 3 gives (3&1)==1,
	 * so the info with bSide true; nMoved 4 gives the other. Both infos must exist.
	 */
	CtrlPlayerInfo getMovedPlayerInfo(int nMoved) {
		return (playerinfo1.bSide == ((nMoved&1) == 1)) ? playerinfo1 : playerinfo2;
	}
	
	/**
	 * Set by the end-of-game paths before stopGame or scenes 983 and 984 read them; a null _winner
	 * means a draw or no decided result.
	 */
	s_player _loser, _winner;
	synchronized void onUpdated(int nMoveParam, int fLastMove) {
		// nMoveParam packs the move number in its low 16 bits and the mover's used seconds in the
		// high 16 bits, as built in _eot. Example: (12<<16)|5 gives move 5 and 12 seconds, synced
		// as 12000 ms.
		int nMove = (nMoveParam&0xffff);
		int nUsedSec = (nMoveParam&0xffff0000)>>>16;
		
		// Any accepted update cancels a pending forced timeout win started in OnTimeExpired.
		tForcedTimeoutWin = -1;
		
		int nValidMove = ctrlRecord.countValidMoveRecord();
		
		// Only the move right after the last recorded one is applied; a resend of a move already
		// applied, which scene 1 repeats each second until acknowledged, fails this test and is
		// dropped.
		if (nMove==nValidMove+1) {
			getMovedPlayerInfo(nMove).netTimeSync(nUsedSec*1000);
			
			// When the local player waits for this move and the opponent's clock runs, it
			// acknowledges, starts its own clock, pops App states until nGameState is 65536 and
			// leaves any board substate, so the move lands in live play.
			if (waitingPlayer!=null && waitingPlayer.player.isNetLocal()
					&& thinkingPlayer.bElapse) {
				netgame.AckUpdate(nMoveParam);
				waitingPlayer.startThinking(true);
				waitingPlayer.elapsed();
				while (App.nGameState!=65536)
					App.returnState();
				if (nState!=Board.BOARD_GOGOGO) returnState();
			}
			
			// In live play the move is animated on the board and scene 7 waits for it; in any
			// other state it is only appended to the record, and scene 31 is queued to replay the
			// record onto the board.
			if (nState==BOARD_GOGOGO && nScene==1) {
				ctrlBoard.fLastMove = fLastMove;
				// NULL_MOVE marks a pass, so no piece moves and only the turn-over message is shown.
				if (fLastMove!=Ai.NULL_MOVE) {
					ctrlBoard.registerAutomatedMove(fLastMove, true);
					nScene = 7;
				} else {
					ctrlBoard.setBoardMessage(GameView.getString(R.string.board_fmt_turnover,thinkingPlayer.player.strName), true);
					nScene = 2;
				}
			} else {
				addRecord((nMove&1)==1, fLastMove);
				// search returns -1 when 31 is not on the stack, so the replay stays queued once
				// however many moves arrive.
				if (stkNetScene.search(31)<0) stkNetScene.push(31);
			}
		}
	}
	
	/**
	 * The mover starts the opponent's clock only on this acknowledgement, matching _eot, which
	 * holds the clock for clients with nonzero nClientVersion.
	 */
	void onAckUpdated(int idDB, int nMove) {
		if (idDB==thinkingPlayer.player.idDB) {
			thinkingPlayer.startThinking(true);
		}
	}
	
	/**
	 * Opening exchange before a network game: each op stays -1 until that player's opening
	 * arrives. Once both are known the local host (player1) goes to scene 30 to ask the server to
	 * start and others to 31; a missing player aborts through scene 90.
	 */
	void onSetOpening(int idDB, int fOpening) {
		if (nState==BOARD_GOGOGO) return;
		s_player p = getplayer(idDB);
		if (p!=null) p.op = fOpening;
		if (player1==null || player2==null) {
			nScene = 90;
			return;
		}
		if (player1.op==-1 || player2.op==-1) return;
		if (player1.isNetLocal()) {
			nScene = 30;
		} else {
			nScene = 31;
		}
	}
	
	void onVersion(int idDB, int nVersion) {
		CtrlPlayerInfo info = getplayerInfo(idDB);
		if (info!=null) {
			info.nClientVersion = nVersion;
		}
	}
	
	/**
	 * The player with idDB gives up and the other becomes _winner; scene 984 is queued only when
	 * idDB matched one of the two infos.
	 */
	void onGiveup(int idDB) {
		CtrlPlayerInfo pi = getplayerInfo(idDB);
		if (pi!=null) {
			_loser = null; _winner = null;

			if (playerinfo1.player.idDB==idDB) {
				_winner = playerinfo2.player;
				_loser = playerinfo1.player;
			}
			if (playerinfo2.player.idDB==idDB) {
				_winner = playerinfo1.player;
				_loser = playerinfo2.player;
			}

			if (_loser!=null) stkNetScene.push(984);
		}
	}
	
	/**
	 * Resets both openings to -1 so the next game repeats the opening exchange, forgets the last
	 * result and draw offers, drops queued scenes and restarts from prepare.
	 */
	void onRestartGame() {
		if (player1!=null && player2!=null) {
			player2.op = player1.op = -1;
		}
		_loser = _winner = null;
		nDrawTry = 0;
		stkNetScene.clear();
		resetState(BOARD_PREPARE);
	}
	
	/**
	 * Only the local host is asked to confirm (scene 988); others just see the message.
	 */
	void onRequestNewGame(int idDB) {
		s_player p = getplayer(idDB);
		if (p!=null) {
			ctrlBoard.setBoardMessage(GameView.getString(R.string.board_requestNewGame,p.strName), true);
			if (player1!=null && player1.isNetLocal()) stkNetScene.push(988);
		}
	}
	
	void onDeclineNewGame(int idDB) {
		s_player p = getplayer(idDB);
		if (p!=null) {
			ctrlBoard.setBoardMessage(GameView.getString(R.string.board_declineNewGame,p.strName), true);
		}
	}

	/**
	 * As with new games, only the local host answers the offer, through scene 990.
	 */
	void onRequestDraw(int idDB) {
		s_player p = getplayer(idDB);
		if (p!=null) {
			ctrlBoard.setBoardMessage(GameView.getString(R.string.board_requestDrawGame,p.strName), true);
			if (player1!=null && player1.isNetLocal()) stkNetScene.push(990);
		}
	}

	void onReplyDraw(int idDB, boolean bAccept) {
		s_player p = getplayer(idDB);
		if (p!=null) {
			ctrlBoard.setBoardMessage(GameView.getString(bAccept?R.string.board_acceptDrawGame:R.string.board_declineDrawGame,p.strName), true);
			// An accepted draw queues 985, which ends the game as a draw.
			if (bAccept) stkNetScene.push(985);
		}
	}
	
	/**
	 * A seated player who leaves forfeits a running game, gets nPosition 8 and, if it never sent
	 * an opening, opening 0 so onSetOpening can finish the exchange; the session's wait is lifted.
	 * A leaving onlooker is removed from mapNetName and the count refreshed.
	 */
	void onQuitPlayer(int idDB) {
		s_player player;
		player = getplayer(idDB);
		if (player!=null) {
			if (ctrlBoard.isNormal()) onGiveup(idDB);
			addTalk("&F12&"+GameView.getString(R.string.board_quit,player.strName)+"&F16&");
			ctrlBoard.setBoardMessage(GameView.getString(R.string.board_quit,player.strName), false);
			player.nPosition = 8;
			
			if (netgame!=null) {
				if (player.op == -1) onSetOpening(idDB, 0);
				netgame.doWait(false);
			}
			
		} else {
			String strName = mapNetName.get(idDB);
			if (strName!=null) {
				addTalk(GameView.getString(R.string.board_quit,strName)+"&F16&");
				mapNetName.remove(idDB);
				updateNetWatcher(mapNetName.size());
			}
		}
	}
	
	/**
	 * Zeros the player's clock, makes the other player the winner and queues 983.
	 */
	void onTimeout(int idDB) {
		CtrlPlayerInfo pi = getplayerInfo(idDB);
		if (pi!=null) {
			pi.setTimeParam(0, 0);
			if (playerinfo1.player.idDB==idDB) {
				_winner = playerinfo2.player;
				_loser = playerinfo1.player;
			}
			if (playerinfo2.player.idDB==idDB) {
				_winner = playerinfo1.player;
				_loser = playerinfo2.player;
			}
			stkNetScene.push(983);
		}
	}
	
	/**
	 * Result text indexed by stopGame's fResult: 0 side true wins, 1 draw, 2 side false wins.
	 */
	final static String[] strEndMsg = {"1-0","1/2-1/2","0-1"};

	/**
	 * Drops every per-game object, netgame included; callers then leave with App.returnState or
	 * restart from prepare, which rebuilds them.
	 */
	void clearMemory() {
		closePopupTalk();
		releaseImage();
		
		mainState = null;
		mainAI = null;
		player2 = null;
		player1 = null;
		ctrlBoard = null;
		ctrlTab = null;
		playerinfo1 = playerinfo2 = null;
		myTour = null;
		netgame = null;
		
		png.releaseAllImage();
	}
	
	void releaseImage() {
		if (mainState!=null)
			mainState.releaseMemory();
	}
	
	/**
	 * Falls back to piece set 0 when the configured set is not available for this game type; board
	 * images are scaled to 300 px height and piece images come from the opened chunk file.
	 */
	void loadImage() {
		int nType = App.nPieceType[bChess?0:1];
		if (!App.isAvailPiece(nType, bChess)) nType = 0;
		ctrlBoard.setBoard(png.prepareImages(bChess?"imgCB":"imgJB",nType).forceHeight(300));
		App.msr.openChunkFile((bChess?"imgC":"imgJ") + nType);
		mainState.prepareImage(App.msr);
	}
	
	/**
	 * Places the command bar and tab strip right of the 310 px board. When more than 212 px remain
	 * they are 212 wide and centred in that area. Example: ASW 800 leaves 490, so x =
	 * (800+310)/2-106 = 449.
	 */
	void configureScreen() {
		int x, y, w;
		
		x = 310; y = 10;
		w = GameView.ASW - x;
		if (w>212) {
			x = (GameView.ASW+310)/2-106;
			w = 212;
		}

		cmdBar.setBounds(x,y,w,40);
		y += 40; 
		ctrlTab.setBounds(x,y,w,GameView.ASH-60);
		
		nAniTicker = -1;
	}
	
	/**
	 * Rebuilds the player tab with player2 on top and player1 below, 104 px each; a reused tab is
	 * emptied first so repeated calls don't duplicate children.
	 */
	void addPlayerTab() {
        CtrlBase tab1 = ctrlTab.getTab(TAB_INFO);
        if (tab1==null) {
			tab1 = ctrlTab.addTab(GameView.getString(R.string.board_tab_player));
		} else {
			tab1.removeChildren();
		}
        
        int w = tab1.width;
        playerinfo2.setBounds(3,0,w-6, 104);
        playerinfo1.setBounds(3,106,w-6, 104);
        tab1.addChild(playerinfo2);
        tab1.addChild(playerinfo1);
 	}
	
	/**
	 * Speech bubble for a remote player, filled by PopupTalk and painted over the game by
	 * _dispatch while visible.
	 */
	CtrlPopup dlgTalk = new CtrlPopup() {
			@Override
			public void OnPaint(Graphics g) {
				Misc.clear(g, 15, new Rect(0,0,width,height), true);
			}
	};
	
	/**
	 * Built once per tab strip. In network games a static line with ID 3 shows the onlooker count
	 * for updateNetWatcher and pushes the text box down 30 px; the input field gets ID 4.
	 */
	void addChatTab() {
        CtrlBase tab = ctrlTab.getTab(TAB_TALK);
        if (tab==null) {
			tab = ctrlTab.addTab(GameView.getString(R.string.board_tab_talk));

			int w = tab.width - 6;
			int h = tab.height - 35;
			int y = 0;
			
			if (netgame!=null) {
				tab.addChild(new CtrlStatic(null, 
								GameView.getString(R.string.board_fmt_Onlooker, 0)
								)).setBounds(3,y,w,30).setID(3);
				y = 30;
	        	h -= 30;
			}
        	
        	CtrlRichTextBox ctrlTalk;
        	ctrlTalk = new CtrlRichTextBox(true);
	        ctrlTalk.setDefaultColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
	        ctrlTalk.setFontSize(10);
	        ctrlTalk.bTransparent = true;
	        
        	tab.addChild(ctrlTalk, true).setBounds(3,y,w,h);
	        
			y += h;
	        
	        CtrlEdit ctrlInput;
	        
	        ctrlInput = new CtrlEdit(null, 80) {
	        	public boolean onEditDone(String strNew) {
	        		// Network chat is sent to the server and shown when it comes back through the
	        		// talk handler; offline it is shown directly as name:text.
	        		if (strNew!=null) {
	        			if (netgame!=null) 
	        				netgame.getNL().ReqTalkAll(strChatName+strNew);
	        			else 
	        				addTalk(strChatName+":"+strNew);
	        		}
	        		return true;
	        	}
	        };
	        
	        ctrlInput.setFontSize(12);
	        ctrlInput.strHint = GameView.getString(R.string.board_help_inputDialog);

	        if (netgame!=null) {
	        	netgame.getNL().registerAckTalkAllHandler(new MSNetwork.AckTalkAllHandler() {
					@Override
					public void on(int nMember, String strReceived) {
						// the two players are not counted as onlookers
						if (!player1.isNetLost()) nMember--;
						if (!player2.isNetLost()) nMember--;
						updateNetWatcher(nMember);
						if (strReceived!=null && strReceived.length()>0)
							parseChat(strReceived);
					}
	            });
	        }
	        
			tab.addChild(ctrlInput).setBounds(3,y+4,w,27).setID(4);
		}
	}
	
	/**
	 * Static, so names survive across boards until _prepare clears it; keyed by idDB and holding
	 * the colour-coded name used in quit messages.
	 */
	static HashMap<Integer, String> mapNetName = new HashMap<Integer, String>();
	
	/**
	 * Parses a chat line of idDB, idGuild, name and text separated by char 8. With no third
	 * separator the rest is the name and the text is empty, which is shown as a newly joined
	 * onlooker. Colour and tag depend on the sender: idDB 1 gets colour 4 and [GM], the local user
	 * 13, the same guild 10 and [Guild], everyone else 15.
	 */
	void parseChat(String strReceived) {
		int idDB = 0, idGuild = 0;
		String strName = null;

		int nFC = 15;
		String strTitle = "";
		int s = 0, e, n;
		// header: idDB, idGuild and name, separated by char 8
		if ((e=strReceived.indexOf((char)8))>0) {
			idDB = CtrlRichTextBox.pickNumber(strReceived,s);
			idGuild = CtrlRichTextBox.pickNumber(strReceived,e+1);
			e = strReceived.indexOf((char)8,e+1);
			n = strReceived.indexOf((char)8,e+1);
			if (n<0) {
				strName = strReceived.substring(e+1);
				strReceived = "";
			} else {
				strName = strReceived.substring(e+1,n);
				strReceived = strReceived.substring(n+1);
			}
		}
		if (idDB==1) {
			nFC = 4;
			strTitle = "[GM]";
		} else
		if (idDB==BattleNet.my.idDB) {
			nFC = 13;
		} else
		if (idGuild==BattleNet.my.idGuild) {
			nFC = 10;
			strTitle = "[Guild]";
		}
		if (strReceived.length()==0) {
			addTalk("&F"+nFC+"&"+strTitle+GameView.getString(R.string.board_fmt_NewWatcher,strName)
							+"&F16&");
		} else {
			addTalk("&F"+nFC+"&"+strName+":"+strReceived+"&F16&");
		}

		// Non-players are remembered for later quit messages; a remote player's text also pops up
		// as a bubble.
		s_player p = getplayer(idDB);
		if (p==null) {
			mapNetName.put(idDB, "&F"+nFC+"&"+strTitle+strName);
		} else if (p.isNetRemote()) {
			PopupTalk(p, "&F"+nFC+"&"+strReceived+"&F16&");
		}
	}
	
	/**
	 * The static's nSelect caches the shown count so its text is rebuilt only when the count
	 * changes; the tab is redrawn every call.
	 */
	void updateNetWatcher(int nMember) {
		if (ctrlTab!=null) {
	        CtrlBase tab = ctrlTab.getTab(TAB_TALK);
	        if (tab!=null) {
	        	CtrlBase ctrl = tab.getChildByID(3);
	        	if (ctrl.nSelect!=nMember) {
	        		ctrl.setText(GameView.getString(R.string.board_fmt_Onlooker, nMember));
	        		ctrl.nSelect = nMember;
	        	}
	        	tab.invalidate();
	        }
		}
	}

	/**
	 * Rebuilds the record tab. Outside tournaments 40 px at the bottom hold rewind, step and
	 * fast-forward buttons, and selecting a row moves the board; in tournaments selection is
	 * refused except while scene 31 sets bOnLoadOperation.
	 */
	void addRecordTab() {
		if (ctrlTab!=null) {
			CtrlBase tab = ctrlTab.getTab(TAB_RECORD);
			if (tab==null) {
				tab = ctrlTab.addTab(GameView.getString(R.string.board_tab_Record));
			}
			tab.removeChildren();
			
			int x, y, w, h;
			x = 7; y = 0;
			w = tab.width - 6;
			h = tab.height;
			boolean bAvail = (myTour==null);
			
			if (bAvail) {
				h -= 40;
			}

			ctrlRecord = new CtrlRecordList(31, 30, mainState) {
				public boolean OnSelChange(int nNewSelect) {
					boolean bAvail = (myTour==null);
					
					if (!(bAvail||bOnLoadOperation))
						return false;
					super.OnSelChange(nNewSelect);
					CtrlList.RowElement r = line.get(nSelect);
					int nPos = r.nImgIndex;
					// A row covers positions nImgIndex and nImgIndex + 1, so the position
					// after the row, which goMovePosition takes, is nImgIndex + 2.
					nPos += 2;
					
					// After a jump the side-true player is to move, so the turn is swapped when
					// that player was waiting.
					if (waitingPlayer.bSide) {
						thinkingPlayer.startThinking(false);
						ctrlBoard.enableSide(thinkingPlayer.bSide, false);
						CtrlPlayerInfo _tmp = waitingPlayer;waitingPlayer=thinkingPlayer;thinkingPlayer=_tmp;
						thinkingPlayer.startThinking(true);
					}
					
					// restoreBoard uses a stored snapshot when one exists and the AI state is
					// rebuilt from it; otherwise goMovePosition replays or pops moves one at a
					// time.
					if (restoreBoard(nSelect, Board.this.mainState.U)) {
						mainAI.getState();
						mainAI.reset(); Board.this.mainState.resetInfo();
						ctrlBoard.UpdatePosition(true);
						ctrlRecord.nRecordPosition = nPos;
						
						if (nScene!=51) nScene = 3;
					} else
						goMovePosition(nPos);
					
					// Any jump pauses the AI side until a move or a resume clears bPaused.
					pauseAIControl();

					return true;
				}
			};

			
			tab.addChild(ctrlRecord, true).setBounds(3,y,w,h);
			
			if (bAvail) {
				tab.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_previous), GameView.getString(R.string.board_record_rw), false
						).registerClickHandler(new CtrlButton.ClickHandler() {
							@Override
							public void onClick(CtrlBase ctrl) {
								ctrlRecord.OnSelChange(0);
								ctrlRecord.ensureVisible(0, true);
							}
						})).setBounds(x,h+5,30,30);
				x += 32;
				tab.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play), GameView.getString(R.string.board_record_next), false
						).registerClickHandler(new CtrlButton.ClickHandler() {
							@Override
							public void onClick(CtrlBase ctrl) {
								// Scene 52 steps one position forward.
								nScene = 52;
							}
						})).setBounds(x,h+5,w-39-32,30);
				x = w-30;
				tab.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_next), GameView.getString(R.string.board_record_ff), false
						).registerClickHandler(new CtrlButton.ClickHandler() {
							@Override
							public void onClick(CtrlBase ctrl) {
								ctrlRecord.OnSelChange(ctrlRecord.getSize()-1);
								ctrlRecord.ensureVisible(ctrlRecord.getSize()-1, true);
							}
						})).setBounds(x,h+5,30,30);
				x+= 32;
			}
		}
	}
	
	/**
	 * Outside tournaments, keeps the AI from starting a search: scene 99 sees bPaused and only
	 * shows its clock. OnMoveDone and the player infos' onResume clear it.
	 */
	void pauseAIControl() {
		if (myTour==null) {
			if (!CtrlPlayerInfo.bPaused && thinkingPlayer.player.isAI()) {
				ctrlBoard.enableSide(thinkingPlayer.bSide, false);
				GameView.showBriefMsg(GameView.getString(R.string.board_ai_paused));
				CtrlPlayerInfo.bPaused = true;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	
    CtrlBoard.EventHandler eventHandler = new CtrlBoard.EventHandler() {
    	// A finished human move goes to scene 2, which ends the turn through _eot.
    	public void OnMoveDone() {
    		nScene = 2;
    		CtrlPlayerInfo.bPaused = false;
    	}
    	public void OnUpdatePlayerInfo() {
    		dlg.invalidate();
			// While editing, each change is stored as snapshot 0 so the edited board becomes the
			// record's starting position.
			if (ctrlBoard.isEdit()) {
				ctrlRecord.storeBoard(0, mainState.U); 
			}
    	}
    	public void OnPawnUpgrade() {
    		nScene = 300;
    	}
    	// Scene 9 refuses the cancel when the last record was a check; otherwise question 12
    	// decides whether the turn is passed.
    	public void OnCancelKingMove() {
    		stkNetScene.push(9);
    	}
    	// In network games the local player's expiry is reported as a giveup, while for the remote
    	// player a 3 s grace period starts, after which scene 1 takes the win if no result came.
    	// Offline the expiry ends the game through scene 997.
    	public void OnTimeExpired(CtrlPlayerInfo playerInfo) {
    		if (netgame!=null) {
    			playerInfo.startThinking(false);
    			if (playerInfo.player.isNetLocal()) {
    				netgame.Giveup(true);
    			} else {
    				tForcedTimeoutWin = System.currentTimeMillis()+3000;
    			}
    		} else { 
    			nScene = 997;
    		}
    	}
    };

	CtrlBase cmdBar = new CtrlBase() {
		@Override
		public void OnPaint(Graphics g) {
			App.misc._drawPopupFrame1(g, 0,0,width,height, true);
		}
	};
	
	NetGame netgame = null;
	
	/**
	 * Rebuilds the command bar right to left: each button is anchored right-top at x, x then moves
	 * left by hSize+1, and the final quit button takes the remaining width x-3. hSize is at most
	 * 33; example width 150 gives (150-9)/6 = 23. Buttons push scene codes so they run from Gogogo
	 * scene 1.
	 */
	void resetActionMenu() {
		int x,y, vSize, hSize, nAnchor;
		
		x = cmdBar.width - 4;
		y = 3;
		nAnchor = Graphics.RIGHT | Graphics.TOP;
		
		hSize = Math.min(33, (cmdBar.width-9)/6);
		vSize = 33;

		cmdBar.removeChildren();
		cmdBar.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_more), GameView.getString(R.string.board_btn_menu), false
				).registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase ctrl) {
						stkNetScene.push(999);
					}
				}).setBounds(0,0,hSize,vSize))
				.align(x, y, nAnchor)
		;
		x -= hSize+1;
		if (bTrainMode) {
			cmdBar.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_edit), GameView.getString(ctrlBoard.isEdit()?R.string.board_btn_endEdit:R.string.board_btn_beginEdit), false
					).registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							stkNetScene.push(8);
						}
					}).setBounds(0,0,hSize,vSize))
					.align(x, y, nAnchor)
			;
			x -= hSize+1;
		}
		cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 2), GameView.getString(R.string.Store), false
				).registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase ctrl) {
						stkNetScene.push(4);
					}
				}).setBounds(0,0,hSize,vSize))
				.align(x, y, nAnchor)
		;
		x -= hSize+1;
		if (ctrlBoard.isEdit()) {
			cmdBar.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_lock_power_off), GameView.getString(R.string.board_btn_resetEdit), false
					).registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							stkNetScene.push(42);
						}
					}).setBounds(0,0,hSize,vSize))
					.align(x, y, nAnchor)
			;
			x -= hSize+1;
		}
		if (bTrainMode && !ctrlBoard.isEdit()) {
			cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 3), GameView.getString(R.string.Load), false
					).registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							stkNetScene.push(5);
						}
					}).setBounds(0,0,hSize,vSize))
					.align(x, y, nAnchor)
			;
			x -= hSize+1;
		}
		if (bTrainMode && ctrlBoard.isNormal()) {
			cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 1), GameView.getString(R.string.board_btn_dispose), false
					).registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							// Takes back one move pair: two record positions back.
							goMovePosition(ctrlRecord.nRecordPosition-2);
						}
					}).setBounds(0,0,hSize,vSize))
					.align(x, y, nAnchor)
			;
			x -= hSize+1;
		}
		if (!bTrainMode && ctrlBoard.isNormal() && netgame!=null && player1.isNetLocal()) {
			cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION,9), GameView.getString(R.string.board_btn_Draw), false
					).registerClickHandler(new CtrlButton.ClickHandler() {
						@Override
						public void onClick(CtrlBase ctrl) {
							stkNetScene.push(992);
						}
					}).setBounds(0,0,hSize,vSize)).align(x, y, nAnchor);
			x -= hSize+1;
		}
		// In network games only the local host facing a remote opponent sees give-up or regame;
		// anyone else can only quit.
		String strQuit;
		strQuit = GameView.getString(ctrlBoard.isDrawed()?R.string.board_btn_regame:R.string.board_btn_quit);
		if (player1!=null && netgame!=null) {
			if (player1.isNetLocal() && player2.isNetRemote())
				strQuit = GameView.getString(ctrlBoard.isNormal()?R.string.board_btn_giveup:R.string.board_btn_regame_or_quit);
			else
				strQuit = GameView.getString(R.string.board_btn_quit);
		}
		cmdBar.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 6), strQuit, false
				).registerClickHandler(new CtrlButton.ClickHandler() {
					@Override
					public void onClick(CtrlBase ctrl) {
						// Outside training strRData[0] names the mode. Network players go to 987
						// after the game and 995 during it, onlookers to 986. Offline games that
						// are not drawn ask question 33 or 32 first, then scene 998 reads
						// App.nParam.
						if (!bTrainMode) {
							if (netgame!=null) App.strRData[0] = "Game Network";
							else if (myTour!=null) App.strRData[0] = myTour.strTour;
							else App.strRData[0] = "Tutorial";
							if (netgame!=null) {
								if (player1.isNetLocal() && player2.isNetRemote()) {
									if (!ctrlBoard.isNormal()) {
										stkNetScene.push(987);
										return;
									}
									stkNetScene.push(995);
									return;
								} else {
									stkNetScene.push(986);
									return;
								}
							}
							if (!ctrlBoard.isDrawed())
								App.LoadQuestion((ctrlBoard.isPaused())?33:32);
						}
						App.nParam = 0;
						stkNetScene.push(998);
					}
				}).setBounds(0,0,x-3,vSize))
				.align(x, y, nAnchor)
		;
		cmdBar.invalidate();
	}
	
	/**
	 * In network games the frame runs while holding the network object's monitor, so it cannot
	 * overlap other code locking that object; _dispatch also locks the board, as onUpdated does.
	 */
	@Override
	void dispatch(Graphics g) {
		super.dispatch(g);
		if (netgame==null) {
			_dispatch(g);
		} else {
			synchronized (netgame.getNL()) {
				_dispatch(g);
			}
		}
	}
	
	synchronized void _dispatch(Graphics g) {
		// While the session waits the state machine is frozen, but a visible talk popup still
		// paints.
		if (netgame==null || !netgame.isWaiting()) {
			switch (nState) {
				case BOARD_PREPARE: Prepare(g); break;
				case BOARD_GOGOGO: Gogogo(g); break;
				case BOARD_EOG: EOG(g); break;
				case BOARD_SUBMENU: SubMenu(g); break;
				case BOARD_AFTERTALK: AfterTalk(g); break;
			}
		}
		
		if (dlgTalk.isVisible()) {
			dlgTalk.invalidate();
			dlgTalk.paint(g);
		}
	}

	/**
	 * Scene codes queued by buttons, board events and network handlers; Gogogo scene 1 pops one
	 * per frame, newest first.
	 */
	Stack<Integer> stkNetScene = new Stack<Integer>();

	/**
	 * Setup before play. Offline: 0 builds the screen, 5 asks the janggi opening in VS mode, 6
	 * initialises and starts. Network: 10 and 11 send the opening, 19 and 20 show a wait screen,
	 * onSetOpening moves on to 30 or 31, the host charges the fee through 30 and 80, and 31 or 81
	 * start play. 2, 90, 99 and 999 leave.
	 */
	void Prepare(Graphics g) {
		switch (nScene) {
			case 0: 
				MainActivity.theActivity.ShowBanner(false);
				MainActivity.theActivity.prepareNextInterstitialAds();
				_prepare(g);
				break;
			case 2: {
				clearMemory();
				App.returnState();
				App.LoadQuestion(50);
				}
				break;
			case 5:
				// App.nParam -1 is mapped to opening 0.
				if (App.nParam==-1) App.nParam = 0;
				if (!bChess && bVSMode) {
					mainState.nWhiteOpenType = App.nParam;
					App.LoadQuestion(bMySide?8:7);
				}
				nScene = 6;
				break;
			case 6: {
	    		initVariables(App.nParam);
				ctrlBoard.UpdatePosition(true);
		    	ctrlRecord.storeBoard(0, mainState.U);
		    	nState = BOARD_GOGOGO;
				}
				break;
			case 10: 
				nScene = 20;
				netgame.SetOpening(App.nParam);
				break;
			case 11: 
				nScene = 20;
				netgame.SetOpening(App.nParam);
				break;
			// Onlookers drop any data handler and request the record, then fall through to the
			// wait screen.
			case 19: {
				nScene = 20;
				netgame.getNL().registerAckDataHandler(null);
				netgame.RequestRecord();
				}
			case 20:
				// The wait dialog and its cancel button are built when nAniTicker is 0; every tick
				// repaints it.
				if (nAniTicker==0) {
					App.dimmScreen();
					setInputScene(20);
					dlg.removeChildren();
					dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_revert), GameView.getString(R.string.board_rdy_cancelGame), false
								).registerClickHandler(new CtrlButton.ClickHandler() {
									@Override
									public void onClick(CtrlBase ctrl) {
										nScene = 999;
									}
								}))
								.setBounds(GameView.cx-160, GameView.cy - 20, 320, 40); 
				}
				dlg.paint(g);
				break;
			case 30:
				if (player1.isNetLocal()) {
					netgame.getNL().registerAckUpdateDataHandler(new MSNetwork.AckResult() {
						@Override
						public void on(int nResult) {
							netgame.getNL().registerAckUpdateDataHandler(null);
							// Server answer: 0 goes on to charging; -1 and -3 show their message
							// through scene 99; -2 sets its message and leaves through 999, which
							// asks no question.
							switch (nResult) {
							case 0: 
								nScene = 80;
								break;
							case -1: 
								App.strRData[0] = GameView.getString(R.string.board_rdy_opponentGone);
								nScene=99;
								break;
							case -2: 
								App.strRData[0] = GameView.getString(R.string.board_rdy_under100Mana);
								nScene=999;
								break;
							case -3: 
								App.strRData[0] = GameView.getString(R.string.board_rdy_notReady);
								nScene=99;
								break;
							}
						}
					});
					try {
						netgame.getNL().ReqUpdateData(11, 0,0,null);
					} catch (IOException e) { }
				}
				break;
			case 31:
				// A _winner set before play began, for example by a giveup during the exchange,
				// means no game: scene 99 shows the reason.
				if (_winner!=null) {
					App.strRData[0] = GameView.getString(R.string.board_rdy_nogame);
					nScene = 99;
				} else {
					preGogogo();
				}
				break;
				
			case 80:
				// Only the host pays; it parks in scene 1, which Prepare does not handle, until
				// the charge result arrives. Everyone else falls through to 81 and starts.
				if (netgame!=null && player1!=null && player1.isNetLocal()) {
					netgame.getNL().registerAckUpdateDataHandler(new MSNetwork.AckResult() {
						@Override
						public void on(int nResult) {
							netgame.getNL().registerAckUpdateDataHandler(null);
							// A non-negative result is the new mana balance; a negative one is an
							// error code kept in nRData.
							if (nResult>=0) {
								BattleNet.my.nMana = nResult;
								addTalk("&F12&"+GameView.getString(R.string.board_fmt_feeInfo,MSNetwork.nActionFee[myTour.nTourBonus],nResult)+"&F16&");
								nScene = 81;
							} else {
								App.nRData[0] = -nResult;
								App.strRData[0] = GameView.getString(R.string.board_rdy_notReady);
								nScene=2;
							}
						}
					});
					netgame.RequestCharge(myTour.nTourBonus, MSNetwork.nActionFee[myTour.nTourBonus]);
					nScene = 1;
					break;
				}
			case 81:
				preGogogo();
				break;

			case 90:
				App.strRData[0] = GameView.getString(R.string.board_err_GameStop);
				nScene = 99;
				break;
				
			case 99:
				clearMemory();
				App.returnState();
				App.LoadQuestion(1004);
				break;
				
			case 999:
				clearMemory();
				App.returnState();
				break;
		}
	}
	
	/**
	 * Starts a game after the opening exchange: board, snapshot 0 and the first clock. An onlooker
	 * sends its name with no text, which parseChat shows as a new watcher; the host announces its
	 * client version.
	 */
	void preGogogo() {
		initBoard();
    	ctrlBoard.UpdatePosition(true);
    	ctrlRecord.storeBoard(0, mainState.U);
    	thinkingPlayer.startThinking(true);
    	nState = BOARD_GOGOGO;
    	
    	if (player1.isNetRemote()) {
    		netgame.getNL().ReqTalkAll(strChatName);
    	}
    	if (player1.isNetLocal()) {
    		playerinfo1.nClientVersion = WJC3_CLIENT_VERSION;
    		netgame.SetVersion(WJC3_CLIENT_VERSION);
    	}
	}
	
	/**
	 * Picks the post-game talk from the opponent's record: 0 when its wins exceed 1.5 times its
	 * losses, 6 when losses exceed 1.5 times wins or my rank exceeds 1.5 times its rank, 2 with no
	 * games, else 4. Integer math: 8 wins against 5 losses compares 8 > 7, giving 0.
	 */
	int getHelloType(s_player op, s_player my) {
		int type=0;
		
		if (op.vsWin>(op.vsLose*3/2)) type = 0; else 
		if (op.vsLose>(op.vsWin*3/2) || (my.nRankPoint>(op.nRankPoint*3.0f/2.0f))) type = 6;
		else {
			if ((op.vsWin+op.vsLose)==0) type = 2; else type = 4;
		}

		return type;
	}
	
	/**
	 * Reuses popup children by ID: 100 face, 101 text, 102 a full-size button that hides the popup
	 * on tap. Height follows the text but is at least 50 px; nothing shows while App.bTalk is off.
	 */
	void PopupTalk(s_player talker, String strText) {
		if (App.bTalk) {
			CtrlBase ctrl;
			ctrl = dlgTalk.getChildByID(100);
			if (ctrl!=null) {
				((CtrlStatic)ctrl).imgStatic = talker.imgFace;
			} else {
				dlgTalk.addChild(new CtrlStatic(talker.imgFace, null), true).setProperty(true, true)
						.setBounds(5, 5, 40, 40).setID(100).bDisabled = true;
			}
			CtrlRichTextBox ctrlPopup = (CtrlRichTextBox) dlgTalk.getChildByID(101);
			if (ctrlPopup==null) {
				ctrlPopup = new CtrlRichTextBox(true, 238);
				dlgTalk.addChild(ctrlPopup, true)
								.setBounds(50, 5, 265, 40).setID(101).bDisabled = true;
				ctrlPopup.setText(strText);
				ctrlPopup.setDefaultColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
			} else {
				ctrlPopup.setText(strText);
			}
			ctrlPopup.AutoExpandHeight();
			ctrl = dlgTalk.getChildByID(102);
			if (ctrl==null) {
				ctrl = new CtrlButton(0, 0, 320, 50)
						.registerClickHandler(new CtrlButton.ClickHandler() {
							@Override
							public void onClick(CtrlBase ctrl) {
								dlgTalk.setVisible(false);
								dlg.invalidate();
							}
						}
						).setID(102);
				dlgTalk.addChild(ctrl);
			}
			dlgTalk.height = Math.max(50, ctrlPopup.y+ctrlPopup.height + 5);
			ctrl.setBounds(0,0,dlgTalk.width, dlgTalk.height);
			dlgTalk.align(GameView.cx, GameView.cy, 3);
			dlgTalk.setVisible(true);
		}
	}
	
	void closePopupTalk() {
		if (dlgTalk!=null)
			dlgTalk.setVisible(false);
	}
	
	/**
	 * Scene 0 locks both sides. In training scene 10 asks question 10 with the opponent's name and
	 * a modified mark when the record tab marker is nonzero, and scene 11 restarts on answer 0,
	 * leaves on 1 and otherwise returns to play. Other modes leave through BOARD_AFTERTALK.
	 */
	void EOG(Graphics g) {
		switch (nScene) {
			case 0: 
				ctrlBoard.enableSide(true, false);
				ctrlBoard.enableSide(false, false);
				nScene = 10;
				closePopupTalk();
				break;
				
			case 10: 
				if (bTrainMode) {
					App.strRData[0] = player2.strName;
					App.strRData[1] = "";
					if (ctrlTab.getTab(TAB_RECORD).nSelect!=0) 
						App.strRData[1] = GameView.getString(R.string.board_modified);
					App.LoadQuestion(10);
					nScene = 11;
				} else
					resetState(BOARD_AFTERTALK);
				break;
				
			case 11:
				switch (App.nParam) {
					case 0: clearMemory(); nState = BOARD_PREPARE; MainActivity.theActivity.showInterstitialAds(); break;
					case 1: resetState(BOARD_AFTERTALK); break;
					default: nState = BOARD_GOGOGO; break;
				}
				break;

			case 999:
				resetState(BOARD_AFTERTALK);
				break;
		}
	}
	/**
	 * Leaves the game screen: stops music, drops the game objects and returns to the previous App
	 * state.
	 */
	void AfterTalk(Graphics g) {
		App.MidiStop();
		clearMemory();
		App.returnState();
		MainActivity.theActivity.showInterstitialAds();
	}
	
	/**
	 * Builds a new game screen: state and AI for chess or janggi, the board control once, player
	 * infos, tabs and the starting side. The next scene depends on who is on this device: a local
	 * mover sends its opening (10), a local waiting player too (11), an onlooker of a remote mover
	 * asks for the record (19), offline play goes to 5.
	 */
	void _prepare(Graphics g) {
		App.nParam = 0;
		App.ResetWindow();
		
		mapNetName.clear();

		CtrlPlayerInfo.bPaused = false;

		png.releaseAllImage();
		if (bChess) {mainState = new State_C();	mainAI = new Ai_c();}
		else {		mainState = new State_J();	mainAI = new Ai_j();}
		mainAI.st = mainState;
		mainAI.App = App;
        
		if (ctrlBoard==null) {
			ctrlBoard = new CtrlBoard(eventHandler);
			ctrlBoard.setBounds(0, 0, 310, 320);
		}
	    ctrlBoard.bChess = bChess;
		ctrlBoard.setState(mainState);
		ctrlBoard.setAi(mainAI);
		ctrlBoard.setBoardState(CtrlBoard.MODE_NORMAL);

		resetActionMenu();
		loadImage();
		
		// In training or without both players, player1 is on side true in VS mode or when
		// App.bDoFirst. Otherwise player1 is on side true when player2's rank is higher, ties
		// going by player2 having the lower idDB. Example: player2 1500 and player1 1200 give
		// bMySide true.
		if (bTrainMode || !(player2!=null && player1!=null)) {
			bMySide = bVSMode || App.bDoFirst;
		} else {
			if (player2.nRankPoint==player1.nRankPoint) bMySide = player2.idDB<player1.idDB;
			else bMySide = (player2.nRankPoint > player1.nRankPoint);
		}
		// Network games get players and openings from the exchange instead.
		if (netgame==null) initVariables(0);
		
		// Resuming a paused player returns to scene 3 and clears the AI pause.
		playerinfo1 = new CtrlPlayerInfo(player1, ctrlBoard, bMySide) {
			void onResume() {
				super.onResume();
				nScene = 3;
				CtrlPlayerInfo.bPaused = false;
			}
		};
		playerinfo2 = new CtrlPlayerInfo(player2, ctrlBoard, !bMySide) {
			void onResume() {
				super.onResume();
				nScene = 3;
				CtrlPlayerInfo.bPaused = false;
			}
		};
		playerinfo1.bTourMode = playerinfo2.bTourMode = !bTrainMode;
		// Side true moves first.
		if (playerinfo1.bSide) {
			thinkingPlayer = playerinfo1;
			waitingPlayer = playerinfo2;
		} else {
			thinkingPlayer = playerinfo2;
			waitingPlayer = playerinfo1;
		}

		if (ctrlTab==null) {
			// Switching to a tab other than the record resets its nSelect, the unread counter kept
			// by addTalk; the record tab keeps its marker.
			ctrlTab = new CtrlTab() {
				public boolean OnSelChange(int nNewSelect) {
					if (super.OnSelChange(nNewSelect)) {
						if (nSelect!=TAB_RECORD) {
							getTab(nSelect).nSelect = 0;
						}
						return true;
					}
					return true;
				}
			};
			ctrlTab.setBounds(320, 60, GameView.ASW-330, GameView.ASH-65);
			ctrlTab.imgBasePattern = png.prepareImages(PNGList.MSR_MISC, 19);
			
			if (myTour!=null) {
				addTalk(GameView.getString(R.string.board_fmt_incomming,player1.strName));
				addTalk(GameView.getString(R.string.board_fmt_incomming,player2.strName));
			}
    	}
		
        configureScreen();
        addPlayerTab();
		addRecordTab();
		addChatTab();
		ctrlBoard.setRecord(ctrlRecord);
    	
    	resetActionMenu();

        if (myTour==null) {
        	if (!bChess) {
				if (bVSMode) App.LoadQuestion(!bMySide?8:7);
				else App.LoadQuestion(!bMySide?7:8);
			}
            addRecord(player1.strName + " vs " + player2.strName, true);
        } else {
        	long Linfo;
        	
        	// Offline tournament resume: loadTempRecord returns the clocks packed by
        	// reserveTourGame, zero meaning none. Low 32 bits are player1 and high 32 bits
        	// player2, each with time left in bits 0-23 and extensions above. Example: low word
        	// 0x030493E0 gives 300000 ms and 3 extensions.
        	if (netgame==null && myTour.nTourIndex>=0 && (Linfo = ctrlRecord.loadTempRecord())!=0) {
				playerinfo1.setTimeParam(Linfo & 0x00ffffff, (int) ((Linfo >> 24) & 0xff));
				Linfo >>= 32;
				playerinfo2.setTimeParam(Linfo & 0x00ffffff, (int) ((Linfo >> 24) & 0xff));
				_init();
				ctrlBoard.UpdatePosition(true);
				nState = BOARD_GOGOGO;
				
				if (ctrlRecord.isGameClosed()) addTalk(GameView.getString(R.string.board_nfy_GameOver));
				else addTalk(GameView.getString(R.string.board_nfy_ContinueGame));
				thinkingPlayer.startThinking(true);
			} else {
            	playerinfo1.setTimeParam(myTour.nTourLimitTime, myTour.nTourMaxExtend);
            	playerinfo2.setTimeParam(myTour.nTourLimitTime, myTour.nTourMaxExtend);
            	
            	String strMsg = player1.strName+"("+(int)player1.nRankPoint+") vs "+
			                player2.strName+"("+(int)player2.nRankPoint+")";
				addRecord(strMsg, true);
            	// The limit is shown in minutes: ms/1000/60.
            	addTalk(GameView.getString(R.string.board_nfy_GameInfo,strMsg,myTour.nTourLimitTime/1000/60,myTour.nTourMaxExtend));

            	App.nParam = 0;
            	if (!bChess && !player1.isNetRemote()) 
            		App.LoadQuestion(bMySide?8:7);
			}
			
			CtrlPlayerInfo.bPaused = false;
        }
        
        App.beginTransition();
        Misc.clear(g, App.nPattern, new Rect(0,0,GameView.ASW, GameView.ASH), false);

        dlg.removeChildren();

        ctrlBoard.redrawBoard();
        ctrlTab.redrawTab();
        dlg.addChild(ctrlBoard);
        dlg.addChild(cmdBar);
        dlg.addChild(ctrlTab);
        dlg.paint(g);
 		
        App.endTransition();
        if (thinkingPlayer.player.isNetLocal()) nScene = 10;
        else if (waitingPlayer.player.isNetLocal()) nScene = 11;
        else if (thinkingPlayer.player.isNetRemote()) nScene = 19;
        else nScene = 5;
        
        // Scenes queued during a previous game are dropped.
        stkNetScene.clear();
	}
	
	/**
	 * AI search on workThread. Strength player2.ai, cut to 4/5 in non-training games with under 60
	 * s left, is split into avg = ai/25 and a depth from ai%25. Examples: 85 gives avg 3 and max
	 * 10/5+4 = 6; 40 gives avg 1 and max 15/5+1 = 4; 85 under time pressure becomes 68, so avg 2
	 * and max 18/5+2 = 5. The score lands in nNextScore and scene 502 continues on the frame
	 * thread.
	 */
	public void run() {
		//////////////////////////////////////////////////////////////////
		//
		//       여기서부터는 AI스레드의 위험지역입니다..
		//
		//////////////////////////////////////////////////////////////////
		mainAI.set_ai_param(player2);
		mainAI.ui = this;
		mainAI.MAX_THINK_TIME = TTable[3];

		tTurnUsed = 0;

		int avg,max,playerAI=player2.ai;
		
		if (!bTrainMode) {
			if (playerinfo2.getTimeLeft()<60000) {
				playerAI =playerAI*4/5;
			}
		}
		
		avg = playerAI / 25;
		max = playerAI % 25;

		switch (avg) {
			case 0: max /= 5; break;
			case 1: max = max/5 + 1; break;
			case 2: max = max/5 + 2; break;
			case 3: max = max/5 + 4; break;
			case 4: max = 8; break;
		}
		mainAI.nProgress = 0;
		mainAI.nProgressMax = 100;
		nNextScore = mainAI.findBestMove(thinkingPlayer.bSide, avg, max);
		mainAI.ui = null;
		nScene=502;
		
		thinkingPlayer.startThinking(false);
		mainAI.nProgress = 100; mainAI.nProgressMax = 100;
		
		// Cleared last, which lets scene 500 start the next search.
		workThread = null;
	}
	
	void initVariables(int player1_op) {
		if (player1!=null) {
			player1.op = player1_op;
		} else {
			player1 = new s_player();player1.init();
			player1.idDB = -100;
			player1.strName = "player";
			if (bVSMode) player1.strName += "1";
			player1.imgFace = png.prepareImages(PNGList.MSR_FACE_BIG, 48);
			player1.op = player1_op;
	    	if (bChess) player1.op = App.getRnd(4);
		}
		
		if (player2!=null) {
			rgbOpponent = player2.getColor();
			player2.op = (bVSMode)?mainState.nWhiteOpenType:App.getRnd(4);
		} else {
			player2 = new s_player();player2.init();
			player2.idDB = bVSMode?-101:-48;
			player2.strName = bVSMode?"player2":GameView.getStringArray(R.array.ai_level)[App.nTrainAILevel];
			player2.imgFace = png.prepareImages(PNGList.MSR_FACE_BIG, bVSMode?48:49);
			player2.ai = RatedAI[App.nTrainAILevel];
			player2.at = 100;
			player2.df = 100;
			player2.mt = 100;
			player2.er = 0;
	    	player2.op = (bVSMode)?mainState.nWhiteOpenType:App.getRnd(4);
		}
		
		if (netgame==null) strChatName = player1.strName;
		
		initBoard();
	}
	
	/**
	 * The side-true player's opening is passed first; with player1 on side false the board is
	 * drawn reversed.
	 */
	void initBoard() {
		if (bMySide) {
			mainState.reset(player1.op, player2.op);
			mainState.bReverseMode = false;
		} else {
			mainState.reset(player2.op, player1.op);
			mainState.bReverseMode = true;
		}
		_init();
	}
	
	/**
	 * Per-game reset; _nMove -1 keeps scene 1 from resending a move of an earlier game.
	 */
	void _init() {
		mainAI.st = mainState;

		tResend = 0;
		_nMove = -1;
		nDrawTry = 0;
		nextMove = 0;
		nCheckMateRate = 0;
		nLastCS = 0;
		nTalkBan = 1;
		
		bMusicFade = false;
		bGGNotified = false;
		bEvenlyStalemated = false;
		_loser = _winner = null;
		// Loads AI tables for ai/25, the same split run() uses.
		mainAI.loadTP(player2.ai/25);
	}
	
	/**
	 * Appends a text line to the record list, child 0 of the record tab.
	 */
	void addRecord(String strMsg, boolean bNew) {
        ((CtrlRecordList)ctrlTab.getTab(TAB_RECORD).getChildByIndex(0)).addMessage(strMsg, bNew);
		((CtrlList)ctrlTab.getTab(TAB_RECORD).getChildByIndex(0)).setSelect(-1);
	}
	
	void addRecord(boolean bSide, int oneMove) {
		String strMove = mainState.MoveToString(oneMove);
		// nSelect -1 marks the record as changed; EOG and scene 8 test it for nonzero and scene 41
		// sets it to 0 after a save.
		ctrlTab.getTab(TAB_RECORD).nSelect = -1;
		((CtrlRecordList)ctrlTab.getTab(TAB_RECORD).getChildByIndex(0)).addRecord(bSide, oneMove, strMove);
		((CtrlList)ctrlTab.getTab(TAB_RECORD).getChildByIndex(0)).setSelect(-1);
	}
	
	/**
	 * Steps the board from nRecordPosition to the target: forward replays the next valid move,
	 * backward pops one and lowers the position only when the pop succeeds. More than two steps
	 * switch on batch mode. Example: from 5 to 2, d is -3, so three pops in batch mode.
	 */
	void goMovePosition(int nMoveRecordPosition) {
		int i, d = nMoveRecordPosition - ctrlRecord.nRecordPosition;
		if (Math.abs(d)>2) ctrlBoard.bBatchMode = true;
		while (d!=0) {
			if (d>0) {
				if ((i = ctrlRecord.getNextValidMove())!=0) 
					mainAI.doMoveExt(i);
				d--;
			}
			if (d<0) {
				if (mainAI.popMove()) ctrlRecord.nRecordPosition--;
				d++;
			}
		}
		ctrlBoard.UpdatePosition(false);
		if (nScene!=51) nScene=3;
	}
	
	/**
	 * While the talk tab is not shown its nSelect counts unread lines and the tab strip is
	 * redrawn.
	 */
	void addTalk(String strMsg) {
		if (ctrlTab!=null) {
	        CtrlBase tab = ctrlTab.getTab(TAB_TALK);
	        if (tab!=null) {
	        	CtrlRichTextBox ctrlTalk = (CtrlRichTextBox) tab.getChildByIndex(0);
	        	if (ctrlTab.nSelect!=TAB_TALK) {
	        		ctrlTab.getTab(TAB_TALK).nSelect++;
	        		ctrlTab.invalidate();
	        	}
	        	ctrlTalk.addString(strMsg);
			    ctrlTalk.move2End();
	        }
		}
	}
	
	/**
	 * The pattern background is drawn only during play.
	 */
	@Override
	public void OnRedrawBackground(Graphics g) {
		if (nState==BOARD_GOGOGO)
			Misc.clear(g, App.nPattern, rcScreen, false);
	}
	
	/**
	 * A visible talk popup gets keys first; keys it does not consume go to the screen.
	 */
	@Override
	void OnInput(int nKey) {
		if (!dlgTalk.isVisible() || !dlgTalk.onInput(nKey)) 
			super.OnInput(nKey);
	}
	
	/**
	 * Play loop. Scene 99 checks for game events and either enables the human side or starts the
	 * AI (500 to 502), then falls into scene 1, the idle frame that pops queued scenes, runs the
	 * clock and handles network timeouts and resends. Scene 2 ends a turn, 3 sets up the next and
	 * 7 waits for the board. Scenes from 983 up finish games, answer network requests and leave.
	 */
	synchronized void Gogogo(Graphics g) {
		switch (nScene) {
			case 0:
				int nSound;
				// Non-training games with bits 4-7 of player1.nPosition at 2 or more use the
				// second sound of each game type.
				if (!bTrainMode && ((player1.nPosition & 0xf0)>>4)>=2) nSound = bChess?R.raw.misc04:R.raw.misc03;
				else nSound = bChess?R.raw.misc02:R.raw.misc01;
				App.playMMFRaw(nSound, true);
				dlg.removeChildren();
				dlg.addChild(ctrlBoard);
				dlg.addChild(cmdBar);
        		dlg.addChild(ctrlTab);
        		ctrlBoard.redrawBoard();
        		ctrlTab.redrawTab();
				ctrlTab.selectTab(TAB_INFO);
        		dlg.invalidate();
				dlg.paint(g);
				nScene = 3;
				break;
				
			case 99:
				dlg.invalidate();
				dlg.paint(g);
				// An event ended or changed the turn: both clocks stop and the scene chosen by
				// isThereEvent, or 99 again, runs next frame.
				if (isThereEvent()) {
					playerinfo1.startThinking(false);
					playerinfo2.startThinking(false);
					break;
				}
				// Player types 0 and 2 move by hand; type 1 is the AI.
				if (thinkingPlayer!=null && ctrlBoard.isNormal()) {
					switch (thinkingPlayer.player.getPlayerType()) {
						case 0:
						case 2:
							ctrlBoard.enableSide(thinkingPlayer.bSide, true);
							break;
						case 1:
							// AI turn: start the search unless the AI is paused
							if (CtrlPlayerInfo.bPaused) {
								ctrlBoard.enableSide(thinkingPlayer.bSide, false);
								thinkingPlayer.startThinking(true);
								break;
							}
							nScene = 500;
							return;
					}
				}
				nScene = 1;
			case 1: {
				if (!stkNetScene.isEmpty()) {
					nScene = stkNetScene.pop();
				}
				// A negative record position leaves the clock alone.
				if (ctrlRecord.nRecordPosition>=0 &&thinkingPlayer!=null) thinkingPlayer.elapsed();
				if (netgame!=null && nScene==1) {
					// Once the grace time set in OnTimeExpired passes with no news, the win is
					// taken here if the mover's clock still shows timeout.
					if (tForcedTimeoutWin>0 && tForcedTimeoutWin<System.currentTimeMillis()) {
						tForcedTimeoutWin = -1;
						if (thinkingPlayer.isTimeouted()) {
							nScene = 983;
							_loser = thinkingPlayer.player;
							_winner = waitingPlayer.player;
						}
					} else
					if (thinkingPlayer.nClientVersion>0 && thinkingPlayer.player.isNetRemote() && waitingPlayer.player.isNetLocal()
							&& _nMove!=-1 && !thinkingPlayer.bElapse) {
						// resend the last move until the opponent acknowledges it
						if (tResend<System.currentTimeMillis()) {
							tResend = System.currentTimeMillis()+1000;
							netgame.Update(_nMove, _fLastMove);
						}
					}
				}
				dlg.paint(g);
				}
				break;
				
			case 2: _eot(); nScene = 7; break;
			// Enables only the mover's side, and only for a human on this device. The record
			// position's parity must match the mover: an odd position means side false moves next,
			// so at position 3 a side-true mover has its turn ended.
			case 3:	{
				nScene = 7;
				ctrlBoard.strMsg = null;
				ctrlBoard.fLastMove = 0;
				ctrlBoard.enableSide(thinkingPlayer.bSide, thinkingPlayer.player.isLocal()||thinkingPlayer.player.isNetLocal());
				ctrlBoard.enableSide(!thinkingPlayer.bSide, false);
            	int _pos = Math.max(0, ctrlRecord.nRecordPosition);
            	boolean bNpcTurn = (_pos&1)==1;
    			if (bNpcTurn ==thinkingPlayer.bSide) _eot();
    			}
				break;
				
			case 4: 
				// With def at the current client version the store state 258 opens with question
				// 5002; otherwise the record save dialog runs and scene 41 reads its answer.
				if (def.nClientVersion == Board.WJC3_CLIENT_VERSION) {
					App.callState(258);
					App.LoadQuestion(5002);
					nScene = 99;
					break;
				}
				nScene = 41;
				App.doRecordSaveLoad(true, ctrlRecord);
				break;
				
			case 5:
				nScene = 51;
				App.doRecordSaveLoad(false, ctrlRecord);
				break;
				
			case 6:
				nScene++;
				// No AI move: chess ends as a draw with question 29; janggi passes with question
				// 13 and scene 2 ends the turn.
				if (nextMove!=0 && nextMove!=Ai.NULL_MOVE) {
					ctrlBoard.registerAutomatedMove(nextMove, false);
					
				} else {
					ctrlBoard.fLastMove = Ai.NULL_MOVE;
					
					if (bChess) {
						stopGame(1);
						App.LoadQuestion(29);
						nScene = 1;
						break;
					}
					App.strRData[0] = thinkingPlayer.player.strName;
					App.LoadQuestion(13);
					nScene = 2;
					break;
				}
				break;

			case 7: 
				dlg.paint(g);
				if (ctrlBoard.bPositionUpdated) {
					nScene = 99;
				}
				break;
				
			case 8: 
				// Editing is training only. A changed record asks question 40 before entering edit
				// mode; scene 800 reads the answer.
				if (!bTrainMode) {nScene = 99; break;}
				if (ctrlTab.getTab(TAB_RECORD).nSelect!=0 && !ctrlBoard.isEdit()) {
					App.LoadQuestion(40);
				}
				else App.nParam = 0;
				nScene = 800;
				break;
				
			case 9:
				if (ctrlRecord.wasChecked()) {
					doSpeech(GameView.getString(R.string.board_nfy_quitmate), Locale.getDefault(), true);
					nScene = 7;
				} else {
	        		App.LoadQuestion(12);
	        		nScene = 91;
				}
				break;

			// Replays the whole record onto the board after moves were added outside live play,
			// selecting row 0 and then the last row; bOnLoadOperation lets this through in
			// tournaments.
			case 31:
				nScene = 99;
				ctrlRecord.bOnLoadOperation = true;
				ctrlRecord.OnSelChange(0);
				ctrlRecord.OnSelChange(ctrlRecord.line.size()-1);
				ctrlRecord.bOnLoadOperation = false;
				break;
				
			case 41:
				nScene = 99;
				if (App.nParam==0) ctrlTab.getTab(TAB_RECORD).nSelect = 0;
				break;
				
			case 42: {
				mainState.reset(0,0);
				int i;
				
				for (i = 0; i < 31; i++) {
					mainState._getUnit(i);
				}
				mainState.revive(15);
			
				ctrlBoard.UpdatePosition(true);
				nScene = 99;
				}
				break;
				
			case 51:
				// After a successful load (nParam 0) the record tab shows, both clocks are zeroed
				// and the board jumps to the last row.
				if (App.nParam==0) {
					ctrlTab.selectTab(TAB_RECORD);
			        ctrlTab.getTab(TAB_RECORD).nSelect = 10;
			        ctrlTab.invalidate();
					playerinfo1.setTimeParam(0,0);
					playerinfo2.setTimeParam(0,0);
					ctrlRecord.OnSelChange(ctrlRecord.getSize()-1);
					ctrlRecord.ensureVisible(ctrlRecord.getSize()-1, true);
				}
				nScene = 99;
				break;
	
			// Step button: advances one position, fixes the mover by parity as scene 3 does and
			// pauses the AI; at the end of the record it only returns to idle.
			case 52:
				if (ctrlRecord.isValidPosition(ctrlRecord.nRecordPosition)) {
					ctrlRecord.setSelectAsPosition();
					goMovePosition(ctrlRecord.nRecordPosition + 1);
					
		            int _pos = Math.max(0, ctrlRecord.nRecordPosition);
		            boolean bNpcTurn = (_pos&1)==1;
					if (bNpcTurn ==thinkingPlayer.bSide) _eot();
					pauseAIControl();
					nScene = 3;
				} else 
					nScene = 1;
				break;
				
			case 91:
				nScene = 7;
				// A confirmed cancel passes the turn.
				if (App.nParam==0) { ctrlBoard.fLastMove = Ai.NULL_MOVE; _eot(); }
				break;
				
	        case 300:
	        	App.LoadQuestion(22);
	        	nScene++;
	        	break;
	        	
	        case 301:
				nScene = 2;
				// Promotion: clears bits 16-18 of the last move, sets bit 23 and puts the piece
				// returned by upgradeLastPawn from bit 8 up, then recomputes moves and redraws.
				ctrlBoard.fLastMove &= ~0x70000;
				ctrlBoard.fLastMove |= 0x800000;
	        	ctrlBoard.fLastMove |= ((Ai_c)mainAI).upgradeLastPawn(App.nParam)<<8;
				mainAI.recalcMove(bMySide);
				mainState.updateInfo();
				ctrlBoard.UpdatePosition(false);
	        	break;

			case 500: 
				ctrlBoard.paint(g);
				// Starts the search only after the board finished updating and while no search
				// thread exists; VS mode never starts one.
				if (ctrlBoard.bPositionUpdated && workThread==null && !bVSMode) {
					workThread = new Thread(this);
					nScene++;
					workThread.setPriority(Thread.MAX_PRIORITY);
					workThread.start();
				}
				break;
				
			case 501: 
				if (thinkingPlayer!=null) {
					// Repaints only when elapsed reports a change.
					if (thinkingPlayer.elapsed())
						dlg.paint(g);
				}
				break;
			
			case 502:
				mainAI.nProgressMax = 0;
				mainAI.ui = null;
				mainAI.saveTP();
				// A score at or below -AI_MAX means no move was found. The AI passes (NULL_MOVE), and
				// the side loses unless its king is still safe.
				if (nNextScore <= -Ai.AI_MAX) {
					mainAI.doMove(Ai.NULL_MOVE);
					if (mainAI.isKingSafe(thinkingPlayer.bSide)) {
						App.strRData[0] = thinkingPlayer.player.strName;
						App.LoadQuestion(26);
						nScene = 996;
					} else {
						App.strRData[0] = waitingPlayer.player.strName;
						_winner = waitingPlayer.player; _loser = thinkingPlayer.player;
						nState = BOARD_EOG;
					}
					break;
				}
				// selectOneMove returns the move in the low 16 bits and a mate rate above them.
				nextMove = mainAI.selectOneMove();
				nCheckMateRate = nextMove>>16;
				// A score above the fixed threshold means a forced mate; AI_MAX minus the score is
				// the distance that isThereEvent halves and announces.
				if (nNextScore > 1048556) {
					nCheckMateWarnning = Ai.AI_MAX-nNextScore;
					nCheckMateRate = 100;
				} else nCheckMateWarnning = -1;
				nextMove &= 0xffff;
				mainAI.set_ai_param(null);
				
				// Resign test for non-training games: both sides can still win, the AI expects
				// less than the opponent's score, player1's side leads by at least a third of
				// BASESCORE, 40 or more moves were played, and a random roll over 50 (when player2
				// has more wins than losses) or 100 beats player2.mt. Then scene 996 ends the game
				// against the side to move.
				if (!bTrainMode && mainAI.canWin(bMySide) && mainAI.canWin(!bMySide)
						&& mainAI.nExpectedScore<mainState.getScore(!bMySide)
						&& ctrlBoard.calcScore(bMySide)-mainState.BASESCORE/3>=ctrlBoard.calcScore(!bMySide)
						&& mainAI.getTotalMoves()>=40 && App.getRnd((player2.vsWin>player2.vsLose)?50:100)>player2.mt) {
					nScene = 996;
				} else nScene = 6;
				break;
				
			case 800:
				// A nonzero answer cancels.
				if (App.nParam!=0) {nScene = 99;break;}
				// Leaving edit stores the edited board as snapshot 0 and rebuilds the AI from it;
				// entering clears the record, frees both sides and stops both clocks.
				if (ctrlBoard.isEdit()) {
					nScene = 3;
					ctrlBoard.setBoardState(CtrlBoard.MODE_NORMAL);
					ctrlRecord.storeBoard(0, mainState.U); 
					mainAI.getState(); mainAI.reset();
				} else {
					mainAI.reset();
					ctrlRecord.removeAll();
					ctrlRecord.addMessage(GameView.getString(R.string.board_Edited),true);
					ctrlRecord.ensureVisible(0, true);
					ctrlBoard.enableSide(true,true);
					ctrlBoard.enableSide(false,true);

					playerinfo1.startThinking(false);
					playerinfo2.startThinking(false);
					ctrlBoard.setBoardState(CtrlBoard.MODE_EDIT);
					nScene = 99;
				}

				// The button set differs between edit and normal mode.
				resetActionMenu();
				break;

			// 983 and 984 need _loser and _winner set by whoever queued them; they end the network
			// game by timeout or giveup.
			case 983:
				nScene = 99;
				ctrlBoard.setBoardMessage(GameView.getString(R.string.board_fmt_timeout,_loser.strName),true);
				addTalk("&F12&&h34&&v38&&g1303&"+GameView.getString(R.string.board_fmt_timeout,_loser.strName)+"&F16&&n&");
				stopGame(_winner);
				resetActionMenu();
				break;
				
			case 984:
				nScene = 99;
				ctrlBoard.setBoardMessage(GameView.getString(R.string.board_fmt_giveup,_loser.strName),true);
				addTalk("&F12&&h34&&v38&&g1303&"+GameView.getString(R.string.board_fmt_giveup,_loser.strName)+"&F16&&n&");
				stopGame(_winner);
				resetActionMenu();
				break;
				
			case 985:
				nScene = 99;
				stopGame(1);
				resetActionMenu();
				break;
				
			// An onlooker leaving: answer 0 to question 42 exits.
			case 986:
				nScene = 99;
				App.LoadQuestion(42, new MSEventHandler() {
					@Override
					public void onResult(int nResult) {
						if (nResult==0) {
							clearMemory();
							App.returnState();
						}
					}
				});
				break;
				
			// The callback rechecks the game state because it may have changed while the question
			// was open. Answer 0 asks for a new game if both players can afford it; 1 leaves.
			case 987:
				nScene = 99;
				App.LoadQuestion(11, new MSEventHandler() {
					@Override
					public void onResult(int nResult) {
							if (netgame==null || ctrlBoard.isNormal() || player1==null || !player1.isNetLocal() 
									|| player2==null || !player2.isNetRemote()) {
								return ;
							}
							
							switch (nResult) {
								case 0:
									if (!netgame.canPlayable((m_player)player1)) {
										netgame.getBN().alert(GameView.getString(R.string.board_fmt_NoMana,player1.strName));
										break;
									}
									if (!netgame.canPlayable((m_player)player2)) {
										netgame.getBN().alert(GameView.getString(R.string.board_fmt_NoMana,player2.strName));
										break;
									}
									netgame.RequestNewGame();
									break;
								case 1: clearMemory(); App.returnState(); break;
							}
					}
				});
				break;
				
			// The opponent's new-game request, answered by the local host only: accepting restarts
			// with both ids, otherwise it is declined.
			case 988:
				nScene = 99;
				if (netgame==null || ctrlBoard.isNormal() || player1==null || !player1.isNetLocal() 
						|| player2==null || !player2.isNetRemote()) break;
				
				App.strRData[0] = player2.strName;
				App.LoadQuestion(37, new MSEventHandler() {
					@Override
					public void onResult(int nResult) {
						if (netgame==null || ctrlBoard.isNormal() || player1==null || !player1.isNetLocal() 
								|| player2==null || !player2.isNetRemote()) return ;
						
						if (nResult==0) {
							netgame.RestartGame(player1.idDB, player2.idDB);
						} else {
							netgame.DeclineNewGame();
						}
					}
				});
				nScene = 989;
				break;
			case 989:
				nScene = 99;
				break;
				
			case 990:
				nScene = 99;
				if (netgame==null || !ctrlBoard.isNormal() || player1==null || !player1.isNetLocal() 
						|| player2==null || !player2.isNetRemote()) break;
				
				App.strRData[0] = player2.strName;
				App.LoadQuestion(27, new MSEventHandler() {
					@Override
					public void onResult(int nResult) {
						if (netgame==null || !ctrlBoard.isNormal() || player1==null || !player1.isNetLocal() 
								|| player2==null || !player2.isNetRemote()) return ;
						netgame.ReplyDraw(nResult==0);
					}
				});
				break;
				
			case 992:
				nScene = 99;
				// At most three draw offers per game: nDrawTry counts sent requests and is reset
				// by _init and onRestartGame; later offers get question 39.
				if (nDrawTry<=2) {
					App.LoadQuestion(38, new MSEventHandler() {
						@Override
						public void onResult(int nResult) {
							if (nResult==0 && netgame!=null && ctrlBoard.isNormal() && player1!=null && player1.isNetLocal() 
									&& player2!=null && player2.isNetRemote()) {
								netgame.RequestDraw();
								nDrawTry++;
							}
						}
					});
				} else App.LoadQuestion(39);
				break;

			case 994:
				// nParam 0 continues to the quit handling in 998.
				if (App.nParam==0) {
					nScene = 998;
					break;
				}
				nScene = 99;
				break;
			case 995:
				nScene = 99;
				App.LoadQuestion(32, new MSEventHandler() {
					@Override
					public void onResult(int nResult) {
						if (nResult==0 && netgame!=null && ctrlBoard.isNormal() && player1!=null && player1.isNetLocal() 
								&& player2!=null && player2.isNetRemote()) {
							netgame.Giveup(false);
						}
					}
				});
				break;
				
			// The side to move loses: result 0 when the winner is on side true, else 2.
			case 996:
				_winner = waitingPlayer.player; _loser = thinkingPlayer.player;
				stopGame(!waitingPlayer.bSide?2:0);
				App.strRData[0] = thinkingPlayer.player.strName;
				App.LoadQuestion(26);
				nScene = 1;
				break;
				
			// Offline clock expiry: as 996, but the tournament clocks are also saved.
			case 997:
				_winner = waitingPlayer.player; _loser = thinkingPlayer.player;
				stopGame(!waitingPlayer.bSide?2:0);
				reserveTourGame();
				App.strRData[0] = thinkingPlayer.player.strName;
				App.LoadQuestion(24);
				nScene = 1;
				break;
				
			case 998:
				// Confirmed quit: with no winner yet, a local network player concedes and tells
				// the server, otherwise the side to move loses; then the end-of-game state runs.
				if (App.nParam==0) {
					if (_winner==null) {
						if (player1.isNetLocal()) {
							_winner = player2; _loser = player1;
							if (netgame!=null) netgame.Giveup(false);
						} else {
							_winner = waitingPlayer.player; _loser = thinkingPlayer.player;
						}
					}
					nState = BOARD_EOG;
				} else	nScene = 1;
				break;
				
			// Opens the submenu on top of play.
			case 999:
				callState(BOARD_SUBMENU);
				break;

		}
	}
	
	// last move sent to the network opponent, kept for resending
	int _nMove = 0;
	int _fLastMove = 0;

	/**
	 * Ends the turn: stops the mover's clock and swaps turn. With a nonzero fLastMove it adds
	 * check flags, announces and records the move under the mover's side and, for a local network
	 * mover, sends it packed as onUpdated expects and arms a resend after 1 s. The new mover's
	 * clock starts here only for nClientVersion 0; otherwise onAckUpdated starts it.
	 */
	void _eot() {
		int tElapsedSec = thinkingPlayer.startThinking(false);
		
		ctrlBoard.enableSide(thinkingPlayer.bSide, false);
		CtrlPlayerInfo _tmp = thinkingPlayer;
		thinkingPlayer = waitingPlayer;
		waitingPlayer = _tmp;
		if (ctrlBoard.fLastMove!=0) {
			ctrlBoard.fLastMove |= getCheckParam();
	    	performSpeechOnMove(ctrlBoard.fLastMove);
	        addRecord(waitingPlayer.bSide, ctrlBoard.fLastMove);
	        if (waitingPlayer.player.isNetLocal() && netgame!=null) {
	        	// Example: 12 s used at record position 5 gives (12<<16)|5.
	        	int nMove = ((tElapsedSec&0xffff)<<16)|(ctrlRecord.nRecordPosition&0xffff);
				netgame.Update(nMove, ctrlBoard.fLastMove);
				_nMove = nMove;
				_fLastMove = ctrlBoard.fLastMove;
		        tResend = System.currentTimeMillis()+1000;
	        }
	        reserveTourGame();
		}
		if (thinkingPlayer.nClientVersion==0) thinkingPlayer.startThinking(true);
	}
	
	/**
	 * Offline tournaments save both clocks after each move so _prepare can resume the game; each
	 * half holds time left, at least 0, in bits 0-23 and extensions from bit 24.
	 */
	void reserveTourGame() {
		if (myTour!=null && netgame==null) {
			// player1 in the low 32 bits, player2 in the high 32 bits
        	long Linfo = 0;
        	Linfo |= Math.max(0,playerinfo2.getTimeLeft());
        	Linfo |= ((long)playerinfo2.nExtendLeft)<<24;
        	
        	Linfo <<= 32;
        	Linfo |= Math.max(0,playerinfo1.getTimeLeft());
			Linfo |= ((long)playerinfo1.nExtendLeft)<<24;
			
			ctrlRecord.saveTempRecord(Linfo);
		}
	}
	
	/**
	 * Maps a winner to a result by side: side true wins give 0, side false 2, null a draw.
	 * Example: player1 on side false winning gives 2.
	 */
	void stopGame(s_player winner) {
		if (winner==null) stopGame(1);
		else if (winner==playerinfo1.player) stopGame(!playerinfo1.bSide?2:0);
		else stopGame(!playerinfo2.bSide?2:0);
	}
	
	/**
	 * Finishes the game once; a closed record makes later calls return at once. It locks both
	 * sides and clocks, pauses or draws the board in tournaments, speaks and records the result,
	 * and in network games posts it; the local host reports winnerID (0 on a draw) and charges
	 * -50. Offline non-training wins set nTalkSequence to the hello type plus 10, swapping 0 and 6
	 * when player1 won.
	 */
	void stopGame(int fResult) {
		if (ctrlRecord.isGameClosed()) return;
		
		ctrlBoard.enableSide(true, false);
		ctrlBoard.enableSide(false, false);
		playerinfo1.startThinking(false);
		playerinfo2.startThinking(false);
		
		if (myTour!=null) {
			ctrlBoard.setBoardState((fResult!=1)?CtrlBoard.MODE_PAUSED:CtrlBoard.MODE_DRAW);
			resetActionMenu();
		}
		
		String strMsg = "";
		int winnerID = 0;
		
		if (_winner!=null) winnerID = _winner.idDB;
		
		switch (fResult) {
			case 0: strMsg = GameView.getString(R.string.board_fmt_Victory,mainState.getSideName(true)); break;
			case 2: strMsg = GameView.getString(R.string.board_fmt_Victory,mainState.getSideName(false)); break;
			case 1: strMsg = GameView.getString(R.string.board_btn_Draw); winnerID = 0; break;
		}
		
		doSpeech(strMsg, Locale.getDefault(), false);
			
		ctrlRecord.closeGame();
        addRecord(strEndMsg[fResult]+" "+strMsg,false);
        
        if (netgame!=null) {
        	addTalk("&F12&&h34&&v38&&g1303&"+strMsg+"&F16&&n&");
    		if (player1.isNetLocal()) {
    			netgame.UpdateResult(winnerID);
    			netgame.getNL().registerAckUpdateDataHandler(new MSNetwork.AckResult() {
    				@Override
    				public void on(int nResult) {
    					netgame.getNL().registerAckUpdateDataHandler(null);
    					if (BattleNet.my.nMana!=nResult) {
    						BattleNet.my.nMana=nResult;
    						addTalk(GameView.getString(R.string.board_fmt_EndGame,nResult));
    					}
    				}
    			});
    			netgame.RequestCharge(myTour.nTourBonus, -50);
    		}
        }
        else 
        if ((!bTrainMode) && fResult!=1) {
        	nTalkSequence = getHelloType(player2, player1);
        	if (_winner == player1) {
        		if (nTalkSequence==0) nTalkSequence = 6; else
        		if (nTalkSequence==6) nTalkSequence = 0;
        	}
        	nTalkSequence += 10;
        }
	}
	
	/**
	 * Announces a forced mate in nMove moves. In janggi nMove must be 1 to 6 to index the number
	 * words; the Korean locale hears a Korean phrase, others a short English word, and the English
	 * text goes to chat.
	 */
	void doMateWarnning(int nMove) {
		String[] strNumber = {"다음 수","두","세","네","다섯","여섯"};
		if (bChess) {
			String strMsg = doSpeech("Checkmate in "+(nMove==1?"next":Integer.toString(nMove))+" moves",Locale.US, false);
			addTalk(GameView.getString(R.string.board_fmt_ai_notify, strMsg));
		} else {
			if (nMove<=0) return;
			String strMsg;
			if (Locale.getDefault().equals(Locale.KOREA)) {
				doSpeech(strNumber[nMove-1]+(nMove>1?" 수 안":"")+"에 외통입니다",Locale.KOREA,false);
			} else {
				doSpeech("Wai-Tong",Locale.US, true);
			}
			strMsg = doSpeech("Wai-Tong in "+(nMove==1?"next":Integer.toString(nMove))+" moves", Locale.US, false);
			addTalk(GameView.getString(R.string.board_fmt_ai_notify, strMsg));
		}
	}
	
	/**
	 * Speaks the flags set by getCheckParam: bits 28 and 29 together for mate, bit 28 for check,
	 * bit 29 alone for the janggi answer to check; otherwise bits 20-23 values 2, 3 and 4 name
	 * chess special moves.
	 */
	void performSpeechOnMove(int oneMove) {
    	if ((oneMove & 0x30000000) == 0x30000000) {
			if (bChess) doSpeech("Checkmate", Locale.US, true);
			else
			if (Locale.getDefault().equals(Locale.KOREA)) {
				doSpeech("외통",Locale.KOREA, true);
			} else
				doSpeech("Wai-Tong",Locale.US, true);
		} else
		if ((oneMove & 0x10000000) == 0x10000000) {
			if (bChess) doSpeech("Check",Locale.US, true);
			else
			if (Locale.getDefault().equals(Locale.KOREA)) {
				doSpeech("장군",Locale.KOREA, true);
			} else
				doSpeech("Jang-Gun",Locale.US, true);
		} else
		if ((oneMove & 0x20000000) == 0x20000000) {
			if (!bChess) {
				if (Locale.getDefault().equals(Locale.KOREA)) {
					doSpeech("멍군",Locale.KOREA, true);
				} else
					doSpeech("Mung-Gun",Locale.US, true);
			}
		} else {
			switch (oneMove & 0xf00000) {
				case 0x200000: doSpeech("EnPassant", Locale.US, true); break;
				case 0x300000: doSpeech("King Side Castling", Locale.US, true); break;
				case 0x400000: doSpeech("Queen Side Castling", Locale.US, true); break;
			}
		}
	}
	
	/**
	 * Shows the text on the board and speaks it; returns it so callers can also post it to chat.
	 */
	String doSpeech(String strSpeech, Locale loc, boolean bFlush) {
		ctrlBoard.setBoardMessage(strSpeech, bFlush);
		GameView.doSpeech(strSpeech, loc, bFlush);
		return strSpeech;
	}
	
	/**
	 * Called after the turn swap, so it tests the new mover: mate 0x30000000, check 0x10000000,
	 * and in janggi 0x20000000 when the previous record was a check and the king is safe now.
	 */
	int getCheckParam() {
		mainAI.recalcMove(thinkingPlayer.bSide);
		if (mainAI.isCheckMated(thinkingPlayer.bSide)) return 0x30000000;
		if (!mainAI.isKingSafe(thinkingPlayer.bSide)) return 0x10000000;
		if (!bChess)
			if (ctrlRecord.wasChecked())
				return 0x20000000;
		return 0;
	}
	
	/**
	 * Checks the position before the side to move acts, in order: mate, no move, the opponent's
	 * king left attacked, repetition, over 50 unmarked history entries, then a pending mate
	 * warning and insufficient material. A finding ends the game or forces a pass and returns
	 * true, setting nScene where needed; a closed record only returns to idle.
	 */
	boolean isThereEvent() {
		boolean bEvent = true;
		
		if (!ctrlBoard.isNormal()) return false;
		if (thinkingPlayer==null || waitingPlayer==null) return false;
		
		mainAI.recalcMove(thinkingPlayer.bSide);
		if (mainAI.isCheckMated(thinkingPlayer.bSide)) {
			if (ctrlRecord.isGameClosed()) nScene = 1; else {
				_winner = waitingPlayer.player; _loser = thinkingPlayer.player;
				stopGame(!waitingPlayer.bSide?2:0);
			}
		} else 
		if (mainAI.selectOneMove() == Ai.NULL_MOVE) {
			if (bChess) {
				if (!ctrlRecord.isGameClosed()) {
					stopGame(1);
					App.LoadQuestion(29);
				}
				nScene = 1;
			} else {
				ctrlBoard.fLastMove = Ai.NULL_MOVE;
				mainAI.doMove(ctrlBoard.fLastMove);
				if (thinkingPlayer.player.isAI()) {
					App.strRData[0] = thinkingPlayer.player.strName;
					App.LoadQuestion(13);
				} else {
					App.LoadQuestion(14);
				}

				nScene = 2;
			}
		} else
		if (!mainAI.isKingSafe(waitingPlayer.bSide)) {
			// Both kings attacked leads to question 41 and scene 8 (edit); only the waiting king
			// attacked makes the mover pass.
			if (!mainAI.isKingSafe(!waitingPlayer.bSide)) {
				App.LoadQuestion(41);
				nScene = 8;
			} else if (ctrlRecord.isGameClosed()) nScene = 1; else {
				ctrlBoard.fLastMove = Ai.NULL_MOVE;
				mainAI.doMove(ctrlBoard.fLastMove);
				nScene = 2;
			}
		} else
		if (mainAI.isStalemated()) {
			// Repetition: chess draws, janggi is decided on material by refreeDecision.
			if (ctrlRecord.isGameClosed()) nScene = 1; else
			{
				if (bChess) {
					GameView.doSpeech("stale-mate",Locale.US, true);
					stopGame(1);
		    		App.LoadQuestion(30);
				} else {
					GameView.doSpeech(GameView.getString(R.string.board_nfy_3Repeat), Locale.getDefault(), true);
					refreeDecision();
					App.LoadQuestion(34);				
				}
	    		nScene = 1;
			}
		} else
		if (mainAI.history.getMarked() < mainAI.history.nSize-50) {
			if (ctrlRecord.isGameClosed()) nScene = 1; else
			{
				GameView.doSpeech("stale-mate",Locale.US, true);
				stopGame(1);
	    		App.LoadQuestion(31);
	    		nScene = 1;
			}
		} else {
			if (myTour==null && nCheckMateWarnning>0) {
				// The warning distance is halved; 5 announces 2.
				doMateWarnning(nCheckMateWarnning/2);
				nCheckMateWarnning = 0;
			}
			// Neither side can win and the waiting side can do no damage: newer clients in network
			// chess draw, otherwise material decides.
			if (!mainAI.canWin(waitingPlayer.bSide) && !mainAI.canWin(thinkingPlayer.bSide) 
								&& mainAI.getMaxDamage(waitingPlayer.bSide)==0) {
				if (ctrlRecord.isGameClosed()) nScene = 1; else
				if (waitingPlayer.nClientVersion>=Board.WJC3_CLIENT_VERSION
						&& thinkingPlayer.nClientVersion>=Board.WJC3_CLIENT_VERSION 
						&& bChess && netgame!=null) {
					GameView.doSpeech("stale-mate",Locale.US, true);
					stopGame(1);
		    		App.LoadQuestion(43);
				} else {
					refreeDecision();
					App.LoadQuestion(35);
					nScene = 1;
				}
			} else bEvent = false;
		}
		
		return bEvent;
	}
	
	/**
	 * Decides on material with a handicap for side false: 0.5 in chess, 1.5 in janggi. Example
	 * janggi: 72 against 70+1.5 = 71.5, so side true wins with result 0. player1 wins when the
	 * comparison matches its side, and the question text shows both scores and their order.
	 */
	void refreeDecision() {
		float ws, bs;
		ws = ctrlBoard.calcScore(true);
		bs = ctrlBoard.calcScore(false);
		bs += (bChess)?0.5f:1.5f;
		if ((ws > bs) == playerinfo1.bSide) {
			_winner = playerinfo1.player;
			_loser = playerinfo2.player;
		} else {
			_winner = playerinfo2.player;
			_loser = playerinfo1.player;
		}
		stopGame((ws>bs)?0:2);
		if (bChess) {
			String strBlack = GameView.getString(R.string.board_c_Black);
			String strWhite = GameView.getString(R.string.board_c_White);
			App.strRData[0] = GameView.getString(R.string.board_fmt_ChessRefWin, bs, ws);
			App.strRData[0] += "&c&"+((bs>ws)?strBlack:strWhite);
			App.strRData[0] += " > " + ((bs<=ws)?strBlack:strWhite);
		} else {
			App.strRData[0] = GameView.getString(R.string.board_fmt_JanggiRefWin, bs, ws);
			App.strRData[0] += "&c&"+((bs>ws)?"&F11&漢&F16&":"&F10&楚&F16&");
			App.strRData[0] += " > " + ((bs<=ws)?"&F11&漢&F16&":"&F10&楚&F16&");
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//SubMenu Section
	
	void drawSubMenuFrame(Graphics g) {
		String strInfo;
		if (myTour!=null) strInfo = myTour.strTour;
		else strInfo = GameView.getString(bVSMode?R.string.board_sm_2player:R.string.board_sm_Workout);
		App.misc.drawWindowFrame(g, GameView.cx-160, GameView.cy-100, 320, 200,strInfo,1);
	}
	
	/**
	 * Scene 0 builds the menu and falls into 99, which redraws the frame, and 1, which paints each
	 * tick. Buttons set the scene run once the called state returns: help 99, configuration 5,
	 * side swap 6, pass 7. 3 and 4 read quit answers and 999 closes the menu.
	 */
	void SubMenu(Graphics g) {
		switch (nScene) {
			case 0: {
				App.dimmScreen();
				
				drawSubMenuFrame(g);
				App.misc.addCloseButton(dlg, false);
				int vy = App.misc.vy;
			
				dlg.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_MENU0, 3), GameView.getString(R.string.board_sm_Help), false
						).registerClickHandler(new CtrlButton.ClickHandler() {
							@Override
							public void onClick(CtrlBase ctrl) {
								nScene = 99;
								App.nParam = 1;
								App.callState(2048);
							}
						}).setBounds(0, 0, App.misc.vw, 30))
						.align(App.misc.vx, vy, 20)
						;
				vy += 32;
				dlg.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_MENU0, 4), GameView.getString(R.string.Configuration), false
						).registerClickHandler(new CtrlButton.ClickHandler() {
							@Override
							public void onClick(CtrlBase ctrl) {
								nScene = 5;
								App.callState(1024);
							}
						}).setBounds(0, 0, App.misc.vw, 30))
						.align(App.misc.vx, vy, 20);
				vy += 32;
				// Side swap in training; in network games only onlookers get it, and it only flips
				// the view.
				if (bTrainMode || (netgame!=null && player1.isNetRemote() && player2.isNetRemote())) {
					dlg.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 4), GameView.getString((netgame==null)?R.string.board_sm_xchangeSide:R.string.board_sm_Upsidedown), false
							).registerClickHandler(new CtrlButton.ClickHandler() {
								@Override
								public void onClick(CtrlBase ctrl) {
									nScene = 6;
								}
							}).setBounds(0, 0, App.misc.vw, 30))
							.align(App.misc.vx, vy, 20);
					vy += 32;
				}
		
				// Passing is offered only in training while a human on this device is to move.
				if (bTrainMode && thinkingPlayer.player.isLocal()) {
					dlg.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_ACTION, 0), GameView.getString(R.string.board_sm_turnover), false
							).registerClickHandler(new CtrlButton.ClickHandler() {
								@Override
								public void onClick(CtrlBase ctrl) {
									nScene = 7;
								}
							}).setBounds(0, 0, App.misc.vw, 30))
							.align(App.misc.vx, vy, 20);
					vy += 32;
				}
			}
			case 99:
				drawSubMenuFrame(g);
				dlg.invalidate();
				nScene = 1;
			case 1: 
				g.setFontColor(0xffffff, Graphics.FNTBG_TRANSPARENT);
				dlg.paint(g);
				break;
				
			case 3:
				if (App.nParam == 0) {
					clearMemory();
					App.returnState();
					MainActivity.theActivity.showInterstitialAds();
					App.beginTransition();
				} else
					nScene = 99;
				break;

			// Answer 0 saves both clocks as reserveTourGame does and leaves; 1 concedes for the
			// side to move and stacks end of game under a new submenu; 2 returns to the menu.
			case 4: 
				switch (App.nParam) {
					case 0: {
						long Linfo = 0;
			        	Linfo |= Math.max(0,playerinfo2.getTimeLeft());
			        	Linfo |= ((long)playerinfo2.nExtendLeft)<<24;
			        	Linfo <<= 32;
			        	Linfo |= Math.max(0,playerinfo1.getTimeLeft());
			        	Linfo |= ((long)playerinfo1.nExtendLeft)<<24;
						ctrlRecord.saveTempRecord(Linfo);
						clearMemory();
						App.returnState();
						MainActivity.theActivity.showInterstitialAds();
						return;
					}
					case 1: _winner = waitingPlayer.player; _loser = thinkingPlayer.player;
							returnState(); callState(BOARD_EOG); callState(BOARD_SUBMENU); return;
					case 2: nScene = 99; return;
				}
				break;
			case 5: 
				nScene = 99;
				// Configuration may have changed the AI level or the piece set.
				if (bTrainMode && !bVSMode) {
					player2.strName = GameView.getStringArray(R.array.ai_level)[App.nTrainAILevel];
					player2.ai = Board.RatedAI[App.nTrainAILevel];
					mainAI.loadTP(player2.ai/25);
				}
				releaseImage();
				loadImage();
				break;
				
			case 6:
				// Offline both players change sides, so the board is reversed when player1 ends on
				// side false.
				if (netgame==null) {
					
					playerinfo1.bSide = !playerinfo1.bSide; 
		        	playerinfo2.bSide = !playerinfo2.bSide;
				
					mainState.bReverseMode = !playerinfo1.bSide;
				} else {
					mainState.bReverseMode = !mainState.bReverseMode;
				}
				ctrlBoard.UpdatePosition(false);
				nScene = 999;
				break;

			// Pass: the AI pause is lifted, a NULL_MOVE is played and the turn ends.
			case 7:
				CtrlPlayerInfo.bPaused = false;
				ctrlBoard.fLastMove = Ai.NULL_MOVE;
				mainAI.doMove(ctrlBoard.fLastMove);
				_eot();
				nScene = 999;
				break;

			case 999:
				{
					cmdBar.invalidate();
					ctrlBoard.invalidate();
					returnState(); 
				}
				break;
		}
	}

}
