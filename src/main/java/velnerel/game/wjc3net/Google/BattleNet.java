/*
 * Runs the networked lobby and server pages of the game as a state machine that the main loop
 * drives through dispatch, with each state and its nScene value choosing the next step. A network
 * client delivers server page scripts into src, which parseScript turns into a page state that
 * BNPage shows and doCommand acts on, while a stack of Page records lets commands go back to
 * earlier pages. Data replies are handled one request at a time: a handler is registered, the
 * request is sent, and the handler moves nScene on when the reply arrives. Server-pushed
 * notifications drive the player and room lists, the invitation exchange in OnInvited and the
 * moves of a running board game, which GameHandler sends back out.
 */
package velnerel.game.wjc3net.Google;

import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Stack;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlCheckButton;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlStatic;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.ImagePool;
import velnerel.lib.MSNetwork;
import velnerel.lib.MSUriReciever;
import velnerel.lib.StoreProxy;
import velnerel.lib.TextFile;
import velnerel.lib.defkey;

// BattleNet
public class BattleNet extends MainBase implements CtrlWheelMenu.MenuHandler {
	/**
	 * State used while the link to the server is being made; Connect runs the scenes of this
	 * state.
	 */
	static public final int	BN_CONNECTING	= -1;

	/**
	 * Normal lobby state, entered from the wheel menu after a league is chosen.
	 */
	static public final int	BN_LOBBY		= 0x2000;

	/**
	 * Guild lobby state; Lobby shows a chat box instead of the room list when in this state.
	 */
	static public final int	BN_GUILD_ROOM	= BN_LOBBY + 1;
	/**
	 * Added to the guild id to form the room number passed to EnterRoom for a guild lobby.
	 */
	static public final int	GUILD_ROOM		= 0x10000000;
	static public final int	ROOM_GAME		= 0x20000000;
	/**
	 * State that lists the two game servers and loads the player's record for each.
	 */
	static public final int	BN_ROOT			= 0;

	/**
	 * State of the wheel menu shown after a game server is chosen.
	 */
	static public final int	BN_NETMENU		= 0x1000;

	/**
	 * States at or above this value show a server page; nState minus BN_PAGE gives the page key
	 * kept in nPageKey.
	 */
	static public final int	BN_PAGE			= 0x10000;

	/**
	 * Both are set from the first two page arguments when the login page (key 101) is parsed; Root
	 * sends a profile image when nSignature is 0.
	 */
	static public int		idDB, nSignature;				//  id in Database

	/**
	 * Face image that Root reads with the player's base info; it is copied into both entries of
	 * tmpMy.
	 */
	static public Image		myFace;


	/**
	 * Unread mail count from the last poll, shown on the mail button of the network menu.
	 */
	static public int		nNewMail;

	static final String		strAvailLanguage	= "ko,en,";

	/**
	 * Rich text box that incoming lobby chat is appended to; null means received chat lines are
	 * dropped.
	 */
	static public CtrlRichTextBox	ctrlChatTarget	= null;

	static public String			strName;
	/**
	 * The player record for the chosen game server, taken from tmpMy[0] or tmpMy[1] when a server
	 * tab is clicked.
	 */
	static public m_player			my				= null;

	// For tourament
	static public ImagePool			imgFaces		= new ImagePool();
	/**
	 * Guild images cached by guild id; the network menu, page controls and guild notifications all
	 * read or fill it.
	 */
	static public ImagePool			imgGuild		= new ImagePool();
	//////////////////////////////////////////////////////////////////
	// Connection
	MSNetwork		NL;
	/**
	 * src holds the script of the page last received or loaded, and its scenes are read again by
	 * several handlers after parseScript.
	 */
	TextFile		src		= new TextFile(), tmpBuffer = new TextFile();
	/**
	 * Player the current invitation, profile view or quick match is aimed at; the VS dialog and
	 * startGame read it.
	 */
	m_player		tmpOpponent;
	/**
	 * One player record per game server, filled in by the Root scenes before the player picks a
	 * server.
	 */
	m_player[]		tmpMy	= new m_player[2];

	/**
	 * Room the player chose to watch; scenes 30 to 32 of Lobby fetch its players' faces and start
	 * the game with them.
	 */
	m_room			tmpRoom;
	/**
	 * League settings of the lobby entered; setLeagueInfo fills it and startGame hands it to the
	 * board.
	 */
	Tournament.TourInfo	myTour	= new Tournament.TourInfo();

	Tournament.TourInfo	tmpTour	= null;

	/**
	 * Single embedded info view reused by drawPlayerInfo for every player it draws.
	 */
	NetPlayerInfo	_player	= null;
	///////////////////////////////////////

	static String[]	strLeague		= { "초급", "중급", "고급", "프로급" };

	/**
	 * Time limit in minutes per league, one row per game id; the login page can overwrite the
	 * values.
	 */
	static final int[][]	_LT					= { { 3, 5, 8, 10 }, { 3, 5, 8, 10 } };
	/**
	 * Value per league stored as nTourMaxExtend, one row per game id; the login page can overwrite
	 * it.
	 */
	static final int[][]	_ME					= { { 2, 3, 5, 5 }, { 2, 3, 5, 5 } };

	/**
	 * Rank point bounds, one row per game id: league n runs from entry n minus 100 up to entry n +
	 * 1, so five entries give the four leagues.
	 */
	static final int[][]	_CO					= { { 0, 501, 1201, 1801, 3001 }, { 0, 501, 1201, 1801, 3001 } };

	/**
	 * Notification codes from 0x10000 up concern the lobby; OnNotified reads them from the first
	 * int of each pushed packet.
	 */
	public static final int	NTF_ROOMMATE		= 0x10000;

	public static final int	NTF_INVITED			= 0x10001;

	public static final int	NTF_SESSIONINFO		= 0x10002;

	public static final int	NTF_NEWGAMEROOM		= 0x10003;

	public static final int	NTF_PLAYERINFO_CHANGE	= 0x10004;

	public static final int	NTF_GAMEROOMCHANGE	= 0x10005;
	public static final int	NTF_GAMEROOMINFO	= 0x10006;
	public static final int	NTF_GUILDIMAGE		= 0x10007;


	/**
	 * Notification codes from 0x20000 up carry the moves and queries of a running game and go to
	 * the board.
	 */
	public static final int	NTF_GAME_RESTART	= 0x20000;
	public static final int	NTF_GAME_OPEN		= 0x20001;
	public static final int	NTF_GAME_NEXTMOVE	= 0x20002;
	public static final int	NTF_GAME_QUERY		= 0x20003;
	public static final int	NTF_GAME_VERSION	= 0x20004;
	public static final int	NTF_GAME_ACKNEXTMOVE	= 0x20005;

	/**
	 * Server notices: a message to show, and a restart or shutdown warning.
	 */
	public static final int	NTF_SERVERMSG	= 0x99998;
	public static final int	NTF_SERVERDOWN	= 0x99999;

	/**
	 * Number of list entries asked for in each page request of the player and room lists.
	 */
	final static int	nFetchSize	= 4;
	//////////////////////////////////////////////////////////////////
	CCC3			App;
	Misc			misc;
	PNGList			png;

	/**
	 * Uptime in milliseconds after which the network menu polls mail and mana again.
	 */
	long			tNextPoll;

	public NetPlayerList	ctrlPlayerList	= null;

	public NetRoomList		ctrlRoomList	= null;

	/**
	 * Key of the page on screen, set by _dispatch from nState; doMessageCommand and the purchase
	 * handler branch on it.
	 */
	int				nPageKey;

	// Parameters
	Stack<Page>		stkPage			= new Stack<Page>();
	/**
	 * The four numeric arguments read from scene 1 of the latest page; commands such as 888 and
	 * the purchase result use them.
	 */
	long[]			nPageArgs			= new long[4];
	/**
	 * Selection stored with the next page pushed onto stkPage; linkUpperPage sets it from the page
	 * it goes back to.
	 */
	int				nNextPageDefaultSelect	= 0;
	/**
	 * URL of the page being requested; parseScript pushes it with the page once the script is in.
	 */
	String			strNextURL			= null;
	boolean			bBNFullScreen		= false;
	/**
	 * Command run by BNPage when its scene falls to the default case; a page sets it in scene 9,
	 * and 999 steps back one page.
	 */
	int				nQuitAction			= 999;

	/**
	 * Sets up the network client, makes the dialog cover the whole screen and loads the league
	 * names from resources, replacing the built-in ones.
	 */
	BattleNet(CCC3 _App) {
		App = _App;
		misc = App.misc;
		png = App.png;

		init();

		dlg.setBounds(0, 0, GameView.ASW, GameView.ASH);

		strLeague = GameView.getStringArray( R.array.League_level );
	}

	/**
	 * Draws player e as a 140 by 180 card at x, y; the one NetPlayerInfo is reused and only its
	 * person is swapped.
	 */
	void drawPlayerInfo(Graphics g, m_player e, int x, int y) {
		if(_player == null)
			_player = new NetPlayerInfo(this, e);
		else
			_player.person = e;

		_player.setBounds(x, y, 140, 180);

		_player.OnEmbededDraw(g, x, y);
	}

	/**
	 * Translates the canvas so paintLeague can draw at the origin, and restores it afterwards.
	 */
	void drawLeagueInfo(Graphics g, Tournament.TourInfo t, int x, int y) {
		g.save();
		g.translate(x, y);
		paintLeague(g, t, 140, 180);
		g.restore();
	}

	int	nPageSelect	= 0;

	/**
	 * Fills myTour for league n, clamped to 0..3, using the row of the current game id. For n = 2
	 * with the built-in tables: 8 minutes gives 480000 ms, the cutoff is 1201 - 100 = 1101, the
	 * licence is 1801, and the bonus index drops from 2 to 1 when the player's rank points are in
	 * [1101, 1801).
	 */
	void setLeagueInfo(int n) {
		if(n < 0)
			n = 0;
		if(n > 3)
			n = 3;
		// Stored as -1 to -4 so that paintLeague and the lobby can turn it back into a league
		// number with -nTourIndex - 1 or -nTourIndex.
		myTour.nTourIndex = -n - 1;
		myTour.nTourLimitTime = _LT[NL.nGameID - 1][n] * 60 * 1000;
		myTour.nTourMaxExtend = _ME[NL.nGameID - 1][n];
		myTour.strTour = strLeague[n] + GameView.getString( R.string.bn_tag_league );
		myTour.nTourCutOff = _CO[NL.nGameID - 1][n] - 100;
		myTour.nTourLicense = _CO[NL.nGameID - 1][n + 1];
		myTour.nTourBonus = 2;

		if(my.nRankPoint >= myTour.nTourCutOff && my.nRankPoint < myTour.nTourLicense)
			myTour.nTourBonus = 1;
	}

	public void paintLeague(Graphics g, Tournament.TourInfo e, int w, int h) {
		misc.clear(g, 14, new Rect(0, 0, w, h), true);
		if(e == null) {
			g.setFontColor(0xFFFFFF, Graphics.FNTBG_TRANSPARENT);
			g.drawString("No Information", w / 2, h / 2, 3);
		} else {
			g.setColor(Tournament.rgbTourGrade[-e.nTourIndex - 1]);
			g.fillRoundRect(4.0f, 4.0f, w - 9, 16.0f, 3.0f, 3.0f);
			g.setFontSize(10.0f);
			g.setFontColor(0, Graphics.FNTBG_TRANSPARENT);
			g.drawString(e.strTour, 8.0f, 12.0f, 6);

			png.drawGeneralImage(g, "imgTourB", -(e.nTourIndex + 1) * 5, 4.0f, 22.0f, w - 9, -1, 20);

			int y = 129;
			g.setFontColor(0xFFFFFF, Graphics.FNTBG_TRANSPARENT);
			int x = 4;

			g.drawString(GameView.getString( R.string.bn_fmt_TimeLimit , e.nTourLimitTime / (60 * 1000)), x, y, 6);
			y += 13;
			g.drawString(GameView.getString( R.string.bn_fmt_30sec, e.nTourMaxExtend), x, y, 6);
			y += 13;

			x = 4;

			// The fee shown is picked by myTour's bonus index, not by e.
			g.drawString(GameView.getString( R.string.bn_fmt_startFee, MSNetwork.nActionFee[myTour.nTourBonus]), x, y, 6);
			y += 13;
			g.drawString(GameView.getString( R.string.bn_returnFee), x, y, 6);
			y += 13;

			g.setFontSize(defkey.FONT_SIZE);
		}
	}

