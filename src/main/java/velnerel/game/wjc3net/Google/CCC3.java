/*
 * Runs the app's screens as a state machine driven by the per-frame OnDraw. nGameState picks the
 * screen method, and nScene is that screen's step: 0 builds controls into the shared dlg popup, 1
 * paints it and takes input, and 2 or 999 closes it. OnDraw resets nScene, nAniTicker and dlg's
 * children whenever the state changes. Dialogs take their text from txt, with substitution values
 * in nRData and strRData; the chosen item comes back in nParam and goes to GameAnswer or an
 * MSEventHandler. Settings and piece or pattern unlocks are kept in the "CCC3cfg" record, which
 * LoadConfiguration and SaveConfiguration must read and write in the same field order.
 */
package velnerel.game.wjc3net.Google;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.util.Random;
import java.util.Stack;

import velnerel.lib.CtrlAD;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlDragBar;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.CtrlSaveLoadDlg;
import velnerel.lib.CtrlSlideShow;
import velnerel.lib.CtrlStatic;
import velnerel.lib.CtrlTab;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.IntroVelnerel;
import velnerel.lib.MSEventHandler;
import velnerel.lib.MSUriReciever;
import velnerel.lib.TextFile;
import velnerel.lib.Wipi_RMS_File;
import velnerel.lib.defkey;

public class CCC3 extends GameView implements CtrlWheelMenu.MenuHandler {
	Graphics _dbg;
	TextFile txt = new TextFile();
	/**
	 * Shared popup that every screen fills with child controls; a tap when it has no children
	 * closes the current question dialog by moving to scene 2.
	 */
	CtrlPopup dlg = new CtrlPopup(){
		@Override
		protected boolean pointerPressed(int px, int py) {
			if (!hasChild()) {	//클릭후 제거
				CCC3.this.nScene = 2;
				return true;
			}
			return false;
		};
	};
	
	Misc misc = new Misc();
	Random rnd = new Random();
	
	Board board = null;
	BattleNet net = null;
	CtrlWheelMenu mvMenu = null;
	Image imgFace = null;

	/**
	 * Snapshots of volFX and bText2Speech taken when the options screen opens; updateOptionData
	 * compares against _bT2S to detect a change to the speech toggle.
	 */
	int _volFX;
	boolean _bT2S;
	boolean bDoFirst, bTalk;
	int nPattern, nMaxPattern, nTrainAILevel, nZoomLevel;
	int[] nPieceType = {0, 0};
	int nTargetClass, nTimeLimit = 3, oldBingoLine = 0;
	int nHelpDetail;
	String strUpdateURL;
	int nLastMainSelected = 0;
	boolean bRTS = true;
	boolean bLowMemory = false;
	boolean bRedrawIM = false;
	boolean bAuthFail = false;
	
	// bitmasks of unlocked piece styles
	int nSpecialOpenJ = 1;
	int nSpecialOpenC = 1;
	
	int nDefaultMusic;
	
	/**
	 * Zoom factors indexed by nZoomLevel, so the level must stay in 0..4; for example, level 1
	 * gives fMaxZoomRate 1.5.
	 */
	float fZoomRate[] = {1.f, 1.5f, 1.8f, 2.0f, 3.0f};
	
	Time tExpired = new Time();
    long _tmAutoClose = -1;					//auto-close time in ms, -1 for none

    int nDefaultSelect;
	CtrlSaveLoadDlg ctrlSaveLoadDlg;
	CtrlRecordList ctrlRecord;
	
	int nParam;
	int nQScene;
	
	int _DialogHeight = 0, _DialogWidth = 0;
	MSEventHandler iHandler;
	int nDialogFrameType = 0;
	
	/**
	 * Substitution values handed to CtrlRichTextBox along with the scene text; GameQWindow nulls
	 * every strRData entry when a dialog closes, so they must be filled just before LoadQuestion.
	 */
	int[] nRData = new int[10];
	String strRData[] = new String[10];
	
	/**
	 * Holds the screen area under each open question dialog, pushed when the dialog is built and
	 * popped when it closes, so nested dialogs restore in reverse order.
	 */
	Stack<Image> imgStack = new Stack<Image>();
	/**
	 * Deadline or reference time in SystemClock.uptimeMillis units, used by the intro and title
	 * screens.
	 */
	long nTimeSeq = 0;

	/**
	 * Starts at state 257 (GameFront1), seeds the random generator, sets up images and loads
	 * settings; if the settings record can't be read, the defaults LoadConfiguration just applied
	 * are written out at once.
	 */
	public CCC3(Context c, Handler h) {
		super(c, h);
		
		dlg.setBounds(0, 0, ASW, ASH);
		board = new Board(this);
		net = new BattleNet(this);
		nGameState = 257;
		randomize();
		
		png.initPNG(msr);
		misc.initMisc(this);
		CtrlBase.png = png;
		
		nGameState = 257;
		if (!LoadConfiguration()) {
			SaveConfiguration();
		}
		
		// Loads the face picture from the same file that FaceRegister writes.
		imgFace = Image.createImage("myFace.png");
    }
	
	void clear(Graphics g, int RGB) {
		g.setColor(RGB);
		g.fillRect(0, 0, ASW, ASH);
	}
	