	/**
	 * Plays a sound and shows a short message; used for every user-facing error on these screens.
	 */
	void alert(String strMsg) {
		App.playEffect(R.raw.fx01);
		GameView.showBriefMsg(strMsg);
	}

	/**
	 * Creates the network client and wires its handlers: page replies are read into src and parsed
	 * at once, pushed packets go to OnNotified and timeouts to OnTimeout. myTour starts as the
	 * plain network game with a 600000 ms (10 minute) limit and index -1.
	 */
	void init() {
		NL = new MSNetwork("WJC3", def.strCodeCashItem, def.nPriceCashItem) {
			public void OnError(int nError) {
				super.OnError(nError);
			}
		};

		NL.registerAckReqURLHandler(new MSNetwork.AckStreamHandler() {
			public void on(DataInputStream dis, int nLen) {
				src.read(dis, nLen, true);
				parseScript();
			}

		});

		NL.registerNTFHandler(OnNotified);

		NL.registerTimeOutHandler(OnTimeout);

		MSNetwork.nClientVersion = def.nClientVersion;

		myTour.strTour = GameView.getString( R.string.bn_network);
		myTour.nTourIndex = -1;
		myTour.nTourLimitTime = 600000;
		myTour.nTourMaxExtend = 1;
	}

	/**
	 * Handles any network or I/O failure: drops the link, leaves the game board if it is shown,
	 * returns from the current app state and shows an error question with the server's error text.
	 * The exception argument is not read, so callers pass null.
	 */
	void OnError(Exception e) {
		if(NL.isConnected()) {
			NL.disconnect(false);
		}

		// 0x10000 is the app state startGame enters, so a failure during play also clears the
		// board.
		if(App.nGameState == 0x10000) {
			App.board.clearMemory();
			App.returnState();
		}

		App.returnState();
		App.showWaitCursor(false, null);

		App.strRData[0] = NL.strError;
		Log.d("velnerel.lib", "OnError:(" + NL.nErrorCode + ")" + NL.strError);

		// The question shown depends on whether the network is in local mode; NL.strError is
		// placed in strRData[0] for it.
		App.LoadQuestion(MSNetwork.bLocal ? 1301 : 1302);
		NL.resetError();
	}

	/**
	 * Entry point called each frame: a pending error code goes to OnError first, otherwise the
	 * state machine runs, holding NL's monitor while connected so other code that also locks NL
	 * cannot interleave with it.
	 */
	void dispatch(Graphics g) {
		if(NL.nErrorCode != 0) {
			OnError(null);
		} else if(NL.isConnected()) {
			synchronized(NL) {
				_dispatch(g);
			}
		} else
			_dispatch(g);
	}

	/**
	 * While the client waits for a reply only the wait cursor is shown and no state code runs, so
	 * each request-and-handler step finishes before the next scene is acted on.
	 */
	void _dispatch(Graphics g) {
		if(NL.isWaiting4Data()) {
			Thread.yield();
			App.showWaitCursor(true, NL.getConnectedType());
		} else {
			App.showWaitCursor(false, null);

			super.dispatch(g);

			try {
				switch(nState) {
					case BN_CONNECTING:
						{
							Connect(g);
						}
						break;

					case BN_ROOT:
						{
							Root(g);
						}
						break;

					case BN_NETMENU:
						NetMenu(g);
						break;

					case BN_LOBBY:
					case BN_GUILD_ROOM:
						Lobby(g);
						break;

					default:
						// Any other state at or above BN_PAGE is a server page; its key is derived
						// here before BNPage runs.
						if(nState >= BN_PAGE) {
							nPageKey = nState - BN_PAGE;
							BNPage(g);
						}
						break;
				}
			} catch(IOException e) {
				NL.OnError(MSNetwork.ERR_IO);
				e.printStackTrace();

				OnError(e);
			}
		}
	}

	/**
	 * Turns the script now in src into a page state. Scene 1 gives the page key and four
	 * arguments, scene 2 a full-screen flag, scene 9 a quit command; the login page (101) also
	 * carries the login ids, the name and the league tables. The page is then entered and pushed
	 * onto stkPage with the URL that requested it.
	 */
	void parseScript() {
		boolean bLastFS = bBNFullScreen;

		src.readScene(1);
		int nBNPage = src.getIntArg(0);

		for(int i = 0;i < 4;i++)
			nPageArgs[i] = src.getLongArg(1 + i);

		switch(nBNPage) {
			case 101: // login page
				idDB = (int)nPageArgs[0];
				nSignature = (int)nPageArgs[1];
				if(my != null)
					my.nMana = (int)nPageArgs[2];

				src.readScene(2);
				strName = src.readNextLine();

				// Scenes 20, 21 and 22 hold the tables for game type 0, and 30, 31 and 32 those
				// for game type 1; a missing scene keeps the current values.
				for(int nGameType = 0;nGameType < 2;nGameType++) {
					if(src.readScene(20 + nGameType * 10)) {
						for(int i = 0;i < 4;i++)
							_LT[nGameType][i] = src.getIntArg(i);
					}

					if(src.readScene(21 + nGameType * 10)) {
						for(int i = 0;i < 4;i++)
							_ME[nGameType][i] = src.getIntArg(i);
					}

					if(src.readScene(22 + nGameType * 10)) {
						for(int i = 0;i < 5;i++)
							_CO[nGameType][i] = src.getIntArg(i);
					}
				}
				break;

			default:
				break;
		}

		// Both are reset first, so a page without scene 2 or scene 9 is windowed and quits with
		// 999.
		bBNFullScreen = false;
		nQuitAction = 999;

		if(src.readScene(2)) {
			bBNFullScreen = (src.getIntArg(0) == 1);
		}

		if(src.readScene(9)) {
			nQuitAction = src.getIntArg(0);
		}

		// Coming from a non-page state the page is entered with callState, keeping the state to
		// return to; from another page the state is replaced in place and restarted at scene 0, so
		// pages do not pile up in the state stack.
		if(nState < BN_PAGE) {
			if(!bBNFullScreen) {
				App.dimmScreen();
			}

			callState(BN_PAGE + nBNPage);
		} else {
			// The screen is dimmed again only when going from a full-screen page to a windowed
			// one.
			if(!bBNFullScreen && bLastFS)
				App.dimmScreen();

			nLastState = -1;
			nScene = 0;
			nState = BN_PAGE + nBNPage;
		}

		// The login page starts a new history, so earlier pages cannot be reached by going back.
		if(strNextURL == null || strNextURL == "Login.asp") {
			stkPage.removeAllElements();
		}

		stkPage.push(new Page(strNextURL, nNextPageDefaultSelect));
	}

	/**
	 * Goes back nDepth pages: pops nDepth entries, pops the page to show, and requests it again;
	 * parseScript pushes it back when it arrives. With nDepth 1 the current page is dropped and
	 * the one before it reloads. When the stack runs out, the state is left, and the session is
	 * disconnected if that fails or lands in the connecting state.
	 */
	void linkUpperPage(int nDepth) {
		Page page;
		try {
			while(nDepth-- > 0) {
				stkPage.pop();
			}
			page = stkPage.pop();
		} catch(Exception e) {
			if(returnState() && nState != BN_CONNECTING)
				return;

			NL.disconnect(true);
			App.returnState();
			return;
		}

		nNextPageDefaultSelect = page.nLastSelect;
		linkPage(page.strURL);
	}

	void clearStackURL() {
		stkPage.removeAllElements();
	}

	/**
	 * Requests a page by URL, or the login page with version parameters when strURL is null. A URL
	 * of the form //N loads scene N from the local script into src and parses it at once; any
	 * other URL goes to the server, whose reply reaches parseScript through the handler set up in
	 * init. Returns false when neither could be started.
	 */
	boolean linkPage(String strURL) {
		if(strURL == null)
			strURL = "Login.asp?CV=2&CT=WJC3NET&VN=" + GameView.getVersionName();

		strNextURL = strURL;

		if(strURL.indexOf("//") == 0) {
			if(src.read(1, Integer.parseInt(strURL.substring(2)))) {
				parseScript();
				NL.resetTimeout();
				return true;
			}
		} else {
			// Outside a Korean locale the request asks for the page under the en\ path.
			if(!Locale.getDefault().getLanguage().equals("ko"))
				strURL = "en\\" + strURL;

			try {
				NL.getURL(strURL);
				return true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Reloads the current page with one query parameter set to nValue. With an empty stack the URL
	 * stays null, replaceParam returns it unchanged, and linkPage then requests the login page.
	 */
	void reloadPageWith(String strTitle, int nValue) {
		String strURL = null;
		try {
			strURL = stkPage.pop().strURL;
		} catch(Exception e) {
		}

		strURL = replaceParam(strURL, strTitle, nValue);

		linkPage(strURL);
	}

	/**
	 * Sets strParam to nValue in a URL. For "A.asp?Type=3&X=1", "Type" and 5, the text up to and
	 * including "=" is kept, 5 is added, and the rest from the next "&" is appended, giving
	 * "A.asp?Type=5&X=1". A missing parameter is added with "?" or "&", so "A.asp" becomes
	 * "A.asp?Type=5". Any exception leaves the URL as it was.
	 */
	String replaceParam(String strURL, String strParam, int nValue) {
		try {
			int nPos = strURL.indexOf(strParam);
			if(nPos != -1) {
				String strTmp = strURL.substring(0, nPos + strParam.length() + 1) + nValue;

				int nAmp = strURL.indexOf('&', nPos);
				if(nAmp != -1)
					strTmp = strTmp + strURL.substring(nAmp);

				strURL = strTmp;
			} else {
				strURL = strURL + (strURL.indexOf("?") >= 0 ? "&" : "?") + strParam + "=" + nValue;
			}
		} catch(Exception e) {
		}

		return strURL;
	}

	/**
	 * Starts buying cash item nType. Client version 2 only shows local page //22 and returns
	 * false; otherwise a purchase dialog is opened and the result comes back through the charge
	 * handler.
	 */
	boolean makeMoney(int nType) {
		boolean bResult = false;

		if(def.nClientVersion == 2) {
			linkPage("//22");
		} else {
			NL.setTimeout(0);
			NL.registerRcvChargedHandler(new MSNetwork.AckResult() {
				public void on(int fResult) {
					// A result of 0 leads to a result page chosen by the page that started the
					// purchase, with the page arguments as OTP; any other result shows local page
					// 17 - fResult, so a result of 1 shows //16.
					if(fResult == 0) {
						switch(nPageKey) {
							case 119:
								linkPage("GAME_FTResult.asp?OTP=" + nPageArgs[0]);
								break;

							case 901:
								MainActivity.theActivity.blockAds("Inter", true);
								linkPage("MM_buyResult.asp?Type=" + nPageArgs[0] + "&OTP=" + nPageArgs[1]);
								break;
						}
					} else
						linkPage("//" + (18 - fResult - 1));
				}

			});

			StoreProxy proxy = new StoreProxy();
			proxy.NL = NL;
			proxy.nType = nType;
			proxy.nPrice = def.nPriceCashItem[nType];
			proxy.strPID = def.strCodeCashItem[nType];
			proxy.strItemName = def.strItemName[nType];

			GameView.showPurchaseDialog(proxy);
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Runs one server page, scene by scene. Scene 0 builds the page and falls through to scene 1,
	 * which paints it each frame; a pick in the text box goes to scene 20, a pick in the bottom
	 * menu to scene 30, and any scene without a case runs the page's quit command. Scenes 40, 41
	 * and 99 show and close a player's VS dialog over the page.
	 */
	void BNPage(Graphics g) throws IOException {
		switch(nScene) {
			case 40:
				// Fetches the opponent's face image, caches it, and then shows the dialog in scene
				// 41.
				NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
					public void on(DataInputStream dis, int nLen) throws IOException {
						NL.registerAckDataHandler(null);

						if(nLen > 0) {
							tmpOpponent.imgFace = Image.createImage(dis, nLen);
							imgFaces.storeImage(tmpOpponent.idDB, tmpOpponent.imgFace);
						}

						nScene = 41;
					}
				});
				NL.ReqData(3, tmpOpponent.idDB, 0);
				break;

			case 41:
				// The page's controls are saved so scene 99 can bring them back after the dialog
				// closes.
				dlg.saveChildren();
				addVSDialog(g, true);
				nScene = 1;
				break;

			case 50:
				break;

			case 99:
				dlg.restoreChildren();
				nScene = 1;
				break;

			case 0: // page start
				{
					// Scene 1 of the script holds the page title.
					src.readScene(1);

					if(bBNFullScreen) {
						png.drawGeneralImage(g, PNGList.MSR_NET, 0, GameView.cx, GameView.cy, GameView.ASW, GameView.ASH, 3);
						misc.drawWindowFrame(g, 10, 10, GameView.ASW - 20, GameView.ASH - 20, src.readNextLine(), 1);
					} else
						misc.drawWindowFrame(g, GameView.cx - 160, GameView.cy - 110, 320, 220, src.readNextLine(), 1);

					misc.addCloseButton(dlg, false);

					int hMenu = 0;

					// A page with scene 11 gets a menu bar of 32 pixels along the bottom, and the
					// text box is made that much shorter.
					if(src.readScene(11)) {
						hMenu = 32;
						dlg.addChild(new CtrlMenu(src.readNextLine(), 0, 18, misc.vx, misc.vy + misc.vh - 32, misc.vw, 30) {
							public boolean OnSelChange(int nNewSelect) {
								super.OnSelChange(nNewSelect);

								nPageSelect = nNewSelect;
								nScene = 30;

								return true;
							}

						});
					}

					// The page body comes from scene 10 of the script; it gets id 1, by which
					// commands and parameter builders find it again.
					CtrlRichTextBox ctrl = new CtrlRichTextBox(src, 10, misc.vx, misc.vy, misc.vw, misc.vh - hMenu, true) {
						public boolean OnSelChange(int nNewSelect) {
							super.OnSelChange(nNewSelect);
							nPageSelect = nNewSelect;
							nScene = 20;
							return true;
						}
					};

					ctrl.setDefaultColor(0xFFFFFF, 0);

					ctrl.setID(1);

					dlg.addChild(ctrl);

					// Adds input and image controls for the ids the text box reports, which
					// makeParam later reads back.
					prepareAddtionalControl(ctrl);
				}

				nScene = 1;

			case 1: // input
				dlg.paint(g);
				break;

			// Scene 10 is read again first because doMessageCommand reads the command arguments of
			// the link the user picked from it.
			case 20: // input message
				nScene = 1;
				{
					src.readScene(10); // link message

					doMessageCommand(nPageSelect);
				}
				break;

			case 30: // menu
				nScene = 1;
				// The selected menu item's index picks the command from scene 11's arguments.
				src.readScene(11); // menu script
				doCommand(src.getIntArg(nPageSelect));
				break;

			default:
				doCommand(nQuitAction);
				break;
		}
	}

	/**
	 * Acts on a link picked in the page body, by the page key. Page 200 maps the link to a scene
	 * whose first line is a URL, with list placeholders filled in, or, when that line is empty, a
	 * message to show; page 201 maps it to a command; page 900 reloads itself with Type set to the
	 * pick plus one. Other pages take the command at the pick's index in scene 10.
	 */
	void doMessageCommand(int nSelect) throws IOException {
		switch(nPageKey) {
			case 117:
				break;

			case 200:
				// The link's index wraps around the argument count, so links past the last
				// argument reuse the first ones.
				if(src.readScene(src.getIntArg(nSelect % src.nParamCount))) {
					String strURL = src.readNextLine();
					if(strURL.length() == 0) {
						if(src.readScene())
							alert(src.readNextLine());
					} else {
						CtrlRichTextBox cbox = (CtrlRichTextBox)dlg.getChildByID(1);
						strURL = makeListParam(cbox, nSelect, strURL);

						linkPage(strURL);
					}
				}
				break;

			case 201:
				doCommand(src.getIntArg(nSelect % src.nParamCount));
				break;

			case 900:
				reloadPageWith("Type", nSelect + 1);
				break;

			default:
				doCommand(src.getIntArg(nPageSelect));
				break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	void doCommand(int nCmd) throws IOException {
		switch(nCmd) {
			case -5:
				// Goes back two pages behind the current one.
				linkUpperPage(2);
				break;

			case -4:
				// Pops all but the bottom entry, so the first page of the history is shown again.
				linkUpperPage(stkPage.size() - 1);
				break;

			case -3:
				{
					// Leaves the page screens and forgets the page history; page 902 also gives a
					// present when App.oldBingoLine is below 30.
					returnState();

					stkPage.clear();

					if(nPageKey == 902 && App.oldBingoLine < 30)
						App.givePresent();
				}
				break;

			case -2:
				App.showWaitCursor(false, null);

				resetState(BN_ROOT);

				stkPage.clear();

				break;

			case -1:
				// Ends the session and leaves the network screens altogether.
				NL.disconnect(true);
				App.returnState();
				break;

			case 0:
				// 999 has no case in BNPage, so on the next frame the page's quit command runs.
				nScene = 999;
				break;

			case 1:
				resetState(BN_CONNECTING);
				break;

			case 2:
				// Retries the connection with WiFi switched off.
				NL.enableWiFi(false);
				resetState(BN_CONNECTING);
				break;

			case 3: // send profile image
				{
					// The handler moves nScene on by one when the upload is answered; Root uses
					// this to go from scene 12 to 13.
					NL.registerAckUpdateDataHandler(new MSNetwork.AckResult() {
						public void on(int nResult) {
							NL.registerAckUpdateDataHandler(null);
							nScene++;
						}
					});
					NL.ReqUpdateObj(3, idDB, 0, App.imgFace);
				}
				break;

			case 100:
				{
					CtrlRichTextBox cbox = (CtrlRichTextBox)dlg.getChildByID(1);

					// The player id is the default key of the text box child at pick plus one; the
					// reply sets scene 41 or, with no face image, 40 of the page.
					int idSeek = ((CtrlButton)cbox.getChildByIndex(nPageSelect + 1)).nDefaultKey;

					tmpOpponent = new m_player();
					tmpOpponent.idDB = idSeek;

					NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
						public void on(DataInputStream dis, int nLen) throws IOException {
							NL.registerAckDataHandler(null);

							tmpOpponent.store(dis, nLen);

							nScene = (tmpOpponent.imgFace == null) ? 40 : 41;
						}
					});
					NL.ReqData(2, tmpOpponent.idDB, NL.nGameID);
				}
				break;

			case 101:
				{
					// Puts a picked image into the page's guild image control if there is one,
					// else into the face image control. nSelect is raised so the upload commands
					// can tell that a new image was chosen.
					GameView.openGallery(new MSUriReciever() {
						public void onReceive(Uri uri) {
							try {
								CtrlRichTextBox box = (CtrlRichTextBox)dlg.getChildByID(1);

								// guild image control, otherwise face image control
								CtrlStatic ctrlImg = (CtrlStatic)box.getChildByID(133554432 + my.idGuild);

								if(ctrlImg == null) {
									ctrlImg = (CtrlStatic)box.getChildByID(233554432 + my.idDB);
									ctrlImg.imgStatic = Image.createImage(uri, 64, 64);
								} else {
									ctrlImg.imgStatic = Image.createImage(uri, 120, 80);
								}
								ctrlImg.nSelect++;
								ctrlImg.invalidate();
							} catch(Exception e) {
							}
						}
					});
				}
				break;

			case 102:
				{
					// With 999 as next scene the page runs its quit command once the upload is
					// answered.
					UploadGuildImage(999);
				}
				break;

			case 103:
				{
					UploadFaceImage(999);
				}
				break;

			case 777: // download
				// Opens the app's page in the store of the build's distribution channel; other
				// channel values do nothing.
				switch(defkey.COMM_TYPE) {
					case defkey.CT_TSTORE:
						GameView.goSKAFDownload(MainActivity.PID + "/0");
						break;
					
					case defkey.CT_OZ:
						GameView.goOZDownload(MainActivity.PID);
						break;
					
					case defkey.CT_OLLE:
						GameView.goOlleDownload(MainActivity.PID);
						break;
					
					case defkey.CT_Google:
						GameView.goGoogleDownload(MainActivity.PID);
						break;
				}
				break;

			case 778: // search
				switch(defkey.COMM_TYPE) {
					case defkey.CT_TSTORE:
						GameView.goSKAFSearch();
						break;
					
					case defkey.CT_OZ:
						GameView.goOZSearch();
						break;
					
					case defkey.CT_OLLE:
						GameView.goOlleSearch();
						break;
					
					case defkey.CT_Google:
						GameView.goGoogleSearch();
						break;
				}
				break;

			case 888:
				{
					// The item index is the page's first argument.
					makeMoney((int)nPageArgs[0]);
				}
				break;

			case 998:
				linkPage("Login.asp");
				break;

			case 999:
				linkUpperPage(1);
				break;

			default:
				// The URL's %id% placeholders are filled from the page's input controls. If any is
				// empty and the script has a further scene, its text is shown as a warning and
				// nothing is requested; otherwise the URL is built again with empty fields sent as
				// empty text.
				if(nCmd >= 1000 && src.readScene(nCmd)) {
					String strURL = src.readNextLine();
					 // 서버의 값
					String strOrgURL = strURL;

					CtrlRichTextBox cbox = (CtrlRichTextBox)dlg.getChildByID(1);

					strURL = makeParam(cbox, strURL, true);
					if(strURL == null || strURL.length() == 0) {
						if(src.readScene()) {
							alert(src.readNextLine());
							break;
						}

						strURL = makeParam(cbox,strOrgURL, false);
					}

					linkPage(strURL);
				}
				break;
		}
	}

	/**
	 * Uploads the guild image the player picked in the page. A control whose nSelect is still 0
	 * has no new image, so only a warning is shown. On a non-negative reply the value is kept as
	 * the player's mana and the image is cached under the guild id, and nScene moves to nNextScene
	 * whatever the reply.
	 */
	void UploadGuildImage(final int nNextScene) {
		CtrlRichTextBox box = (CtrlRichTextBox)dlg.getChildByID(1);

		CtrlStatic ctrlImg = (CtrlStatic)box.getChildByID(133554432 + my.idGuild);
		if(ctrlImg.nSelect == 0)
			alert(GameView.getString( R.string.bn_error_upload ));
		else {
			NL.registerAckUpdateDataHandler(new MSNetwork.AckResult() {
				public void on(int nResult) {
					NL.registerAckUpdateDataHandler(null);

					if(nResult >= 0) {
						my.nMana = nResult;
						CtrlRichTextBox box = (CtrlRichTextBox)dlg.getChildByID(1);

						CtrlStatic ctrlImg = (CtrlStatic)box.getChildByID(133554432 + my.idGuild);
						imgGuild.storeImage(Math.abs(my.idGuild), ctrlImg.imgStatic);
					}

					nScene = nNextScene;
				}
			});

			try {
				// The absolute guild id is used both for the upload and for the cache key.
				NL.ReqUpdateObj(14, Math.abs(my.idGuild), 1000, ctrlImg.imgStatic);
			} catch(Exception e) {
				NL.OnError(MSNetwork.ERR_IO);
			}

		}
	}

	/**
	 * Same flow as UploadGuildImage for the player's own face image, cached under the player's id.
	 */
	void UploadFaceImage(final int nNextScene) {
		CtrlRichTextBox box = (CtrlRichTextBox)dlg.getChildByID(1);

		CtrlStatic ctrlImg = (CtrlStatic)box.getChildByID(233554432 + my.idDB);
		if(ctrlImg.nSelect == 0)
			alert(GameView.getString( R.string.bn_error_upload ));
		else {
			NL.registerAckUpdateDataHandler(new MSNetwork.AckResult() {
				public void on(int nResult) {
					NL.registerAckUpdateDataHandler(null);

					if(nResult >= 0) {
						my.nMana = nResult;
						CtrlRichTextBox box = (CtrlRichTextBox)dlg.getChildByID(1);

						CtrlStatic ctrlImg = (CtrlStatic)box.getChildByID(233554432 + my.idDB);
						imgFaces.storeImage(my.idDB, ctrlImg.imgStatic);
					}

					nScene = nNextScene;
				}
			});

			try {
				NL.ReqUpdateObj(3, my.idDB, 500, ctrlImg.imgStatic);
			} catch(Exception e) {
				NL.OnError(MSNetwork.ERR_IO);
			}

		}
	}

	/**
	 * Fills %LKEY% with the default key of the list button at nIndex + 1 and %LINDEX% with nIndex
	 * itself; for nIndex 2 the key comes from child index 3.
	 */
	private String makeListParam(CtrlRichTextBox box, int nIndex, String strURL) {
		// 서버의 값
		if(strURL.contains( "%LKEY%")) {
			strURL = strURL.replaceAll("%LKEY%", Integer.toString(((CtrlButton)box.getChildByIndex(nIndex + 1)).nDefaultKey));
		}

		if(strURL.contains( "%LINDEX%" )) {
			strURL = strURL.replaceAll("%LINDEX%", Integer.toString(nIndex));
		}

		return strURL;
	}

	/**
	 * Replaces each %id% placeholder in the URL with the hex-encoded text of the input control
	 * with that id. With bEmptyCheck, an empty field makes it return null so the caller can warn;
	 * without it the field is sent as empty text. A null box returns the URL unchanged.
	 */
	private String makeParam(CtrlRichTextBox box, String strURL, boolean bEmptyCheck) {
		if(box == null)
			return strURL;

		// 서버의 값

		int id;
		// Loops over the control ids the text box reports until it returns 0.
		for(id = box.getFirstXControlID();id != 0;id = box.getNextXControlID()) {
			String strParam = box.getChildByID(33554432 + id).toString();
			if(strParam == null || strParam.length() == 0) {
				if(bEmptyCheck)
					return null;
				else
					strParam = "";
			}

			strURL = strURL.replaceAll("%" + id + "%", MSNetwork.HexEncode(strParam));
		}

		return strURL;
	}

	/**
	 * Creates the control behind each id in the text box, reading the id as a code: id / 1000000
	 * picks the kind (10 text, 11 number, 12 multi-line text), (id / 100) % 1000 is the maximum
	 * length and id % 100 the height in text lines. For 10020003 that is a text field of up to 200
	 * characters, three lines high. A script scene with the same id gives the default text.
	 */
	public void prepareAddtionalControl(CtrlRichTextBox box) {
		int id;

		for(id = box.getFirstXControlID();id != 0;id = box.getNextXControlID()) {
			CtrlBase ctrl = null;
			// Width stays 0 for text fields; only image controls set it.
			int nMax = (id / 100) % 1000;
			int width = 0;
			int height = (id % 100) * box.LINE_HEIGHT;

			String strDefault = "";

			if(src.readScene(id))
				strDefault = src.readWholeSceneText().trim();

			switch(id / 1000000) {
				// 입력 컨트롤 처리

				case 10:
					ctrl = new CtrlEdit(strDefault, nMax);
					break;

				case 11:
					ctrl = new CtrlEdit(strDefault, nMax, InputType.TYPE_CLASS_NUMBER);
					break;

				case 12:
					ctrl = new CtrlEdit(strDefault, nMax);
					((CtrlEdit)ctrl).bMultiLine = true;
					break;

				default:
					// ids above 200000000 carry a player id, above 100000000 a guild id
					if(id > 200000000) {
						ctrl = new CtrlStatic(imgFaces.loadCachedImage(id - 200000000), null);
						width = 64;
						height = 64;
					} else if(id > 100000000) {
						ctrl = new CtrlStatic(imgGuild.loadCachedImage(id - 100000000), null);
						width = 120;
						height = 80;
					}

					break;
			}

			// Each control is stored under 33554432 + id, the id makeParam and the image commands
			// look it up by; ids matching no kind add nothing.
			if(ctrl != null) {
				box.addChild(ctrl);
				ctrl.setID(33554432 + id);
				ctrl.setBounds(0, 0, width, height);
				ctrl.bTransparent = true;
			}
		}
	}

	/**
	 * Starts a network session: clears old errors and timeouts, enters the network app state and
	 * begins Connect at scene 0. Without WiFi the local page 42 is shown over it.
	 */
	public void EnterBattleNet() {

		NL.resetError();
		NL.resetTimeout();

		App.callState(0x30000);

		resetState(BN_CONNECTING);
		nScene = 0;

		if(!NL.isWiFiEnabled())
			linkPage("//42");
	}

	//////////////////////////////////////////////////////////////
	//					Connecting...							//
	//////////////////////////////////////////////////////////////
	void Connect(Graphics g) throws IOException {
		// Scene 0 starts the connection and clears the page history; scene 10 waits, showing the
		// wait cursor, until it is up and then requests the login page. Scene 999 is set then, so
		// if this state is ever returned to, the default case ends the session.
		switch(nScene) {
			case 0:
				NL.initComm();
				stkPage.clear();
				nScene = 10;
				break;

			case 10:
				Thread.yield();

				App.showWaitCursor(true, GameView.getString( R.string.bn_connecting ));

				if(NL.isConnected()) {
					nScene = 999;
					linkPage(null);
				}
				break;

			default:
				doCommand(-1);
				break;
		}
	}

	//////////////////////////////////////////////////////////////
	//						Collect root						//
	//////////////////////////////////////////////////////////////

	void Root(Graphics g) throws IOException {
		// Loads what the server list needs, one reply per frame: the player's record for game 1
		// and game 2, an optional profile upload, the base info, and each record's guild image,
		// then draws both server tabs. Clicking a tab sets scene 2 or 3, which picks that record,
		// enters the game's room and opens the menu.
		switch(nScene) {
			case 0: // Root Menu
				{
					dlg.paint(g);
					misc.addCloseButton(dlg, true);

					// Old records are dropped before new ones are loaded.
					tmpMy[1] = tmpMy[0] = null;

					System.gc();

					nScene = 10;
				}
				break;

			case 1: // Root Menu
				dlg.paint(g);
				break;

			case 2:
				my = tmpMy[0];
				NL.EnterRoom(1, 0);
				callState(BN_NETMENU);
				break;

			case 3:
				my = tmpMy[1];
				NL.EnterRoom(2, 0);
				callState(BN_NETMENU);
				break;

			case 10:
				{
					// One handler serves scenes 10 and 11: nScene - 10 picks the slot and the
					// handler moves nScene on, so the reply to the game 1 request fills tmpMy[0]
					// and the reply to the game 2 request fills tmpMy[1].
					NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
						public void on(DataInputStream dis, int nLen) throws IOException {
							int i = nScene - 10;
							tmpMy[i] = new m_player();
							tmpMy[i].store(dis, nLen);
							tmpMy[i].iFace = idDB;

							nScene++;
						}
					});
					NL.ReqData(2, idDB, 1);
				}
				break;

			case 11:
				{
					NL.ReqData(2, idDB, 2);
				}
				break;

			case 12:
				{
					// The record handler stays registered through scene 11 and is removed only
					// now.
					NL.registerAckDataHandler(null); // stop
					if(nSignature == 0 && App.imgFace != null) {
						doCommand(3); // send profile
					} else {
						nScene = 13;
					}
				}
				break;

			case 13:
				{
					NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
						public void on(DataInputStream dis, int nLen) throws IOException {
							NL.registerAckDataHandler(null); // stop

							// The reply starts with a 24-byte name and three ints; any bytes after
							// those 36 are the player's face image.
							strName = MSNetwork.getString(dis, 24);

							int nMana = MSNetwork.htonl(dis.readInt());
							int fSession = MSNetwork.htonl(dis.readInt());
							// This idDB is local and leaves the static idDB as it was; it only
							// goes into the two records.
							int idDB = MSNetwork.htonl(dis.readInt());

							if(nLen > 12 + 24) {
								myFace = Image.createImage(dis, nLen - (12 + 24));
								imgFaces.storeImage(idDB, myFace);
							}

							for(int i = 0;i < 2;i++) {
								tmpMy[i].nMana = nMana;
								tmpMy[i].fSession = fSession;
								tmpMy[i].idDB = idDB;
								tmpMy[i].imgFace = myFace;
								tmpMy[i].strName = strName;
							}

							nScene = 14;
						}
					});

					NL.ReqData(1, idDB, 1);
				}
				break;

			case 14:
				// requestGuildImage moves nScene on when the image arrives, so scenes 14 and 15
				// each wait for at most one guild image.
				if(tmpMy[0].idGuild > 0)
					requestGuildImage(tmpMy[0].idGuild, false);
				else
					nScene = 15;
				break;

			case 15:
				if(tmpMy[1].idGuild > 0)
					requestGuildImage(tmpMy[1].idGuild, false);
				else
					nScene = 16;
				break;

			case 16:
				drawEnterTab(g, 0, 10, 55, true);
				drawEnterTab(g, 1, GameView.cx + 5, 55, true);

				nScene = 1;
				break;

			default:
				doCommand(-1);
				break;
		}
	}


	/**
	 * Draws one server tab at x, y: frame, server picture, server name and the player's card
	 * beside it. With bAddButton a clickable area with id nIndex is added over the picture, which
	 * makes Root pick server nIndex.
	 */
	void drawEnterTab(final Graphics g, final int nIndex, int x, int y, boolean bAddButton) {
		// The picture takes the tab width minus 150 pixels for the card, plus 2.
		int w = GameView.cx - 15 - 150, h = GameView.ASH - 70;
		misc._drawPopupFrame1(g, x, y, GameView.cx - 15, h, true);
		w += 2;

		png.drawGeneralImage(g, PNGList.MSR_NET, nIndex + 1, x + 3, y + 3, w, h - 6, 20);
		if(bAddButton)
			dlg.addChild(new CtrlButton(x + 3, y + 3, GameView.cx - 22, h - 6).registerClickHandler(new CtrlButton.ClickHandler() {
				public void onClick(CtrlBase ctrl) {
					nScene = ctrl.id + 2;
				}

			})).setProperty(true, true).id = nIndex;

		g.drawRoundRect(x + w + 4, y + 4, GameView.cx - 24 - w, 60, 3, 3);

		g.setFontColor(0xFFFFFF, Graphics.FNTBG_TRANSPARENT);
		g.setFontSize( 30.0f );
		g.drawString((GameView.getStringArray( R.array.bn_Server ))[nIndex], (GameView.cx - 20 + w) / 2 + x, y + 34, 3);

		g.setFontSize(defkey.FONT_SIZE);

		drawPlayerInfo(g, tmpMy[nIndex], x + w + 5, y + (60 + 6));
	}

	// 길드 이미지 다운로드

	public void requestGuildImage(final int idGuild, boolean bUseNTF) {
		// With bUseNTF no handler is registered and this does not wait; OnNotified caches guild
		// images pushed as NTF_GUILDIMAGE. Without it the reply is cached here and nScene is
		// raised by one.
		if(bUseNTF) {
			try {
				NL.ReqDataNoWait(14, idGuild, 1);
			} catch(IOException e) {
				NL.OnError(MSNetwork.ERR_IO);
			}
		} else {
			NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
				public void on(DataInputStream dis, int nLen) throws IOException {
					NL.registerAckDataHandler(null);

					if(nLen > 0) {
						imgGuild.storeImage(idGuild, Image.createImage(dis, nLen));
					}

					nScene++;
				}

			});

			try {
				NL.ReqData(14, idGuild, 0);
			} catch(IOException e) {
				NL.OnError(MSNetwork.ERR_IO);
			}

		}
	}

	//////////////////////////////////////////////////////////////
	//						BN MENU								//
	//////////////////////////////////////////////////////////////

	CtrlWheelMenu	mvMenu	= null;

	/**
	 * Next page number of the player list to ask for; it restarts at 0 when a lobby is entered.
	 */
	int				nCurMatePage	= 0;

	/**
	 * Runs the wheel menu screen. Scene 0 builds it once and adds the bottom buttons, scenes 10
	 * and 11 refresh the player's record, mail count and mana, and scene 1 paints and polls again
	 * every 30 seconds. Other scenes either end the session at the top menu level or go back one
	 * menu level.
	 */
	void NetMenu(Graphics g) throws IOException {
		switch(nScene) {
			case 0:
				{
					// The wheel menu is created once and kept, so coming back keeps its position.
					if(mvMenu == null) {
						mvMenu = new CtrlWheelMenu(this, 4, 14);
						mvMenu.setBounds(0, 0, GameView.ASW, GameView.ASH);
						mvMenu.doAction(2, 1000);
					}
					mvMenu.strPath = (GameView.getStringArray( R.array.bn_Server ))[NL.nGameID == 1 ? 0: 1] + " " + GameView.getString( R.string.bn_network );
					dlg.addChild(mvMenu);

					if(mvMenu.nAction == 0) // a new menu!
						mvMenu.doAction(0, 0);

					misc.addCloseButton(dlg, true);

					// The bottom bar is split into fifths: one for preferences and two each for
					// mail and mana. With a screen 480 pixels wide a fifth is 90 pixels.
					int w = (GameView.ASW - 26) / 5;
					dlg
						.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_MENU0, 5), GameView.getString( R.string.bn_Preference), false)
							.registerClickHandler(new CtrlButton.ClickHandler() {
								public void onClick(CtrlBase ctrl) {
									OnOpenMenu(1070); // open preference menu
								}

							}))
						.setBounds(13, GameView.ASH - 45, w - 2, 31)
						.setID(1070);

					dlg
						.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_NETMENU, 5), GameView.getString( R.string.bn_fmt_NewMail, nNewMail), false)
							.registerClickHandler(new CtrlButton.ClickHandler() {
								public void onClick(CtrlBase ctrl) {
									OnOpenMenu(1050); // open mail
								}

							}))
						.setBounds(w + 13, GameView.ASH - 45, w * 2 - 2, 31)
						.setID(1050);

					dlg
						.addChild(new CtrlButton(png.loadImageAsDrawable(PNGList.MSR_NETMENU, 6), GameView.getString( R.string.bn_fmt_Velnerel, my.nMana), false)
							.registerClickHandler(new CtrlButton.ClickHandler() {
								public void onClick(CtrlBase ctrl) {
									OnOpenMenu(1060); // open velnerel info
								}

							}))
						.setBounds(w * 3 + 13, GameView.ASH - 45, w * 2, 31)
						.setID(1060);

					dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_info_details), null, false)
							.registerClickHandler(new CtrlButton.ClickHandler() {
								public void onClick(CtrlBase ctrl) {
									linkPage("Help_root.asp");
								}
							})).setBounds(0, 0, 33, 33).setID(1080).align(GameView.ASW - 49, 13, 24);
				}

				nScene = 10;
				break;

			case 1:
				dlg.paint(g);

				// The buttons are invalidated each frame since the painted dialog covers them.
				dlg.getChildByID(999).invalidate();
				dlg.getChildByID(1070).invalidate();
				dlg.getChildByID(1050).invalidate();
				dlg.getChildByID(1060).invalidate();
				dlg.getChildByID(1080).invalidate();

				if(tNextPoll < SystemClock.uptimeMillis())
					UpdateMailAndVelneRel();
				break;

			case 10:
				UpdateRecord();
				break;

			case 11:
				UpdateMailAndVelneRel();
				break;

			case 12: //  도움말
				// Shows help page 110 and resets the wheel menu.
				App.nHelpDetail = 110;
				App.dimmScreen();
				App.callState(2049); // 도움말
				nScene = 1;
				mvMenu.doAction(0, 0);
				break;

			default:
				if(mvMenu.KEY_SCENE == 1000)
					doCommand(-1);
				else {
					nScene = 1;
					mvMenu.doAction(4, 0);
				}
				break;
		}
	}

	/**
	 * Reloads the player's record for the current game, then lets NetMenu go on to scene 11.
	 */
	void UpdateRecord() throws IOException {
		NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
			public void on(DataInputStream dis, int nLen) throws IOException {
				NL.registerAckDataHandler(null); // stop

				my.store(dis, nLen);
				my.iFace = idDB;
				nScene = 11;
			}

		});

		NL.ReqData(2, idDB, NL.nGameID);
	}

	/**
	 * Polls the mail count and mana. Only a reply of exactly 8 bytes (two ints) updates the counts
	 * and button labels; any other length is skipped. The next poll time is set before the request
	 * is sent.
	 */
	void UpdateMailAndVelneRel() throws IOException {
		NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
			public void on(DataInputStream dis, int nLen) throws IOException {
				NL.registerAckDataHandler(null); // stop

				if(nLen != 8) {
					dis.skip(nLen);
					nScene = 1;
				} else {
					nNewMail = MSNetwork.htonl(dis.readInt());
					dlg.getChildByID(1050).setText(GameView.getString( R.string.bn_fmt_NewMail, nNewMail));

					my.nMana = MSNetwork.htonl(dis.readInt());
					dlg.getChildByID(1060).setText(GameView.getString( R.string.bn_fmt_Velnerel, my.nMana));

					nScene = 1;
				}
			}
		});

		tNextPoll = SystemClock.uptimeMillis() + 30 * 1000;
		NL.ReqData(4, idDB, NL.nGameID);
	}

	//////////////////////////////////////////////////////////////
	//						Lobby player						//
	//////////////////////////////////////////////////////////////

	void Lobby(Graphics g) throws IOException {
		switch(nScene) {
			case 0:
				misc.addCloseButton(dlg, true);

				// The player list takes a third of the width and the rooms or chat the other two
				// thirds.
				int w = (GameView.ASW - 20) / 3;
				int x = 10, h = GameView.ASH - 55 - 10;

				addConnectionList(x, 55, w, h);
				x += w;

				if(nState == BN_GUILD_ROOM) {
					addChatControls(x, 55, w * 2, h);
					nScene = 11;
				} else {
					addRoomList(x, 55, w * 2, h);

					my.setInvitable(true);

					dlg.addChild(new CtrlCheckButton(GameView.getString( R.string.bn_btn_Invitable), true) {
						public void onStateChanged(boolean bNewState) {
							my.setInvitable(bNewState);

							try {
								// Sends the new session state to the server at once, without
								// waiting for a reply.
								NL.ReqUpdateDataNoWait(7, idDB, my.fSession, null);
							} catch(IOException e) {
								NL.OnError(MSNetwork.ERR_IO);
							}

							if(ctrlPlayerList != null)
								ctrlPlayerList.invalidate();
						}
					}).setID(8196).setBounds(0, 0, 100, 33).align(GameView.ASW - 48, 13, 24);

					dlg.addChild(
						new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.star_big_on), GameView.getString( R.string.bn_btn_QuickGame), false)
							.registerClickHandler(new CtrlButton.ClickHandler() {
								public void onClick(CtrlBase ctrl) {
									// Quick game needs at least 100 mana, as the invite button and
									// canPlayable require, and looks for a match in the league of
									// the lobby.
									if(my.nMana < 100)
										alert(GameView.getString( R.string.bn_err_Velnerel));
									else {
										tmpOpponent = ctrlPlayerList.netseekmatch(my.idDB, -myTour.nTourIndex);
										if(tmpOpponent == null)
											alert(GameView.getString( R.string.bn_err_Player));
										else {
											bMyInvitation = true;
											nScene = (tmpOpponent.imgFace != null) ? 20 : 19;
										}
									}
								}
							})
						.setID(8197)
						.setBounds(0, 0, 100, 33)).align(GameView.ASW - 48 - 101, 13, 24);

					nScene = 10;
				}
				break;

			case 1:
				dlg.paint(g);

				// A list set to loading by a notification asks for its next page; the flag is
				// cleared first so each page is asked for once.
				if(ctrlPlayerList.isLoading()) {
					ctrlPlayerList.setLoading(false);
					NL.ReqDataNoWait(5, nCurMatePage++, nFetchSize);
				}

				if(ctrlRoomList != null && ctrlRoomList.isLoading()) {
					ctrlRoomList.setLoading(false);
					NL.ReqDataNoWait(10, ctrlRoomList.netgetLastRoomID(), nFetchSize);
				}
				break;

			case 10:
				// -nTourIndex gives the league, 1 to 4, as the room to enter.
				NL.EnterRoom(NL.nGameID, -myTour.nTourIndex);
				NL.ReqUpdateDataNoWait(7, idDB, my.fSession, null);

				nCurMatePage = 0;

				ctrlPlayerList.setLoading(false);
				ctrlRoomList.setLoading(false);

				NL.ReqDataNoWait(5, nCurMatePage++, nFetchSize);
				NL.ReqDataNoWait(10, 0, nFetchSize);
				nScene = 1;
				break;

			case 11:
				NL.EnterRoom(NL.nGameID, GUILD_ROOM + my.idGuild);

				// 내상태를 대기로 설정한다.
				my.fSession = 1;
				NL.ReqUpdateDataNoWait(7, idDB, my.fSession, null);
				nCurMatePage = 0;

				ctrlPlayerList.setLoading(false);

				NL.ReqDataNoWait(5, nCurMatePage++, nFetchSize);

				nScene = 1;
				break;

			// Used for an inviter not yet in the player list: loads the player's info, then shows
			// the dialog.
			case 18:
				{
					NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
						public void on(DataInputStream dis, int nLen) throws IOException {
							NL.registerAckDataHandler(null);

							tmpOpponent.store(dis, nLen);

							nScene = 20;
						}
					});

					NL.ReqData(6, tmpOpponent.idDB, 1);
				}
				break;

			case 19:
				{
					NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
						public void on(DataInputStream dis, int nLen) throws IOException {
							NL.registerAckDataHandler(null);

							if(nLen > 0) {
								tmpOpponent.imgFace = Image.createImage(dis, nLen);
								imgFaces.storeImage(tmpOpponent.idDB, tmpOpponent.imgFace);
							}

							nScene = 20;
						}
					});

					// Same timeout value as in doWait's counterpart is not used here; 65536 is the
					// value set for this face request.
					NL.setTimeout(65536);
					NL.ReqData(3, tmpOpponent.idDB, 0);
				}
				break;

			case 20:
				dlg.saveChildren();

				App.resetClip(g);
				App.dimmScreen();

				addVSDialog(g, bMyInvitation);

				setInputScene(21); // Block Key Input ( except Menu Key )

				nScene = 21;
				break;

			case 21:
				dlg.paint(g);
				break;

			case 22:
				// Sends the answer to the opponent: 2 when answering someone else's invitation, 0
				// when this player is the inviter.
				if(!bMyInvitation) {
					NL.ReqUpdateDataNoWait(7, idDB, 0, null);

					NL.setTimeout(NTF_INVITED);
					NL.ReqTalkTo(tmpOpponent.idDB, NTF_INVITED, 2, idDB, null);
				} else {
					NL.ReqUpdateDataNoWait(7, idDB, 0, null);

					NL.setTimeout(NTF_INVITED);
					NL.ReqTalkTo(tmpOpponent.idDB, NTF_INVITED, 0, idDB, null);
				}

				nScene = 21;

				break;

			// The player is no longer invitable while the game is asked for; the game starts when
			// NTF_NEWGAMEROOM names the opponent.
			case 23:
				my.setInvitable(false);
				NL.setTimeout(NTF_INVITED);
				NL.ReqUpdateData(8, tmpOpponent.idDB, my.fSession, null);

				break;

			case 30:
				// Waits for the current animation; a 0 in App.nParam enters the room and fetches
				// the first player's face if it is not cached.
				if(nAniTicker <= 0) {
					if(App.nParam == 0) {
						NL.EnterRoom(NL.nGameID, tmpRoom.idRoom);

						if(tmpRoom.player1.imgFace == null) {
							NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
								public void on(DataInputStream dis, int nLen) throws IOException {
									NL.registerAckDataHandler(null);

									if(nLen > 0) {
										tmpRoom.player1.imgFace = Image.createImage(dis, nLen);
										imgFaces.storeImage(tmpRoom.player1.idDB, tmpRoom.player1.imgFace);
									}

									nScene = 31;
								}
							});

							NL.ReqData(3, tmpRoom.player1.idDB, 0);
						} else
							nScene = 31;
					} else
						nScene = 1;
				}
				break;

			case 31:
				if(nAniTicker <= 0) {
					if(tmpRoom.player2.imgFace == null) {
						NL.registerAckDataHandler(new MSNetwork.AckStreamHandler() {
							public void on(DataInputStream dis, int nLen) throws IOException {
								NL.registerAckDataHandler(null);

								if(nLen > 0) {
									tmpRoom.player2.imgFace = Image.createImage(dis, nLen);
									imgFaces.storeImage(tmpRoom.player2.idDB, tmpRoom.player2.imgFace);
								}

								nScene = 32;
							}
						});

						NL.ReqData(3, tmpRoom.player2.idDB, 0);
					} else
						nScene = 32;
				}
				break;

			case 32:
				// Watching a room: both players come from the room list in startGame.
				startGame(tmpRoom.player1.idDB, tmpRoom.player2.idDB);
				break;

			case 33:
				startGame(idDB, tmpOpponent.idDB);
				break;

			// Runs after a game: the lists are emptied and refilled by going through scene 10
			// again, and the saved lobby controls and chat target come back.
			case 98: // restore
				my.setInvitable(true);
				my.nPosition = 0;
				if(tmpOpponent != null) {
					tmpOpponent.nPosition = 0;
				}

				resetConnectionList();
				resetRoomList();
				bPeerConnected = false;

				nScene = 10;
				setInputScene(1);

				dlg.restoreChildren();

				if(ctrlChatTarget != null)
					ctrlChatTarget.move2End();

				dlg.invalidate();

				setChatTarget((CtrlRichTextBox)dlg.getChildByID(8194));

				break;

			// Falls through to 100 after the session update, as both close the dialog.
			case 99: // cancel game
				NL.ReqUpdateDataNoWait(7, idDB, my.fSession, null);

			case 100:
				{
					// 연결을 재설정한다.
					if(bPeerConnected) {
						// The peer is told -2 if this player invited and -1 if they were invited.
						NL.ReqTalkTo(tmpOpponent.idDB, NTF_INVITED, bMyInvitation?-2:-1, idDB, null);
						bPeerConnected = false;
					}

					if(ctrlChatTarget != null)
						ctrlChatTarget.move2End();

					dlg.restoreChildren();
					setChatTarget((CtrlRichTextBox)dlg.getChildByID(8194));

					// Scene 100 is set when another player invited while the dialog only showed
					// this player's own card; the invitation is taken up again as if it had come
					// in while idle.
					if(nScene == 100) {
						nScene = 1;

						dlg.paint(g);

						OnInvited(0, tmpOpponent.idDB);
					} else
						nScene = 1;

					setInputScene(1); // Okay, Normal.
				}
				break;

			// Any other scene leaves the lobby for the menu; the chat handler is dropped and room
			// 0 is entered.
			default:
				NL.registerAckTalkAllHandler(null);
				NL.EnterRoom(NL.nGameID, 0);

				returnState();
				break;
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//									Chat									/////
	///////////////////////////////////////////////////////////////////////////////

	void addChatControls(int x, int y, int w, int h) {
		dlg
			.addChild(new CtrlRichTextBox(x, y, w, h - 35, true).setDefaultColor(0xFFFFFF, 0).setFontSize(defkey.FONT_SIZE))
				.setID(8194);

		setChatTarget((CtrlRichTextBox)dlg.getChildByID(8194));

		CtrlEdit ctrl = new CtrlEdit(null, 100) {
			public boolean onEditDone(String strNew) {
				if(strNew != null) {
					NL.ReqTalkAll(Integer.toString(my.idDB) + "\b" + Integer.toString(my.idGuild) + "\b" + my.strName + "\b" + strNew);
				}
				return true;
			}
		};

		ctrl.setBounds(x, y + h - 30, w, 30);
		ctrl.setID(8195);
		ctrl.setFontSize(18);
		ctrl.bShadow = false;
		ctrl.strHint = GameView.getString( R.string.bn_hint_Dialog  );

		dlg.addChild(ctrl);
	}

	/**
	 * Sets where chat goes and registers the chat handler again.
	 */
	void setChatTarget(CtrlRichTextBox ctrl) {
		ctrlChatTarget = ctrl;

		registerChatListener();
	}

	/**
	 * Turns a chat packet into colored rich text. For "12\b3\bP1\bhi" the ids are 12 and 3, the
	 * name P1 and the text hi; the color is 4 for player id 1, 13 for the player's own lines, 10
	 * for members of the same guild and 15 otherwise, giving "&F13&P1:hi&F16&" for the player's
	 * own line.
	 */
	public String enColorNetChat(String strReceived) {
		int nFC = 15, idDB = 0, idGuild = 0;
		String strName = null;
		int nSep;

		// message format: idDB \b idGuild \b name \b text
		if((nSep = strReceived.indexOf(8)) > 0) {
			idDB = CtrlRichTextBox.pickNumber(strReceived, 0);
			idGuild = CtrlRichTextBox.pickNumber(strReceived, nSep + 1);

			nSep = strReceived.indexOf(8, nSep + 1);

			int nSep2 = strReceived.indexOf(8, nSep + 1);
			strName = strReceived.substring(nSep + 1, nSep2);
			strReceived = strReceived.substring(nSep2 + 1);
		}

		if(idDB == 1) {
			nFC = 4;
		} else if(idDB == my.idDB) {
			nFC = 13;
		} else if(idGuild == my.idGuild) {
			nFC = 10;
		}

		return "&F" + nFC + "&" + strName + ":" + strReceived
			+ "&F16&";
	}

	/**
	 * Each line received is colored, added to the chat target and scrolled to; with no target it
	 * is dropped.
	 */
	void registerChatListener() {
		NL.registerAckTalkAllHandler(new MSNetwork.AckTalkAllHandler() {
			public void on(int nMember, String strReceived) {
				if(ctrlChatTarget != null) {
					ctrlChatTarget.addString(enColorNetChat(strReceived), 800);
					ctrlChatTarget.move2End();
				}
			}
		});

	}

	////////////////////////////////////////////////////////////////////////////////
	//					Addtional component of Lobby lobbuy						///////
	////////////////////////////////////////////////////////////////////////////////

	boolean	bMyInvitation	= false;

	/**
	 * True while a peer is taking part in the invitation; closing the dialog tells the peer only
	 * if it is set.
	 */
	boolean	bPeerConnected	= false;

	/**
	 * Adds sort buttons for rank points (8198) and name (8199) above the player list (8193). Each
	 * button flips its nSelect between 0 and 1 to change direction and resets the other's label.
	 */
	void addConnectionList(int x, int y, int w, int h) {
		dlg
			.addChild(
				new CtrlButton(null, "RP▼", false).registerClickHandler(new CtrlButton.ClickHandler() {
					public void onClick(CtrlBase ctrl) {
						ctrlPlayerList.sortByRP(ctrl.nSelect == 1);
						ctrl.nSelect = 1 - ctrl.nSelect;
						ctrl.setText("RP" + (ctrl.nSelect == 1 ? "▲" : "▼"));
						dlg.getChildByID(8199).setText(GameView.getString( R.string.bn_btn_Name));
						dlg.invalidate();
					}
				}))
			.setBounds(x, y, w / 2 - 6, 30)
			.setID(8198);

		dlg
			.addChild(
				new CtrlButton(null, GameView.getString( R.string.bn_btn_Name), false).registerClickHandler(new CtrlButton.ClickHandler() {
					public void onClick(CtrlBase ctrl) {
						ctrlPlayerList.sortByName(ctrl.nSelect == 1);
						ctrl.nSelect = 1 - ctrl.nSelect;
						ctrl.setText(GameView.getString( R.string.bn_btn_Name) + (ctrl.nSelect == 1 ? "▲" : "▼"));
						dlg.getChildByID(8198).setText("RP");
						dlg.invalidate();
					}
				}))
			.setBounds(w / 2 + x, y, w / 2 - 7, 30)
			.setID(8199);

		int nListY = y + 40, nListH = h - 40;

		// The list object is kept between lobbies and only emptied here.
		if(ctrlPlayerList != null)
			ctrlPlayerList.removeAll();
		else {
			ctrlPlayerList = new NetPlayerList(48, 3) {
				public boolean OnSelChange(int nNewSelect) {
					boolean bResult;

					// Selecting this player or anyone in a guild room opens the dialog at once;
					// anyone else must be invitable, or a warning is shown. Scene 20 is used when
					// the face is cached, 19 when it must be fetched.
					if(super.OnSelChange(nNewSelect)) {
						bResult = true;

						String strMsg = "";

						bMyInvitation = true;

						tmpOpponent = (m_player)getObject(nNewSelect);

						if(tmpOpponent.idDB == my.idDB || nState == BN_GUILD_ROOM) {
							nScene = (tmpOpponent.imgFace != null) ? 20 : 19;
							bResult = true;
						} else {
							if(bResult && !tmpOpponent.isInvitable()) {
								strMsg = GameView.getString( R.string.bn_fmt_NotPermit, tmpOpponent.strName);
								bResult = false;
							}

							if(bResult) {
								nScene = (tmpOpponent.imgFace != null) ? 20 : 19;
							} else
								alert(strMsg);
						}
					} else
						bResult = false;

					return bResult;
				}

			};
		}

		if(nState == BN_GUILD_ROOM)
			ctrlPlayerList.strHelp = GameView.getString( R.string.bn_hint_Member);

		dlg.addChild(ctrlPlayerList).setBounds(x, nListY, w - 5, nListH).setProperty(true, true).setID(8193);
	}

	void resetConnectionList() {
		if(ctrlPlayerList != null)
			ctrlPlayerList.removeAll();

	}

	/**
	 * Adds the room list; choosing a room asks the user with question 6, showing both players and
	 * their rank points, and goes to scene 30, which acts on the answer.
	 */
	void addRoomList(int x, int y, int w, int h) {
		if(ctrlRoomList != null)
			ctrlRoomList.removeAll();
		else {
			ctrlRoomList = new NetRoomList(48, 3) {
				public boolean OnSelChange(int nNewSelect) {
					boolean bResult;

					if(super.OnSelChange(nNewSelect)) {
						tmpRoom = (m_room)getObject(nNewSelect);

						App.strRData[0] = tmpRoom.player1.strName + "(" + (int)tmpRoom.player1.nRankPoint + ") vs " + tmpRoom.player2.strName + "("
							+ (int)tmpRoom.player2.nRankPoint + ")";

						App.LoadQuestion(6);
						nScene = 30;
						bResult = true;
					} else
						bResult = false;

					return bResult;
				}
			};
		}

		dlg.addChild(ctrlRoomList).setBounds(x, y, w - 5, h).setProperty(true, true);
	}

	void resetRoomList() {
		if(ctrlRoomList != null)
			ctrlRoomList.removeAll();
	}

	///////////////////////////////////////////////////////////////////

	void addVSDialog(Graphics g, boolean bActive) {
		dlg.addChild(
			new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_menu_revert),
				GameView.getString(bActive?R.string.bn_btn_Cancel:R.string.bn_btn_Decline), false)
					.registerClickHandler(new CtrlButton.ClickHandler() {
						public void onClick(CtrlBase ctrl) {
							nScene = 99; // cancel game
						}
					})).setBounds(GameView.cx + 110, 240, 30, 30).setID(8203);

		g.default_paint.setColor(0xff000000);

		if(my.idDB == tmpOpponent.idDB || nState != BN_LOBBY) {
			g.default_paint.setShadowLayer(3, 5, 5, 0xa0000000);

			g.drawRoundRect(new RectF(GameView.cx - 70, 59, GameView.cx + 70, 59 + 210), 3, 3, g.default_paint);
			g.default_paint.setShadowLayer(0, 0, 0, 0);

			dlg.addChild(new NetPlayerInfo(this, tmpOpponent)).setBounds(GameView.cx - 70, 59, 140, 180);

			dlg.getChildByID(8203).setBounds(GameView.cx - 70, 240, 140, 30);

		} else {
			g.default_paint.setShadowLayer(3, 5, 5, 0xa0000000);

			g.drawRoundRect(new RectF(GameView.cx - 140, 59, GameView.cx + 140, 59 + 210), 3, 3, g.default_paint);
			g.default_paint.setShadowLayer(0, 0, 0, 0);

			dlg.addChild(new NetPlayerInfo(this, my)).setBounds(GameView.cx - 140, 59, 140, 180);
			dlg.addChild(new NetPlayerInfo(this, tmpOpponent)).setBounds(GameView.cx + 1, 59, 140, 180);

			// 신청 or 수락
			dlg.addChild(new CtrlButton(GameView.mContext.getResources().getDrawable(android.R.drawable.ic_media_play), GameView.getString( bActive ? R.string.bn_Inv_Invite : R.string.bn_Inv_Accept1), false)
				.registerClickHandler(new CtrlButton.ClickHandler() {
					public void onClick(CtrlBase ctrl) {
						// Both players need at least 100 mana; the button disables itself so that
						// OnInvited can tell this side has already answered.
						if(my.nMana < 100)
							alert(GameView.getString( R.string.bn_err_Velnerel));
						else if(tmpOpponent.nMana < 100)
							alert(GameView.getString( R.string.board_fmt_NoMana, tmpOpponent.strName));
						else {
							ctrl.bDisabled = true;
							nScene = 22; // accept game
						}
					}
				})).setBounds(GameView.cx - 140, 240, 248, 30).setID(8202);
		}
	}

	///////////////////////////////////////////////////////////////////
	///////////// 대국을 실제로 시작한다.               ///////////////
	///////////////////////////////////////////////////////////////////
	void startGame(int nParam1, int nParam2) {
		App.board.clearMemory();
		App.board.bChess = (NL.nGameID == 2);
		App.board.bTrainMode = false;
		App.board.bVSMode = true;

		if(nParam1 == idDB || nParam2 == idDB) {
			App.board.player1 = my;
			App.board.player2 = tmpOpponent;

		} else {
			if(ctrlRoomList != null) {
				App.board.player1 = ctrlRoomList.netfindID(nParam1);
				App.board.player2 = ctrlRoomList.netfindID(nParam2);
			}
		}

		App.board.player1.nPosition = 0;
		App.board.player2.nPosition = 0;

		App.board.myTour = this.myTour;
		// Same prefix format as the lobby chat, so enColorNetChat can read board chat too.
		App.board.strChatName = Integer.toString( my.idDB ) + "\b" + Integer.toString( my.idGuild ) + "\b" + my.strName + "\b" ;
		App.board.netgame = GameHandler;

		App.board.onRestartGame();

		App.callState(0x10000);

		nScene = 98; // reset
	}

	/**
	 * Looks a player up in the player list first and then in the rooms.
	 */
	m_player findPlayer(int idDB) {
		m_player m = ctrlPlayerList.netseekobj(idDB);

		if(m == null)
			m = ctrlRoomList.netfindID(idDB);

		return m;
	}

	/**
	 * Board hooks that send the game over the network. Moves, openings, restarts and queries go
	 * out as talk packets with the NTF_GAME codes, so the peer's OnNotified gets them; results and
	 * charges are sent as data updates.
	 */
	Board.NetGame	GameHandler	= new Board.NetGame() {
											public void sndQuery(int idTarget, int nType, int nParam1, int nParam2) {
												try {
													NL.ReqTalkTo(idTarget, nType, nParam1, nParam2, null);
												} catch(IOException e) {
													NL.OnError(MSNetwork.ERR_IO);

												}

											}

											public void doWait(boolean bWait) {
												if(bWait) {
													NL.setTimeout(131073);
												} else
													NL.resetTimeout();
											}

											// Returns true while the board must wait; a network
											// error is handled through OnError first.
											public boolean isWaiting() {
												if(NL.nErrorCode != 0) {
													Log.d("velnerel.lib","network error,Board.nState=" + App.board.nState + ",Board.Scene=" + App.board.nScene);
													OnError(null);
												} else if(NL.isWaiting4Data()) {
													Thread.yield();

													App.showWaitCursor(true, NL.getConnectedType());
												} else {
													App.showWaitCursor(false, null);
													return false;
												}

												return true;
											}

											public void Update(int nMove, int fLastMove) {
												sndQuery(-2, NTF_GAME_NEXTMOVE, nMove, fLastMove);
											}

											public void AckUpdate(int nMove) {
												sndQuery(0, NTF_GAME_ACKNEXTMOVE, idDB, nMove);
											}

											public void SetOpening(int fOpening) {
												sndQuery(-3, NTF_GAME_OPEN, idDB, fOpening);
											}

											public void RestartGame(int myID, int opponentID) {
												sndQuery(-1, NTF_GAME_RESTART, myID, opponentID);
											}

											// Query codes shared with OnNotified: 1 give up, 2 and
											// 3 new game asked or declined, 4 draw asked, 5 and 6
											// draw declined or accepted, 7 timeout.
											public void Giveup(boolean bTimeout) {
												sndQuery(-1, NTF_GAME_QUERY, idDB, (bTimeout) ? 7 : 1);

											}

											public void RequestNewGame() {
												sndQuery(0, NTF_GAME_QUERY, idDB, 2);
											}

											public void DeclineNewGame() {
												sndQuery(0, NTF_GAME_QUERY, idDB, 3);

											}

											public void RequestDraw() {
												sndQuery(0, NTF_GAME_QUERY, idDB, 4);

											}

											public void ReplyDraw(boolean bAccept) {
												sndQuery(-1, NTF_GAME_QUERY, idDB, (bAccept) ? 6 : 5);

											}

											public void SetVersion(int nVersion) {
												sndQuery(0, NTF_GAME_VERSION, idDB, nVersion);

											}

											public void UpdateResult(int idWinner) {
												try {
													NL.ReqUpdateDataNoWait(9, tmpOpponent.idDB, idWinner, null);
												} catch(IOException e) {
													NL.OnError(MSNetwork.ERR_IO);
												}
											}

											public MSNetwork getNL() {
												return NL;
											}

											public void RequestRecord() {
												try {
													NL.ReqData(12, 0, 0);
												} catch(IOException e) {
													NL.OnError(MSNetwork.ERR_IO);
												}
											}

											public void RequestCharge(int nBonus, int nFeeMana) {
												try {
													NL.ReqUpdateData(13, nBonus, nFeeMana, null);
												} catch(IOException e) {
													NL.OnError(MSNetwork.ERR_IO);
												}
											}

											public BattleNet getBN() {
												return BattleNet.this;
											}

											// Same 100 mana limit as the lobby buttons.
											public boolean canPlayable(m_player player) {
												return player.nMana >= 100;
											}

										};

	// handles notifications pushed by the server
	MSNetwork.AckStreamHandler	OnNotified	= new MSNetwork.AckStreamHandler() {
		// Every packet starts with three big-endian ints, turned around by htonl: type, then two
		// parameters; any payload follows.
		public void on(DataInputStream dis, int nLen) throws IOException {
			int nType = MSNetwork.htonl(dis.readInt());
			int nParam1 = MSNetwork.htonl(dis.readInt());
			int nParam2 = MSNetwork.htonl(dis.readInt());

			NL.nLastSubCommand = nType;

			switch(nType) {
				case NTF_ROOMMATE:
					if(ctrlPlayerList != null) {
						// Sub-code 0 removes a player, 1 adds one from the payload and 2 sets
						// whether the list should fetch its next page.
						switch(nParam1) {
							case 0:
								ctrlPlayerList.netdelete(nParam2);
								ctrlPlayerList.invalidate();
								break;

							case 1:
								ctrlPlayerList.netadd(dis, nLen, nParam2);
								ctrlPlayerList.invalidate();
								break;

							case 2:
								ctrlPlayerList.setLoading(nParam2 != 0);
								break;
						}
					} else
						dis.skip(nLen);

					// A player leaving is also passed to the board.
					if(nParam1 == 0)
						App.board.onQuitPlayer(nParam2);
					break;

				case NTF_INVITED:
					OnInvited(nParam1, nParam2);
					break;

				case NTF_SESSIONINFO:
					if(ctrlPlayerList != null) {
						m_player m = ctrlPlayerList.netseekobj(nParam1);
						if(m != null) {
							m.fSession = nParam2;
							ctrlPlayerList.invalidate();
						}
					}
					break;

				case NTF_NEWGAMEROOM:
					// The server made the game room for the pending invitation, so the game starts
					// in scene 33.
					if(tmpOpponent != null && nParam1 == tmpOpponent.idDB) {
						nScene = 33;
						NL.resetTimeout();
					}
					break;

				case NTF_PLAYERINFO_CHANGE:
					{
						m_player p = (m_player)App.board.getplayer(nParam1);
						if(p != null)
							p.store(dis, nLen);
					}
					break;

				case NTF_GAMEROOMCHANGE:
					if(ctrlRoomList != null) {
						m_room r = ctrlRoomList.netseekRoom(nParam1);
						if(r != null) {
							r.nAudience = nParam2;
							ctrlRoomList.invalidate();
						}
					}
					break;

				case NTF_GAMEROOMINFO:
					if(ctrlRoomList != null) {
						// Same sub-codes as for the player list, used on the room list.
						switch(nParam1) {
							case 0:
								ctrlRoomList.netdelete(nParam2);
								break;

							case 1:
								ctrlRoomList.netadd(dis, nLen, nParam2);
								break;

							case 2:
								ctrlRoomList.setLoading(nParam2 != 0);
								break;
						}
					}
					break;

				case NTF_GUILDIMAGE:
					if(nLen > 0) {
						imgGuild.storeImage(nParam1, Image.createImage(dis, nLen));
					}
					break;

				case NTF_GAME_RESTART:
					App.board.onRestartGame();
					break;

				case NTF_GAME_OPEN:
					App.board.onSetOpening(nParam1, nParam2);
					break;

				case NTF_GAME_NEXTMOVE:
					App.board.onUpdated(nParam1, nParam2);
					NL.resetTimeout();
					break;

				case NTF_GAME_QUERY:
					switch(nParam2) {
						case 1:
							App.board.onGiveup(nParam1);
							break;

						case 2:
							App.board.onRequestNewGame(nParam1);
							break;

						case 3:
							App.board.onDeclineNewGame(nParam1);
							break;

						case 4:
							App.board.onRequestDraw(nParam1);
							break;

						case 5:
							App.board.onReplyDraw(nParam1, false);
							break;

						case 6:
							App.board.onReplyDraw(nParam1, true);
							break;

						case 7:
							App.board.onTimeout(nParam1);
							break;
					}
					break;

				case NTF_GAME_VERSION:
					App.board.onVersion(nParam1, nParam2);
					break;

				case NTF_GAME_ACKNEXTMOVE:
					App.board.onAckUpdated(nParam1, nParam2);
					break;

				// nParam1 chooses a short message (0) or a message box; nParam2 of 1 also
				// disconnects and sends the app to state 512.
				case NTF_SERVERMSG:
					if(nLen > 0) {
						String strParam = MSNetwork.getString(dis, nLen);

						if(nParam1 == 0)
							alert(strParam);
						else
							GameView.showMessageBox(strParam);

						if(nParam2 == 1) {
							NL.disconnect(false);
							App.board.closePopupTalk();
							App.resetState(512);
						}
					}
					break;

				// A 0 first parameter means the server is restarting now; otherwise both values
				// are turned from seconds into minutes, so 600 shows as 10.
				case NTF_SERVERDOWN:
					if(nParam1 == 0) {
						alert(GameView.getString( R.string.bn_fmt_ServerRestart));
						NL.disconnect(false);
						App.board.closePopupTalk();
						App.resetState(512);
						break;
					}

					alert(GameView.getString( R.string.bn_fmt_ServerDown, nParam1 / 60, nParam2 / 60));
					break;
			}
		}
	};

	/**
	 * An invitation with no answer in time shows a warning and closes the VS dialog.
	 */
	MSNetwork.AckResult	OnTimeout	= new MSNetwork.AckResult() {
		public void on(int nResult) {
			switch(nResult) {
				case NTF_INVITED:
					alert(GameView.getString( R.string.bn_Inv_NotResponding));
					nScene = 99;
					break;
			}
		}
	};

	/**
	 * Answers an invitation packet from idOpponent by the scene of the lobby. Idle (scene 1) it
	 * accepts only when the invitable box is checked, replying -4 if unchecked and -3 if busy.
	 * With the VS dialog open (scene 21) it handles the opponent's answer codes. In any other
	 * scene an invitation gets -3 and false is returned.
	 */
	boolean OnInvited(int nParam1, int idOpponent) throws IOException {
		CtrlCheckButton chkAcceptable = (CtrlCheckButton)dlg.getChildByID(8196);
		boolean bResult;
		
		switch(nScene) {
			case 1: // 초대정보를 받는다.                                                                 

				// Accepting replies 1, sets this side as the invited one and fetches the inviter's
				// info (18) or face (19) before the dialog opens.
				if(chkAcceptable != null && chkAcceptable.isChecked()) {
					if(nParam1 != 0 || ctrlPlayerList == null)
						NL.ReqTalkTo(idOpponent, NTF_INVITED, -3, idDB, null);
					else {
						bMyInvitation = false;
						bPeerConnected = true;

						// 상대편의 정보를 얻어서 tmpOpponent에 설정한다.
						tmpOpponent = ctrlPlayerList.netseekobj(idOpponent);
						if(tmpOpponent == null) {
							tmpOpponent = new m_player();
							tmpOpponent.idDB = idOpponent;
							nScene = 18;
						} else
							nScene = 19;

						NL.ReqTalkTo(idOpponent, NTF_INVITED, 1, idDB, null);
					}
				} else {
					NL.ReqTalkTo(idOpponent, NTF_INVITED, -4, idDB, null);
				}

				bResult = true;
				break;

			case 21:
				if(idOpponent == tmpOpponent.idDB) {
					String strMsg = "debug:" + nParam1, strCancel = GameView.getString( R.string.bn_btn_Cancel );

					CtrlButton btnOk = (CtrlButton)dlg.getChildByID(8202);
					CtrlButton btnCancel = (CtrlButton)dlg.getChildByID(8203);

					// Any negative code means the peer has left the exchange, and the invite
					// button is disabled.
					bPeerConnected = (nParam1 >= 0);
					NL.resetTimeout();

					switch(nParam1) {
						case -4:
							if(btnOk != null)
								btnOk.bDisabled = true;
							strMsg = GameView.getString( R.string.bn_Inv_NotAllowed );
							break;

						case -3:
							if(btnOk != null)
								btnOk.bDisabled = true;
							strMsg = GameView.getString( R.string.bn_Inv_Busy );
							break;

						case -2:
							if(btnOk != null)
								btnOk.bDisabled = true;
							strMsg = GameView.getString( R.string.bn_Inv_Canceled);
							break;

						case -1:
							if(btnOk != null)
								btnOk.bDisabled = true;
							bMyInvitation = false;
							strMsg = GameView.getString( R.string.bn_Inv_Declined);
							break;

						case -5:
							if(btnOk != null)
								btnOk.bDisabled = true;
							strMsg = GameView.getString( R.string.bn_Inv_Already );
							break;

						case 0:
							// Ids 5 and 9 inviting each other: 5 goes to scene 23 and asks for the
							// game, while 9 waits for the game room.
							if(bMyInvitation && btnOk != null && btnOk.bDisabled) {
								// both sides accepted; the lower id makes the battle
								bMyInvitation = idDB < idOpponent;
								btnOk.bDisabled = true;
								strMsg = GameView.getString( R.string.bn_Inv_StartGame );
								if(bMyInvitation)
									nScene = 23;
							} else {
								// The peer invited first: this side's button is enabled to accept,
								// and the peer is told with 1 that the dialog is open.
								if(btnOk != null)
									btnOk.bDisabled = false;

								if(bMyInvitation) {
									strMsg = GameView.getString( R.string.bn_Inv_Accept2 );
								} else {
									strMsg = GameView.getString( R.string.bn_Inv_Accept1 );
								}

								bMyInvitation = false;
								strCancel = GameView.getString( R.string.bn_btn_Decline);
								NL.ReqTalkTo(idOpponent, NTF_INVITED, 1, idDB, null);
							}
							break;

						case 1:
							strMsg = GameView.getString( R.string.bn_Inv_Waiting);
							strCancel = GameView.getString( R.string.bn_Inv_Cancel);
							break;

						// The peer accepted, so this side asks for the game room.
						case 2:
							strMsg = GameView.getString( R.string.bn_Inv_StartGame);
							nScene = 23;
							break;

					}

					if(btnOk != null)
						btnOk.setText(strMsg);
					if(btnCancel != null)
						btnCancel.setText(strCancel);
				} else {
					// Another player's invitation while the dialog is open: if only this player's
					// own card is shown, the dialog is rebuilt for the new player through scene
					// 100; otherwise the player gets -3 or -5.
					if(nParam1 == 0) {
						// 나는 한번에 그한사람에게만 데드릴수 있다.
						// 따라서 자격이 없는 사람들은 거부해야 한다.
						if(tmpOpponent.idDB == my.idDB) {
							tmpOpponent = ctrlPlayerList.netseekobj(idOpponent);
							if(tmpOpponent == null) {
								tmpOpponent = new m_player();
								tmpOpponent.idDB = idOpponent;
							}

                            nScene = 100; // 접속을 재 설정한다.
						} else
							NL.ReqTalkTo( idOpponent, NTF_INVITED, bMyInvitation ? -3 : -5, idDB, null );
					}
				}

				bResult = true;
				break;

			default:
				if(nParam1 == 0)
					NL.ReqTalkTo(idOpponent, NTF_INVITED, -3, idDB, null);

				bResult = false;
				break;
		}

		return bResult;
	}

	/////////////////////////////////////////////////////////////////
	// Overrided function from parent
	///////////////////////////////////////////////////////////////

	public void OnRedrawBackground(Graphics g) {
		if(nState == BN_NETMENU)
			return;

		super.OnRedrawBackground(g);

		if(NL.isConnected() && nState < BN_PAGE) {
			png.drawGeneralImage(g, PNGList.MSR_NET, 0, GameView.cx, GameView.cy, GameView.ASW, GameView.ASH, 3);

			if(mvMenu != null) {
				if(nState > 0)
					misc.drawTitle(g, mvMenu.strPath + ">" + mvMenu.strCurrentMenu);
			}

		}

		if(nState == BN_ROOT) {
			misc.drawTitle(g, GameView.getString( R.string.bn_network));

			drawEnterTab(g, 0, 10, 55, false);
			drawEnterTab(g, 1, GameView.cx + 5, 55, false);
		}
	}

	/**
	 * Plays a sound per top menu level.
	 */
	public void OnMenu(int nKeyScene) {
		switch(nKeyScene) {
			case 1000:
				App.playMMFRaw(R.raw.misc14, true);
				break;

			case 1010:
				App.playMMFRaw(R.raw.misc09, true);
				break;

			case 1020:
				App.playMMFRaw(R.raw.misc11, true);
				break;
		}
	}

	/**
	 * Acts on a wheel menu key: 1011 to 1014 enter the lobby of leagues 0 to 3, the others open
	 * server pages. Only 1010, 1030 and 1040 return true, without doing anything.
	 */
	public boolean OnOpenMenu(int nextKeyScene) {
		switch(nextKeyScene) {
			case 1010:
			case 1030:
			case 1040:
				return true;

			case 1011:
			case 1012:
			case 1013:
			case 1014:
				setLeagueInfo(nextKeyScene - 1011);
				callState(BN_LOBBY);

				break;

			case 1020:
				linkPage("Player_list.asp?T=" + NL.nGameID);
				break;

			case 1031:
				linkPage("Guild_list.asp?T=" + NL.nGameID);
				break;

			case 1032:
				if(my.idGuild <= 0) {
					alert(GameView.getString( R.string.bn_err_NoGuild));
					break;
				}
				linkPage("GB_root.asp?T=" + my.idGuild);
				break;

			case 1033:
				linkPage("Guild_root.asp?T=" + NL.nGameID);
				break;

			case 1041:
			case 1042:
			case 1043:
				{
					// Keys 1041 to 1043 open boards 0 to 2.
					linkPage("BBS_root.asp?T=" + (nextKeyScene - 1041));
				}
				break;

			case 1044:
				{
					linkPage("CCP_root.asp");
				}
				break;

			case 1050:
				{
					linkPage("Mail_root.asp");
				}
				break;

			case 1060:
				{
					linkPage("MM_info.asp");
				}
				break;

			case 1070:
				{
					linkPage("My_root.asp?T=" + NL.nGameID);
				}
				break;
		}

		return false;
	}

	/**
	 * Draws the bottom bar and, when bInit, the player's card; under the league menu it also shows
	 * the league under the wheel's selection at the right.
	 */
	public void drawAdditionalInfo(Graphics g, int nRootScene, boolean bInit) {
		misc._drawPopupFrame1(g, 10, GameView.ASH - (38 + 10), GameView.ASW - 20, 38, true);
		if(bInit)
			drawPlayerInfo(g, my, 10, 75);

		switch(nRootScene) {
			case 1010:
				if(bInit) {
					setLeagueInfo(mvMenu.nSelect);
					drawLeagueInfo(g, myTour, GameView.ASW - 150, 75);
				}
				break;
		}
	}

	public void redrawMenuBG(Graphics g, String strTitle) {
		png.drawGeneralImage(g, PNGList.MSR_NET, 0, GameView.cx, GameView.cy, GameView.ASW, GameView.ASH, 3);
		misc.drawTitle(g, strTitle);
	}

	/**
	 * Input is ignored while the wait cursor is shown.
	 */
	void OnInput(int nKey) {
		if(App.bDrawWaitCursor)
			return;

		super.OnInput(nKey);
	}

	/**
	 * Builds the label of a league menu item from the rank bounds of the current game, then adds
	 * whether the player's rank points fit. With the built-in table, 1012 shows 401 and 1201, and
	 * a player at 800 points fits. The check here includes the upper bound, unlike setLeagueInfo.
	 */
	public String getMenuInfo(int nKeyScene) {
		String strMenu = null;

		int nGame = NL.nGameID - 1;

		switch(nKeyScene) {
			case 1011:
				strMenu = GameView.getString( R.string.bn_fmt_NoviceLeague, (_CO[nGame][1]));
				break;

			case 1012:
				strMenu = GameView.getString( R.string.bn_fmt_ApprenticeLeague, (_CO[nGame][1] - 100), (_CO[nGame][2]));
				break;

			case 1013:
				strMenu = GameView.getString( R.string.bn_fmt_AdeptLeague, (_CO[nGame][2] - 100), (_CO[nGame][3]));
				break;

			case 1014:
				strMenu = GameView.getString( R.string.bn_fmt_MasterLeague, (_CO[nGame][3]));
				break;
		}

		if(nKeyScene >= 1011 && nKeyScene <= 1014) {
			if(my.nRankPoint >= _CO[nGame][nKeyScene - 1011] - 100
					&& my.nRankPoint <= _CO[nGame][(nKeyScene - 1011) + 1])
				strMenu += " " + GameView.getString( R.string.bn_hint_Suitable);
			else
				strMenu += " " + GameView.getString( R.string.bn_hint_NotSuitable);
		}

		return strMenu;
	}

	/**
	 * One entry of the page history: the URL to request again and the selection to restore.
	 */
	class Page {
		String	strURL;
		int		nLastSelect;

		Page() {
			strURL = null;
			nLastSelect = 0;
		}

		Page(String url, int n) {
			strURL = url;
			nLastSelect = n;
		}
	}
}