	/**
	 * Reads settings in a fixed order that must match SaveConfiguration field for field; any read
	 * failure, or a missing record, replaces every field with the defaults below and makes the
	 * method return false.
	 */
	public boolean LoadConfiguration() {
		boolean bResult = false;
		Wipi_RMS_File rms = new Wipi_RMS_File();
		if (rms.open("CCC3cfg", false)) {
			bResult = true;
			try {
				volMusic = rms.readInt();
				volFX = rms.readInt();
				bText2Speech = rms.readBool();
				CtrlSaveLoad.bUsingSDCard = rms.readBool();
				nZoomLevel = rms.readInt();
				nTrainAILevel = rms.readInt();
				
				bDoFirst = rms.readBool();
				bTalk = rms.readBool();
				nPattern = rms.readInt();
				rms.readIntArray(nPieceType);
				nSpecialOpenC = rms.readInt();
				nSpecialOpenJ = rms.readInt();
				nMaxPattern = rms.readInt();
				
				nTimeLimit = rms.readInt();
				oldBingoLine = rms.readInt();
				
			} catch(Exception e) {
				bResult = false;
			}
			rms.close();
		}
		if (!bResult) {
			volMusic = 50;
			volFX = 50;
			bText2Speech = false;
			CtrlSaveLoad.bUsingSDCard = false;
			nZoomLevel = 1;
			nTrainAILevel = 1;
			
			bDoFirst = true;
			bTalk = true;
			nPattern = 0;
			nPieceType = new int[] { 0, 0 };
			nSpecialOpenC = nSpecialOpenJ = 1;
			nMaxPattern = 5;
			
			nTimeLimit = 3;
			oldBingoLine = 0;
		}
		
		//one-time asset copy for client version 1
		if (nTimeLimit < 9 && def.nClientVersion == 1) {
			try {
				CtrlSaveLoad.copyAssetFiles2System("dataSaveAs", null);
				nTimeLimit = 9;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Applies the loaded zoom level; with the default level 1 this is 1.5.
		fMaxZoomRate = fZoomRate[nZoomLevel];
		return bResult;
	}
	
	/**
	 * Sets tExpired to the stored timestamp plus one day (24 * 3600 * 1000 = 86,400,000 ms);
	 * isExpired then reports whether the current time is past it.
	 */
	public boolean LoadLicense() {
		Wipi_RMS_File rms = new Wipi_RMS_File();
		if (rms.open("License", true)) {
			tExpired.set(rms.readLong() + 24 * 3600 * 1000);
			rms.close();
		}
		
    	return false;
    }
    
    boolean isExpired() {
    	Time tNow = new Time();
    	tNow.setToNow();
		return tNow.after(tExpired);
    }
    
    /**
     * Stores the current time in milliseconds, which LoadLicense later reads back as the start of
     * the one-day window.
     */
    public void SaveLicense() {
    	Wipi_RMS_File rms = new Wipi_RMS_File();
		if (rms.open("License", true)) {
			Time tNow = new Time();
			tNow.setToNow();
			rms.writeLong(tNow.toMillis(true));
			rms.close();
		}
    }

	public void SaveConfiguration() {
		Wipi_RMS_File rms = new Wipi_RMS_File();
		if (rms.open("CCC3cfg", true)) {
			rms.writeInt(volMusic);
			rms.writeInt(volFX);
			rms.writeBool(bText2Speech);
			rms.writeBool(CtrlSaveLoad.bUsingSDCard);
			
			rms.writeInt(nZoomLevel);
			rms.writeInt(nTrainAILevel);
			rms.writeBool(bDoFirst);
			
			rms.writeBool(bTalk);
			rms.writeInt(nPattern);
			rms.writeIntArray(nPieceType);
			rms.writeInt(nSpecialOpenC);
			rms.writeInt(nSpecialOpenJ);
			rms.writeInt(nMaxPattern);
			rms.writeInt(nTimeLimit);
			rms.writeInt(oldBingoLine);
			rms.close();
		}
	}
	
	/**
	 * Piece styles 0..5 are checked against the unlock bitmask for chess or janggi; any style
	 * above 5 counts as available. For example, nSpecialOpenC = 5 (binary 101) allows styles 0 and
	 * 2.
	 */
	boolean isAvailPiece(int nPieceType, boolean bChess) {
		if (nPieceType <= 5) {
			if (bChess)
				return (nSpecialOpenC & (1 << nPieceType)) != 0;
			else
				return (nSpecialOpenJ & (1 << nPieceType)) != 0;
		}
		return true;
	}
	
	/**
	 * Sets the style's bit; the change is stored only when SaveConfiguration runs, as givePresent
	 * does.
	 */
	void unlockPiece(int nPieceType, boolean bChess) {
		if (bChess)
			nSpecialOpenC |= 1 << nPieceType;
		else
			nSpecialOpenJ |= 1 << nPieceType;
	}
	
	public CCC3 getApp() {
		return this;
	}
	
	public void randomize() {
		rnd.setSeed(System.currentTimeMillis());
	}
	
	/**
	 * Returns a value in 0..nWidth-1 by taking the absolute value of the remainder; nWidth must
	 * not be zero, because % by zero throws ArithmeticException.
	 */
	public int getRnd(int nWidth) {
		return Math.abs(rnd.nextInt() % nWidth);
	}

	@Override
	public void OnStart() {
		super.OnStart();
	}
	
	/**
	 * Saves settings before tearing down, so changes made during play that were not saved yet are
	 * kept.
	 */
	@Override
	public void OnDestroy() {
		SaveConfiguration();
		super.OnDestroy();
	}
	
	public void resetClip(Graphics g) {
		g.setClip(0, 0, ASW, ASH);
	}
	
	void LoadQuestion(int nQScene) {
		LoadQuestion(nQScene, null);
	}
	
	/**
	 * Opens a question dialog by entering state 8192 (GameQWindow). nDefaultSelect and
	 * nDefaultMusic are reset after the state call, so a caller that wants a preset selection or
	 * sound must set them after this returns. iHandler, if given, receives the chosen index on
	 * close.
	 */
	void LoadQuestion(int nQScene, MSEventHandler iHandler) {
		this.iHandler = iHandler;
		txt.read(0, 0);
		this.nQScene = nQScene;
		callState(8192);
		_tmAutoClose = -1;
		nDefaultSelect = -1;
		nDefaultMusic = -1;
	}
	
	/**
	 * Opens a help dialog through the same GameQWindow path, closing it automatically 3000 ms from
	 * now. Unlike LoadQuestion, it keeps the current iHandler, nDefaultSelect and nDefaultMusic.
	 */
	void LoadHelp(int nHScene) {
		txt.read(0, 100);
		nQScene = nHScene;
		callState(8192);
		_tmAutoClose = System.currentTimeMillis() + 3000;
	}
	
	/**
	 * Scene 0 builds the dialog on its first tick and then draws the frame animation each tick
	 * until misc.drawPopupFrame returns true. The default case paints the dialog and checks the
	 * auto-close time. Scene 2 reports nParam, returns to the previous state and restores the
	 * saved background.
	 */
	void GameQWindow(Graphics g) {
		switch (nScene) {
		case 0: {
			// OnDraw resets nAniTicker to 0 on entering this state or scene, so this block runs
			// only on the first frame of scene 0.
			if (nAniTicker == 0) {
				g.setFontColor(0xFFFFFF, Graphics.FNTBG_TRANSPARENT);
				_DialogWidth = 320; _DialogHeight = 200;
				CtrlRichTextBox ctrl = new CtrlRichTextBox(cx - _DialogWidth / 2 + 5, cy - _DialogHeight / 2 + 12, _DialogWidth - 10, _DialogHeight - 24, true) {
					public boolean OnSelChange(int nNewSelect) {
						super.OnSelChange(nNewSelect);
						// The chosen line becomes nParam, which iHandler or GameAnswer reads after
						// the close in scene 2.
						CCC3.this.nParam = nSelect;
						CCC3.this.nScene = 2;	//close
						return true;
					}
				};
				ctrl.setNewText(txt, nQScene, nRData, strRData);
				dlg.addChild(ctrl);
				// A preset selection wins; otherwise the scene's first integer argument gives the
				// initial selection, and its third argument chooses the frame style.
				if (nDefaultSelect >= 0)
					ctrl.nSelect = nDefaultSelect;
				else
					ctrl.nSelect = txt.getIntArg(0);
				nDialogFrameType = txt.getIntArg(2);
				
				// nDefaultMusic, when set, wins over the scene's sound; a scene value of 999 plays
				// nothing, and otherwise value n plays fx00 + n - 1.
				if (txt.getIntArg(1) > 0 || nDefaultMusic >= 0) {
					if (nDefaultMusic >= 0)
						playEffect(nDefaultMusic);
					else
					    if (txt.getIntArg(1) != 999)
					    	playEffect(R.raw.fx00 + txt.getIntArg(1) - 1);
					// Bumping the ticker here means drawPopupFrame sees 1, not 0, on the frame
					// where a sound started.
					nAniTicker ++;
				}
				// Shrinks the dialog to fit its text: an actual height of 100 makes the text box
				// 106 tall, centered at cy - 53, and the frame 112 tall.
				if (ctrl.getActualHeight() < ASH) {
					_DialogHeight = ctrl.getActualHeight() + 6;
					ctrl.setBounds(ctrl.x, cy - _DialogHeight / 2, ctrl.width, _DialogHeight);
					_DialogHeight += 6;
				}
				// keep what is under the dialog so it can be restored on close
				imgStack.push(g.getImage(cx - _DialogWidth / 2 - 1, cy - _DialogHeight / 2 - 1, _DialogWidth + 1, _DialogHeight + 1));
			} else
				if (!imgStack.isEmpty()) {
					g.drawImage(imgStack.peek(), cx - _DialogWidth / 2 - 1, cy - _DialogHeight / 2 - 1, 20);
				}
			switch (nDialogFrameType) {
			case 0:
				if (!misc.drawPopupFrame(g, cx - _DialogWidth / 2, cy - _DialogHeight / 2, _DialogWidth, _DialogHeight, nAniTicker, 0) )
					return;
				break;
			case 1:
				g.setFontColor(0xFFFFFF, 0);
				if (!misc.drawPopupFrame(g, cx - _DialogWidth / 2, cy - _DialogHeight / 2, _DialogWidth, _DialogHeight, nAniTicker, 1) )
					return;
				break;
			}
			// Reached only after the frame animation reports done; moves to the painting case.
			nScene++;}
			break;
		default: {
			nScene = 1;
			g.setFontColor(0xFFFFFF, 0);
			dlg.paint(g);
			if ( (_tmAutoClose != -1) && System.currentTimeMillis() > _tmAutoClose) nScene = 2;	//close
			}
			break;
		// The handler runs before returnState and before strRData is cleared, so it can still read
		// the substitution strings.
		case 2: {
			if (iHandler != null)
				iHandler.onResult(nParam);
			returnState();
			for (int i = 0 ; i < strRData.length ; i++)
				strRData[i] = null;
			if (!imgStack.isEmpty()) {
				g.drawImage(imgStack.pop(), cx - _DialogWidth / 2 - 1, cy - _DialogHeight / 2 - 1, 20);
			}
		}	break;
		}
	}
	
	/**
	 * Reads the talk text for a player and scene and returns it as a single string with nRData and
	 * strRData filled in.
	 */
	String LoadTalk(int nPlayer, int nQScene) {
		txt.read(2, nPlayer);
		txt.readScene(nQScene);
		return CtrlRichTextBox.makeString(txt.readWholeSceneText(), nRData, strRData);
	}
	
	IntroVelnerel im = null;
	/**
	 * Shows the intro for 3000 ms of uptime, then starts menu music and switches to state 512;
	 * case 0 falls through so the intro paints on its first frame.
	 */
	public void GameFront1(Graphics g) {
		switch (nScene) {
		case 0: {	//logo
			g.setFontSize(defkey.FONT_SIZE);
			initVoiceEngine();
			playMMFRaw(R.raw.fx_intro, false);
			im = new IntroVelnerel();
			nTimeSeq = SystemClock.uptimeMillis() + 3000;
			im.setBounds(0, 0, ASW, ASH);
			im.reset();
			nScene++;
		}	// falls through
		case 1:
			im.paint(g);
			if (nTimeSeq < SystemClock.uptimeMillis())
				nScene++;
			break;
		default:
			playMMFRaw(R.raw.misc11, true);
			nGameState = 512;
			im = null;
			break;
		}
	}
	
	/**
	 * Opens the download page only when nParam is 1; either way it returns to the previous state
	 * within the same frame.
	 */
	public void GameFront2(Graphics g) {
		switch (nParam) {
		case 1:
			goSKAFDownload("0000143140/0");
			break;
		}
		returnState();
	}
	
	public void GameFront3(Graphics g) {
		switch (nScene) {
		case 0: {
			mvMenu = null;
			nScene++;
			// Setting the reference 13000 ms in the past makes the 15000 ms check below fire 2
			// seconds after the title appears, and then every 15 seconds.
			nTimeSeq = SystemClock.uptimeMillis() - 13000;
			resetClip(g);
			misc.drawBackground(g);
			misc.drawCopyRight(g);
			
			Image img = png.prepareImages(PNGList.MSR_INTRO, 4);
			img.forceWidth(375);
			g.drawShadow(img, cx, cy, 10, 3);
			
			endTransition();
			}
			break;
		case 1:
			if (nTimeSeq + 15000 < SystemClock.uptimeMillis()) {
				showBriefMsg(getString(R.string.push_any_key));
				nTimeSeq = SystemClock.uptimeMillis();
			}
			break;
		default:
			nGameState = 512;
			break;
		}
	}
	
	public void redrawMenuBG(Graphics g, String strTitle) {
		misc.drawCover(g);
		misc.drawTitle(g, strTitle);
	}
	
	
	/**
	 * Only the root menu scene 1000 adds a picture, and only when bInit is true.
	 */
	public void drawAdditionalInfo(Graphics g, int nRootScene, boolean bInit) {
		//특정 메뉴별 추가 정보 그리기 위해
		switch(nRootScene) {
		case  1000: {
			if (bInit) {
				Image img = png.prepareImages(PNGList.MSR_INTRO, 4);
				img.forceWidth(200);
				g.drawShadow(img, 20, 140, 10, 6);
			}
			}
			break;
		}
	}
	
	/**
	 * The child with id 999 is shown and enabled everywhere except on the root menu.
	 */
	public void setOnTitleMenu(boolean bRoot) {
		dlg.getChildByID(999).setVisible(!bRoot);
		dlg.getChildByID(999).bDisabled = bRoot;
	}
	
	public void OnMenu(int nKeyScene) {
		setOnTitleMenu(nKeyScene == 1000); //Top Menu
		switch(nKeyScene) {
		case 1000:
			playMMFRaw(R.raw.misc11, true);
			break;
		case 1010:
			playMMFRaw(R.raw.misc09, true);
			break;
		case 1020:
			playMMFRaw(R.raw.misc11, true);
			break;
		}
	}
	
	/**
	 * Returns true only for 1020 and 1070; every other key scene starts its own state or action
	 * and returns false.
	 */
	public boolean OnOpenMenu(int nKeyScene) {
		switch(nKeyScene) {
		case 1010: {
			// Without a registered face the player is first sent to state 771 (FaceRegister),
			// which calls this method again with 1010 once a picture is saved.
			MainActivity.theActivity.ShowBanner(false);
			if (imgFace == null) {//no face image registered yet
				callState(771);
			} else {
				net.EnterBattleNet();
			}
			}
			break;
			
		case 1020:
		case 1070:
			return true;
			
		case 1030:
			nParam = 1;
			dimmScreen();
			callState(2048);
			break;
			
		case 1040:
			dimmScreen();
			callState(1024);
			break;
			
		case 1050: 
			nHelpDetail = 90;
			dimmScreen();
			callState(2049);
			break;
			
		case 1060:
			goGoogleSearch();
			break;
				
		// Odd key scenes choose chess and even ones janggi; the board's links to other players,
		// tournaments and net games are cleared so training starts fresh, and the board is reset
		// after entering state 65536.
		case 1300:
		case 1301:
			board.bChess = (nKeyScene == 1301);
			board.bTrainMode = true;
			board.bVSMode = false;
			board.player2 = null;
			board.myTour = null;
			board.netgame = null;
			callState(65536);
			board.resetState(Board.BOARD_PREPARE);
			break;
			
		case 1302:
		case 1303:
			board.bChess = (nKeyScene == 1303);
			board.bTrainMode = true;
			board.bVSMode = true;
			board.player2 = null;
			board.myTour = null;
			board.netgame = null;
			callState(65536);
			board.resetState(Board.BOARD_PREPARE);
			break;

		// Asks question 999 on top of state 8193; when the dialog closes, GameAnswer runs and
		// exits the process if the first choice (nParam 0) was picked.
		case 9999:
			returnState();
			callState(8193);
			LoadQuestion(999);
			break;
		}
		return false;
	}
	
	public String getMenuInfo(int nKeyScene) {
		return null;
	}

	/**
	 * The wheel menu is created once and kept across visits until GameFront3 clears it; case 0
	 * falls through so the menu paints in the frame it is built.
	 */
	void GameMenu(Graphics g) {
		switch (nScene) {
		case 0: {
			if (mvMenu == null) {
				mvMenu = new CtrlWheelMenu(this, 0, 8);
				mvMenu.setBounds(0, 0, ASW, ASH);
				mvMenu.doAction(2, 1000);
			}
			if (mvMenu.nAction == 0)
				mvMenu.doAction(0, 0);
			dlg.addChild(mvMenu);
			
			g.setFontSize(16);
			if (def.nClientVersion != 0) {

			};
			misc.addCloseButton(dlg, true);
			dlg.getChildByID(999).bVisible = false;
			endTransition();
			nScene++;}
		case 1:
			dlg.invalidate();
			dlg.paint(g);
			break;
		
		// Scenes 100 to 104 each open an external page and then go back to painting the menu.
		case 100:
			nScene = 1;
			goGoogleDownload("velnerel.game.TrainingFreeAD");
			break;
		case 101:
			nScene = 1;
			goGoogleDownload("velnerel.game.ms3.Google");
			break;
		case 102:
			nScene = 1;
			goGoogleDownload("velnerel.game.rs.Google");
			break;
		case 103:
			nScene = 1;
			goURL("http://social.example/studio/photo");
			break;
		case 104:
			nScene = 1;
			goURL("http://blog.example/studio");
			break;
				
		// Any other scene, such as 999 from the back key, is passed to the wheel menu as action 4.
		default:
			nScene = 1;
			mvMenu.doAction(4, 0);
			break;
		}
	}
	
	/**
	 * The list is built once from scene 0 of the help text, each line numbered from 1 and tagged
	 * with the integer argument of the same index, and kept in helplist until the screen is left
	 * with the back key.
	 */
	void GameHelpList(Graphics g) {
		switch (nScene) {
		case 0: {
			txt.read(1, nParam);
			misc.drawWindowFrame(g, cx - 160, cy - 100, 320, 200, txt.readNextLine(), 1);
			if (helplist == null) {
				helplist = new CtrlList(40, 3) {
					public void eraseBackground(Graphics g, int w, int h) {
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, w, h);
					}
					public boolean OnSelChange(int nNewSelect) {
						CCC3.this.nScene = 2;
						return super.OnSelChange(nNewSelect);
					}
				};
				helplist.setBounds(misc.vx, misc.vy, misc.vw, misc.vh);
				txt.readScene(0);
				for (int i = 0; ; i++) {
					String strLine = txt.readNextLine();
					if (strLine == null) break;
					helplist.addLine(txt.getIntArg(i), (i + 1) + "." + strLine);
				}
			}
			dlg.addChild(helplist);
			misc.addCloseButton(dlg, false);
			nScene++;}
		case 1:
			dlg.paint(g);
			break;
		// The selected line's tag decides the outcome: 999 returns to the menu, a value of 0 or
		// more opens that help page in state 2049, and a negative value stays on the list.
		case 2: {
			nScene = 1;
			nHelpDetail = helplist.getImageIndex(helplist.nSelect);
			if (nHelpDetail == 999) {
				returnState();
				break;
			}
			nRData[0] = 0;
			if (nHelpDetail >= 0) {
				callState(2049);
			}
			}
			break;
		default:
			helplist = null;
			returnState();	//back to main menu
			break;
		}
	}
	
	/**
	 * The page title is the first line of scene nHelpDetail, and the body is scene nHelpDetail +
	 * 1; page 90 also fills strRData with version and build text.
	 */
	void GameHelpDetail(Graphics g) {
		switch (nScene) {
		case 0: {
			txt.read(1, 1);
			txt.readScene(nHelpDetail);
			misc.drawWindowFrame(g, cx - 160, cy - 100, 320, 200, txt.readNextLine(), 1);
			CtrlRichTextBox ctrl = new CtrlRichTextBox(misc.vx, misc.vy, misc.vw, misc.vh, true);
			if (nHelpDetail == 90) {
				strRData[0] = "v " +getVersionName() + def.strCV[def.nClientVersion];
				strRData[1] = "Build " + getVersionCode(); 
			}
			ctrl.setNewText(txt, nHelpDetail +1, nRData, strRData);
			dlg.addChild(ctrl);
			misc.addCloseButton(dlg, false);
			nScene++;}
		case 1:
			g.setFontColor(0xFFFFFF, 0);
			dlg.paint(g);
			break;
		case 2:
			nScene = 999;	//ESCAPE
			// On page 90, choosing the first item asks question 83 on top of state 8193, so
			// GameAnswer handles the reply.
			if (nHelpDetail == 90){
				if (((CtrlRichTextBox)dlg.getChildByIndex(0)).nSelect == 0) {
					callState(8193);
					LoadQuestion(83);
				}
			}
			break;
		default:
			returnState();	//back to help list
			break;
		}
	}
	
	/**
	 * Stores the record control for GameSaveLoad and enters state 516 to save or 517 to load.
	 */
	void doRecordSaveLoad(boolean bSave, CtrlRecordList record) {
		ctrlRecord = record;
		callState(bSave ? 516 : 517);
	}
	
	void GameSaveLoad(Graphics g) {
		switch (nScene) {
		case 0: {
			dimmScreen();
			// A board HEIGHT of 7 marks a chess record and selects the chess label and "CB" tag;
			// any other height uses the janggi ones.
			boolean bSave = (nGameState == 516);
			ctrlSaveLoadDlg = new CtrlSaveLoadDlg(bSave, ctrlRecord.strTitle, (ctrlRecord.state.HEIGHT == 7) ? "CB" : "JB") {
				public void OnLoad(File saveTo) {
					if (ctrlRecord.OnLoad(saveTo, true)) {
						CCC3.this.nParam = 0;	//ok
						CCC3.this.nScene = 999;
					}
				}
				public void OnSave(File saveTo) {
					if (ctrlRecord.OnSave(saveTo, true)) {
						CCC3.this.nParam = 0;	//ok
						CCC3.this.nScene = 999;
					}
				}
				public void OnCancel() {
					CCC3.this.nParam = 1;	//cancel
					CCC3.this.nScene = 999;
				}
			};
			ctrlSaveLoadDlg.setText("[" + ((ctrlRecord.state.HEIGHT == 7) ? getString(R.string.Chess) : getString(R.string.Janggi)) + "]" + (bSave ? getString(R.string.Store) : getString(R.string.Load)));
			dlg.addChild(ctrlSaveLoadDlg);
			ctrlSaveLoadDlg.setBounds(cx - 160, cy - 100, 320, 200);
			ctrlSaveLoadDlg.recalcLayout();
			
			if (bSave) {
				g.setFontColor(0xFFFFFF, Graphics.FNTBG_DECOSTYLE);
				g.setFontSize(10);
				g.drawString(getString(R.string.Store_help), cx, ASH - 30, 3);
				g.setFontSize(defkey.FONT_SIZE);
			}
			// nParam starts as cancel (1) and becomes 0 only when a load or save succeeds, so
			// closing with the back key reports cancel.
			nParam = 1;	//cancel
			nScene = 1;
			}
			break;
		case 1:
			dlg.paint(g);
			break;
		case 2: {
			nScene = 1;
			}
			break;
		case 999:
			ctrlSaveLoadDlg = null;
			returnState();
			break;
		}
	}

	CtrlList helplist = null;
	int nOptionTab = 0;
	
	/**
	 * Builds four tabs in scene 0, copies the controls' values into the settings on every painted
	 * frame, and saves the configuration when the screen closes.
	 */
	void GameOption(Graphics g) {
		switch(nScene) {
		case 0: {
			
			misc.drawWindowFrame(g, cx - 160, cy - 100, 320, 200, getString(R.string.Configuration), 1);
			ctrlTab = new CtrlTab();
			ctrlTab.setBounds(misc.vx + 1, misc.vy + 1, misc.vw - 2, misc.vh  - 2);
			for(int i = 0 ; i < 4 ; i++) {
				setOptionCtrl(g, i);
			};
			misc.addCloseButton(dlg, false);
			
			_volFX = volFX;
			_bT2S = bText2Speech;
			dlg.addChild(ctrlTab);
			nScene = 1;
			}
			break;
		case 1:
			g.setFontColor(0xFFFFFF, 0);
			dlg.paint(g);
			updateOptionData();
			break;
		default:
			updateOptionData();
			SaveConfiguration();
			ctrlTab = null;
			returnState();	//back to main menu
			break;
		}
	}

	/**
	 * Reads only the visible tab, so a tab's values are picked up while that tab is shown. The
	 * child indices match the add order in setOptionCtrl, where each label comes before its
	 * control, which puts the controls at indices 1, 3 and 5.
	 */
	void updateOptionData() {
		CtrlBase ctrlPage = ctrlTab.getTab(ctrlTab.nSelect);
		switch(ctrlTab.nSelect) {
		case 0:	//사운드
			bText2Speech = (((CtrlMenu)ctrlPage.getChildByIndex(5)).nSelect == 0);
			// Speaks a confirmation only when the toggle changes, and warns if speech is switched
			// on but the current locale can't be spoken.
			if (_bT2S != bText2Speech) {
				doSpeech(getString(R.string.cfg_SpeechOn), true);
				_bT2S = bText2Speech;
				if (!canSpeakLocale() && _bT2S) {
					showBriefMsg(getString(R.string.cfg_SpeechUnavail));
				}
			} else 
				stopSpeech();
			
			break;
		case 1: //게임
			nPieceType[0] = ctrlPage.getChildByIndex(1).nSelect;
			nPieceType[1] = ctrlPage.getChildByIndex(3).nSelect;
			nPattern = ctrlPage.getChildByIndex(5).nSelect;
			break;
		case 2:
			nTrainAILevel = ((CtrlMenu)ctrlPage.getChildByIndex(1)).nSelect;
			bDoFirst = ((CtrlMenu)ctrlPage.getChildByIndex(3)).nSelect == 0;
			break;
		case 3:
			bTalk = ((CtrlMenu)ctrlPage.getChildByIndex(1)).nSelect == 0;
			CtrlSaveLoad.bUsingSDCard = ((CtrlMenu)ctrlPage.getChildByIndex(3)).nSelect == 0;
			nZoomLevel = ((CtrlMenu)ctrlPage.getChildByIndex(5)).nSelect; 
			// The zoom menu index goes straight into fZoomRate, so it must not exceed 4.
			fMaxZoomRate = fZoomRate[nZoomLevel];
			break;
		}
	}
	
	CtrlTab ctrlTab;
	
	/**
	 * Each tab adds its children as label and control pairs; updateOptionData and the storage
	 * check below depend on that order.
	 */
	void setOptionCtrl(Graphics g, int nTab) {
		int vx = 5, vy = 40, vw = misc.vw - vx * 2;
		CtrlBase tab = ctrlTab.addTab(getStringArray(R.array.cfg_tabs)[nTab]);
		switch(nTab) {
		case 0: {	//사운드
			//음악 볼륨
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_Music)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, 45, 80, 30);
			tab.addChild(new CtrlDragBar(0, 100, 10, volMusic) {
				public void OnSelChange(int nNewSelect) {
					super.OnSelChange(nNewSelect);
					volMusic = nNewSelect;
					setVolume(volMusic);
				}
			}).setBounds(80 + 5, 40 + 4, vw - 80, 36);
			vy += 35;
			
			//효과음 볼륨
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_FX)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, vy, 80, 40);
			tab.addChild(new CtrlDragBar(0, 100, 10, volFX) {
				// Compares against the old nSelect before super updates it, so the sample sound
				// plays only when the value actually moves.
				public void OnSelChange(int nNewSelect) {
					if (nNewSelect != this.nSelect) {
						volFX = nNewSelect;
						playEffect(R.raw.fx12);
					}
					super.OnSelChange(nNewSelect);
				}
			}).setBounds(80 + 5, 40 + 35 + 4, vw - 80, 36);
			vy += 40;
			
			//Text to speech 사용
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_Voice)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, vy, 80, 40);
			tab.addChild(new CtrlMenu(20, vx + 80, vy, 80, 40).setMenu(getString(R.string.cfg_menu_OnOff), bText2Speech ? 0 : 1));
			break;
		}
		case 1: {	//게임
			//초
			tab.addChild(new CtrlStatic(null, getString(R.string.Chess)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, 45, 80, 30);
			CtrlMenu chessGraphic = new CtrlMenu(36, 80 + 5, vy, vw - 80, 36);
			chessGraphic.setMenu(6, nPieceType[0]);
			// Each of the six styles is enabled only if its bit in the unlock mask is set (see
			// isAvailPiece).
			for(int i = 0 ; i < 6 ; i++) {
				chessGraphic.registerIcon(i, png.prepareImages("imgC" + i, 6)).zoom(0.35f, 0.35f);
				chessGraphic.bEnabled[i] = isAvailPiece(i, true);
			}
			chessGraphic.strHelpOnDisabled = getString(R.string.cfg_g_LockHelp);
			tab.addChild(chessGraphic);
			
			//장기
			tab.addChild(new CtrlStatic(null, getString(R.string.Janggi)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, 45 + 36, 80, 30);
			CtrlMenu janggiGraphic = new CtrlMenu(36, 80 + 5, vy + 36, vw - 80, 36);
			janggiGraphic.setMenu(6, nPieceType[1]);
			for(int i = 0 ; i < 6 ; i++) {
				janggiGraphic.registerIcon(i, png.prepareImages("imgJ" + i, 7)).zoom(0.5f, 0.5f);
				janggiGraphic.bEnabled[i] = isAvailPiece(i, false);
			}
			janggiGraphic.strHelpOnDisabled = getString(R.string.cfg_g_LockHelp);
			tab.addChild(janggiGraphic);
			
			//판 무늬
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_g_Background)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, 80 + 37, 80, 30);
			CtrlSlideShow<Image> bgGraphic = new CtrlSlideShow<Image>(false) {
				public void paintCell(Graphics g, Image e, int w, int h) {
					e.forceSize(w, -1);
					g.drawImage(e, 0, 0, 20);
				}
				public void paintSelectedForeground(Graphics g, Image e, int w, int h) {
					g.setColor(0xFFFFFF);
					g.drawRoundRect(0, 0, w, h);
				}
			};
			bgGraphic.setBounds(80 + 5, vy + 36 + 36, vw - 80, 40);
			bgGraphic.setPageSize(64, 36);
			bgGraphic.nSelect = nPattern;
			// Only the first nMaxPattern backgrounds are listed, so patterns unlocked by
			// givePresent show up here the next time the options open.
			for(int i = 0 ; i < nMaxPattern ; i++)
				bgGraphic.objs.add(png.prepareImages(PNGList.MSR_MISC, i));
			bgGraphic.recalcLayout();
			tab.addChild(bgGraphic);
			break;
		}
		case 2: {	//컴퓨터
			//컴퓨터 레벨
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_ai_level)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, vy + 10, 80, 40);
			tab.addChild(new CtrlMenu(20, vx + 80, vy + 10, vw - 80, 40).setMenu(getString(R.string.cfg_ai_level_menu), nTrainAILevel));
			
			//선후관계
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_ai_order)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, vy + 10 + 50, 80, 40);
			tab.addChild(new CtrlMenu(20, vx + 80, vy + 10 + 50, vw - 80, 40).setMenu(getString(R.string.cfg_ai_order_menu), bDoFirst ? 0 : 1));
			
			break;
		}
		case 3: {	//실행 환경
			//게임 도움말
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_rule_talk)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, vy + 10, 80, 40);
			tab.addChild(new CtrlMenu(20, vx + 80, vy + 10, 88, 40).setMenu(getString(R.string.cfg_menu_OnOff), bTalk ? 0 : 1));

			//데이터 저장 위치
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_rule_fileroot)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(5 + 80 + 88, vy + 10, 40, 40);
			tab.addChild(new CtrlMenu(20, 5 + 80 + 88 + 44, vy + 10, 88, 40).setMenu(getString(R.string.cfg_rule_fileroot_menu), CtrlSaveLoad.bUsingSDCard ? 0 : 1));
			// Without usable external storage the first choice is disabled, the menu is forced to
			// its second item and the flag is cleared.
			if (!CtrlSaveLoad.updateExternalStorageState()) {
				((CtrlMenu)tab.getChildByIndex(3)).bEnabled[0] = false;
				((CtrlMenu)tab.getChildByIndex(3)).nSelect = 1;
				CtrlSaveLoad.bUsingSDCard = false;
			}
			
			//줌 설정
			tab.addChild(new CtrlStatic(null, getString(R.string.cfg_rule_zoom)).setProperty(0xFFFFFF, 0, defkey.FONT_SIZE)).setBounds(vx, vy + 10 + 50, 80, 40);
			tab.addChild(new CtrlMenu(20, vx + 80, vy + 10 + 50, vw - 80, 40).setMenu(getString(R.string.cfg_rule_zoom_menu), nZoomLevel));			
			break;
		}
		}
		tab.setBounds(0, 0, misc.vw, misc.vh);
	}
	
	/**
	 * Returns to the previous state first, then acts only when the first choice (nParam 0) was
	 * picked for question 83 or 999.
	 */
	public void GameAnswer(Graphics g) {
		returnState();
		if (nParam == 0) {
			switch(nQScene) {
			case 83:
				callPhone("07000000000");
				break;
			case 999:
				System.exit(1);
				break;
			}
		}
	}
	
	void GameAD(Graphics g) {
		switch (nScene) {
		case 0:
			dlg.addChild(new CtrlAD() {
				public void OnCancel() {
					CCC3.this.nScene = 999;
				}
			}).setBounds(0, 0, ASW, ASH);
			nScene++;
			break;
		case 1:
			dlg.paint(g);
			break;
		default:
			returnState();
			break;
		}
	}
	
	/**
	 * Scene 0 opens the gallery and waits in scene 1 until the callback sets scene 2 with a 64x64
	 * image, or 999 when there is no image or loading fails.
	 */
	void FaceRegister(Graphics g) {
		switch (nScene) {
		case 0:
			nScene++;
			GameView.openGallery(new MSUriReciever() {
				public void onReceive(Uri uri) {
					if (uri != null) {
						try {
							imgRegister = Image.createImage(uri, 64, 64);
							CCC3.this.nScene = 2;
							return;
						} catch (Exception e) {
							Log.d("velnerel.lib", "take picture " + e.toString());
						}
					}
					CCC3.this.nScene = 999;
				}
			});
			break;
		case 1:
			break;
		case 2:
			// Saves the picture and reopens battle entry, which now finds imgFace set and goes
			// straight to the net screen.
			if (imgRegister != null) {
				imgRegister.write2File("myFace.png");
				imgFace = imgRegister;
				returnState();
				OnOpenMenu(1010);
			} else {
				nScene = 999;
			}
			break;
		default:
			// If no face was registered, the wheel menu gets action 4; images are then released
			// before returning.
			if (imgFace == null) mvMenu.doAction(4, 0);
			png.releaseAllImage();
			ResetWindow();
			returnState();
			break;
		}
	}
	
	Image imgRegister = null;
	/**
	 * Picks the reward by cycling oldBingoLine % 3 (janggi piece, chess piece, pattern) with piece
	 * style oldBingoLine / 3 + 1, then advances the count and saves. For example, with
	 * oldBingoLine 4 the reward is chess style 2.
	 */
	void givePresent() {
		givePresent(oldBingoLine % 3);
		oldBingoLine++;
		SaveConfiguration();
	}
	
	void givePresent(int nType) {
		switch(nType) { 
		case 0:
			// An already unlocked style falls back to a pattern; once the style index passes 5,
			// isAvailPiece always says yes, so only patterns remain, for example from oldBingoLine
			// 15 on.
			if (isAvailPiece(oldBingoLine / 3 + 1, false)) {
				givePresent(2);
			} else {
				unlockPiece(oldBingoLine / 3 + 1, false);
				strRData[0] = getString(R.string.prsnt_JPiece);
				LoadQuestion(1101);
			}
			break;
		case 1:
			if (isAvailPiece(oldBingoLine / 3 + 1, true)) {
				givePresent(2);
			} else {
				unlockPiece(oldBingoLine / 3 + 1, true);
				strRData[0] = getString(R.string.prsnt_CPiece);
				LoadQuestion(1101);
			}
			break;
		case 2:
			// Patterns stop at 24; after that, question 1103 is shown instead.
			if (nMaxPattern < 24) {
				strRData[0] = Graphics.FLString(nMaxPattern, 2);
				nMaxPattern++;
				LoadQuestion(1102);
			} else
				LoadQuestion(1103);
			break;
		}
	}

	@Override
	public synchronized void OnDraw(Graphics g) {
		nAniTicker++;
		// A state change restarts the new screen at scene 0 with an empty dlg; a scene change only
		// restarts the ticker.
		if (nGameState != nLastGameState) {
			nAniTicker = nScene = nLastScene = 0;
			nLastGameState = nGameState;
			dlg.removeChildren();
		} else if (nScene != nLastScene) {
			nAniTicker = 0;	//for some scene transitions using AniTicker
			nLastScene = nScene;
		}
		switch (nGameState) {
		case 1:
		case 2: {
			// States 1 and 2 show question 70 or 77 over the menu, and the reply is handled by
			// GameAnswer in state 8193.
			int i = (nGameState == 1) ? 70 : 77;
				resetState(512);
				
				callState(8193);
				LoadQuestion(i);
			}
			break;
			
		case 3:
			System.exit(1);
			break;
			
		case 257:
			GameFront1(g);
			break;
		case 258:
			GameFront2(g);
			break;
		case 259:
			GameFront3(g);
			break;
			
		case 512: 
			GameMenu(g);
			break;
			
		case 514:
		case 515:
		case 8193:
			GameAnswer(g);
			break;
			
		case 516:
		case 517:
			GameSaveLoad(g);
			break;

		case 771:
			FaceRegister(g);
			break;

		case 1024:
			GameOption(g);
			break;
						
		case 2048:
			GameHelpList(g);
			break;

		case 2049:
			GameHelpDetail(g);
			break;
			
		case 2305:
			GameAD(g);
			break;
			
		case 8192:
			GameQWindow(g);
			break;
			
		case 65535:
			try {
				// Sleeps inside the synchronized method, so key input waits these 500 ms as well.
				Thread.sleep(500);
			} catch(Exception e) {
				
			}
			break;
			
		case 65536: 
			board.dispatch(g); 
			break;

		case 196608: 
			net.dispatch(g); 
			break;
		}
	}
	
	@Override
	public synchronized void keyPressed(int nKey) {
		switch (nGameState) {
		case 65536:
			board.OnInput(nKey);
			break;
		case 196608:
			net.OnInput(nKey);
			break;
		default:
			if (nScene == 1) {
				dlg.onInput(nKey);
				switch(nKey) {
				// The back key closes the current screen by jumping to scene 999, which each state
				// handles in its default case.
				case defkey.KEY_CLR:	//back key
					nScene = 999;
					break;
				}
			}
			break;
		}
	}

}
