package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSNetwork;
import velnerel.lib.TextFile;
import velnerel.server.BattleServer;

/**
 * Battle Net as the main menu enters it (key 1010), against the stand-in server run in this JVM
 * (as the start's -Dbattleserver does): the other players are clients of the same server that
 * the test drives frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleNetTest {
	Activity act;
	CCC3 app;
	BattleNet net;
	Board board;
	Graphics g = new Graphics(Bitmap.createBitmap(546, 320, Bitmap.Config.ARGB_8888));
	List<Peer> peers = new Vector<Peer>();

	/** Another player: its notifications (type, p1, p2), chat lines and data as they arrive. */
	class Peer extends MSNetwork {
		int id;
		String strPage;
		byte[] data;
		final List<int[]> ntf = new Vector<int[]>();
		final List<String> chat = new Vector<String>();

		Peer(int nRoom) throws Exception {
			super("WJC3", null, null);
			registerNTFHandler((dis, n) -> ntf.add(new int[] { htonl(dis.readInt()), htonl(dis.readInt()), htonl(dis.readInt()) }));
			registerAckTalkAllHandler((n, str) -> chat.add(str));
			registerAckDataHandler((dis, n) -> data = dis.readAllBytes());
			// the login page's first scene: <1+101+id+...
			registerAckReqURLHandler((dis, n) -> {
				strPage = new String(dis.readAllBytes(), EUC_KR);
				if (id == 0)
					id = Integer.parseInt(strPage.split("\\+")[2]);
			});
			peers.add(this);
			// Waiting through frames keeps A's side running while this player logs in.
			initComm();
			frames(() -> isConnected());
			getURL("Login.asp");
			frames(() -> id != 0);
			EnterRoom(1, nRoom);
			ReqUpdateDataNoWait(7, id, 1, null);	// open to invitations
		}

		// the first notification of that type not taken yet
		int[] await(int nType) throws Exception {
			final int[][] r = new int[1][];
			frames(() -> {
				synchronized (ntf) {	// the receive thread adds while this walks
					for (int[] n : ntf)
						if (n[0] == nType && ntf.remove(r[0] = n))
							return true;
				}
				return false;
			});
			return r[0];
		}
	}

	@Before
	public void setUp() throws Exception {
		int nPort;
		// A free port found by binding 0, then closed so the server can bind it.
		try (ServerSocket ss = new ServerSocket(0)) {
			nPort = ss.getLocalPort();
		}
		// Set before the activity is built, since MSNetwork reads it when it connects.
		System.setProperty("msnetwork.port", "" + nPort);
		Thread t = new Thread(() -> {
			try {
				BattleServer.main(new String[] { "" + nPort });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so the server does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// Waits up to about 2 s for the server to listen.
		for (int i = 0; ; i++)
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), nPort)) {
				break;
			} catch (Exception e) {
				if (i > 200) throw e;
				Thread.sleep(10);
			}
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = (CCC3) CtrlBase.mGameView;
		net = app.net;
		board = app.board;
	}

	@After
	public void tearDown() {
		for (Peer p : peers)
			p.disconnect(true);
		net.NL.disconnect(true);
		System.clearProperty("msnetwork.port");
	}

	// frames (and the main looper's messages) until the condition holds
	void frames(BooleanSupplier b) throws InterruptedException {
		// About 10 s at most. The looper is idled first so that posted messages count before the
		// check, and a frame is drawn only when the check fails.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (b.getAsBoolean())
				return;
			app.OnDraw(g);
			Thread.sleep(5);
		}
		fail("timed out");
	}

	void answer(int nChoice) throws InterruptedException {
		frames(() -> app.nGameState == 8192 && app.nScene == 1);
		((CtrlRichTextBox) app.dlg.getChildByIndex(0)).OnSelChange(nChoice);
	}

	// the gallery, when the program opens it, answers with that picture
	void pick(String strFile) throws InterruptedException {
		final ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		// Waits for the next activity started for a result and answers it with the file's absolute
		// URI.
		frames(() -> (r[0] = shadowOf(act).getNextStartedActivityForResult()) != null);
		shadowOf(act).receiveResult(r[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(strFile).getAbsoluteFile())));
	}

	void tap(int x, int y) {
		Touch.tap(app, x, y);
	}

	void tap(CtrlBase c) {
		Touch.tap(app, c);
	}

	// a finger on a point of the board, lifted there
	void touch(int p) {
		// p packs two nibbles: 0x46 gives getRealX(4) and getRealY(6).
		int x = (int) board.mainState.getRealX(p >> 4) + 10, y = (int) board.mainState.getRealY(p & 0xf) + 20;
		tap(x, y);
	}

	// from the main menu with a face from the gallery, through the login page, to the Janggi menu
	void login(String strFace) throws InterruptedException {
		app.OnOpenMenu(1010);
		pick(strFace);
		frames(() -> net.nState == BattleNet.BN_PAGE + 101 && net.nScene == 1);
		((CtrlRichTextBox) net.dlg.getChildByID(1)).OnSelChange(0);		// Enter
		frames(() -> net.nState == BattleNet.BN_ROOT && net.nScene == 1);
		tap(130, 180);														// Janggi
		frames(() -> net.nState == BattleNet.BN_NETMENU && net.nScene == 1);
	}

	// the text box the program shows over the game
	EditText box(View v) {
		// Depth first: returns the first shown EditText in the tree.
		if (v instanceof EditText && v.isShown())
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = box(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	String[] lastRecord() {
		return ((CtrlRecordList.record_) board.ctrlRecord.line.get(board.ctrlRecord.line.size() - 1).obj).strMove;
	}

	// the talk tab's text as its box keeps it
	String talk() {
		try {
			// The box's text is private, so it is read by reflection.
			Field f = CtrlRichTextBox.class.getDeclaredField("txt");
			f.setAccessible(true);
			return ((TextFile) f.get(board.ctrlTab.getTab(Board.TAB_TALK).getChildByIndex(0))).strText.toString();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void gameWithAnotherPlayer() throws Exception {
		Peer b = new Peer(2);
		login("start/face-a.png");
		b.ReqData(3, BattleNet.idDB, 0);		// the face A logged in with, as the others get it
		frames(() -> b.data != null);
		assertNotNull(BitmapFactory.decodeByteArray(b.data, 0, b.data.length));
		net.OnOpenMenu(1012);		// Apprentice league
		frames(() -> net.nState == BattleNet.BN_LOBBY && net.ctrlPlayerList != null && net.ctrlPlayerList.netseekobj(b.id) != null);

		// B invites: A's card answers waiting, then Decline; again, and Accept; B makes the room
		for (int nButton : new int[] { 8203, 8202 }) {
			frames(() -> net.nScene == 1);
			b.ReqTalkTo(BattleNet.idDB, BattleNet.NTF_INVITED, 0, b.id, null);
			assertEquals(1, b.await(BattleNet.NTF_INVITED)[1]);
			frames(() -> net.nScene == 21);
			tap(net.dlg.getChildByID(nButton));
			assertEquals(nButton == 8203 ? -1 : 2, b.await(BattleNet.NTF_INVITED)[1]);
		}
		b.ReqUpdateDataNoWait(8, BattleNet.idDB, 1, null);

		// A, of the higher id, plays Cho: its setup, B's, then a move each way
		answer(0);
		b.await(BattleNet.NTF_GAME_OPEN);
		b.ReqTalkTo(-3, BattleNet.NTF_GAME_OPEN, b.id, 0, null);
		frames(() -> board.nState == Board.BOARD_GOGOGO && board.nScene == 1);
		touch(0x46);
		touch(0x45);				// Cho's middle soldier one step ahead
		int[] mv = b.await(BattleNet.NTF_GAME_NEXTMOVE);
		assertEquals(1, mv[1] & 0xffff);
		// The low 16 bits hold the two points touched, 0x46 then 0x45; bits 16-19 hold the piece
		// type.
		assertEquals(0xf4645, mv[2] & 0xfffff);
		b.ReqTalkTo(-2, BattleNet.NTF_GAME_NEXTMOVE, 2, 0x74344, null);	// Han's, the soldier's type in bits 16-19
		frames(() -> board.ctrlRecord.nRecordPosition == 2 && board.nScene == 1);
		assertArrayEquals(new String[] { "&F10&75卒65&F16&", "&F11&45兵55&F16&" }, lastRecord());

		// chat both ways in the game's talk tab
		board.ctrlTab.selectTab(Board.TAB_TALK);
		tap(board.ctrlTab.getTab(Board.TAB_TALK).getChildByID(4));
		shadowOf(Looper.getMainLooper()).idle();
		EditText e = box(act.getWindow().getDecorView());
		e.setText("Hello B");
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Chat text is id, guild, name and text joined by \b; the talk tab shows it as name:text.
		b.ReqTalkAll(b.id + "\b0\bPeer\bHi A");
		frames(() -> b.chat.size() == 2 && talk().contains("Peer:Hi A") && talk().contains(BattleNet.my.strName + ":Hello B"));
		// A's line reaches B in the same form, built from A's own id, guild and name.
		assertTrue(b.chat.contains(BattleNet.idDB + "\b" + BattleNet.my.idGuild + "\b" + BattleNet.my.strName + "\bHello B"));

		// A gives up: B is told, the record ends with Han's win, the server counts A's loss
		tap(board.cmdBar.getChildByIndex(3));		// Give up
		answer(0);
		assertArrayEquals(new int[] { BattleNet.NTF_GAME_QUERY, BattleNet.idDB, 1 }, b.await(BattleNet.NTF_GAME_QUERY));
		frames(() -> BattleNet.my.Lose == 1);
		assertTrue(board.ctrlRecord.isGameClosed());
		assertTrue(board.ctrlRecord.getTitle(board.ctrlRecord.line.size() - 1).startsWith("0-1 "));
	}

	// chat lines, as BattleNet adds them (limit 800), stay in their order when two arrive between
	// frames, and a box over its limit drops its oldest lines, whole
	@Test
	public void chatLinesKeepTheirOrderAndDropTheOldest() {
		CtrlRichTextBox box = new CtrlRichTextBox(0, 0, 200, 120, true);
		for (String s : new String[] { "one", "two", "three" })
			box.addString(s, 800);
		assertEquals("one\ntwo\nthree\n", box.toString());
		// With a limit of 2, only the last two of the four lines stay.
		box.addString("four", 2);
		assertEquals("three\nfour\n", box.toString());
	}

	@Test
	public void watcherGetsTheMovesAndChat() throws Exception {
		Peer b = new Peer(2), c = new Peer(2);
		b.await(BattleNet.NTF_ROOMMATE);		// C came in
		b.ReqUpdateDataNoWait(8, c.id, 1, null);
		b.await(BattleNet.NTF_NEWGAMEROOM);
		b.ReqTalkTo(-3, BattleNet.NTF_GAME_OPEN, b.id, 0, null);
		c.await(BattleNet.NTF_GAME_OPEN);
		c.ReqTalkTo(-3, BattleNet.NTF_GAME_OPEN, c.id, 0, null);
		// Sent before A exists, so A must receive this move when it starts watching.
		c.ReqTalkTo(-2, BattleNet.NTF_GAME_NEXTMOVE, 1, 0xf4645, null);		// C, of the higher id, plays Cho

		login("start/face-a.png");
		net.OnOpenMenu(1012);
		frames(() -> net.nState == BattleNet.BN_LOBBY && net.ctrlRoomList != null && net.ctrlRoomList.getSize() == 1);
		CtrlBase list = net.ctrlRoomList;
		tap((int) list.getScreenX(list.width / 2), (int) list.getScreenY(24));
		answer(0);					// question 6: watch
		// Position 1 is C's earlier move, before B's next one.
		frames(() -> board.nState == Board.BOARD_GOGOGO && board.nScene == 1 && board.ctrlRecord.nRecordPosition == 1);
		b.ReqTalkTo(-2, BattleNet.NTF_GAME_NEXTMOVE, 2, 0x74344, null);
		c.ReqTalkAll(c.id + "\b0\bPeer\bwatch this");
		frames(() -> board.ctrlRecord.nRecordPosition == 2 && board.nScene == 1 && talk().contains("Peer:watch this"));
		assertArrayEquals(new String[] { "&F10&75卒65&F16&", "&F11&45兵55&F16&" }, lastRecord());
	}

	@Test
	public void myPageUploadsAPickedFaceForMana() throws Exception {
		login("start/face-a.png");
		net.OnOpenMenu(1070);		// Preferences
		frames(() -> net.nState == BattleNet.BN_PAGE + 1 && net.nScene == 1);
		assertEquals(1000, BattleNet.my.nMana);
		((CtrlRichTextBox) net.dlg.getChildByID(1)).OnSelChange(1);		// Pick a picture
		pick("start/face-b.png");
		((CtrlRichTextBox) net.dlg.getChildByID(1)).OnSelChange(2);		// Upload the picture (500 mana)
		// Waits for any change, then checks it is exactly the 500 charged.
		frames(() -> BattleNet.my.nMana != 1000);
		assertEquals(500, BattleNet.my.nMana);
		// The expected face is the picked file read at 64 by 64, which must match the cached one
		// pixel for pixel.
		Bitmap bmp = Image.createImage(Uri.fromFile(new File("start/face-b.png").getAbsoluteFile()), 64, 64).bmp;
		assertTrue(bmp.sameAs(BattleNet.imgFaces.loadCachedImage(BattleNet.idDB).bmp));
	}

	// Guild home: a guild that B founded, joined from its list; the net menu then reads the guild's id and name
	@Test
	public void guildJoinedFromTheListGivesItsIdAndName() throws Exception {
		Peer b = new Peer(2);
		b.getURL("Guild_root.asp?T=1&C=546967657273");		// B founds "Tigers"
		// B's page answer names the guild once it exists.
		frames(() -> b.strPage.contains("Tigers"));
		login("start/face-a.png");
		// No guild before joining; the first guild on this server gets id 1.
		assertTrue(BattleNet.my.idGuild <= 0);
		net.OnOpenMenu(1033);
		frames(() -> net.nState == BattleNet.BN_PAGE + 1 && net.nScene == 1);
		((CtrlRichTextBox) net.dlg.getChildByID(1)).OnSelChange(1);		// its row in the list: join
		frames(() -> net.nState == BattleNet.BN_PAGE + 1 && net.nScene == 1 && net.stkPage.size() == 2);
		((CtrlRichTextBox) net.dlg.getChildByID(1)).OnSelChange(0);		// OK: back to the net menu
		frames(() -> net.nState == BattleNet.BN_NETMENU && net.nScene == 1 && BattleNet.my.idGuild > 0);
		assertEquals(1, BattleNet.my.idGuild);
		assertEquals("Tigers", BattleNet.my.strProfile[0]);
	}

	// a won net game: My page offers the present page, whose button unlocks the next piece style or board pattern
	@Test
	public void presentPageAfterAWinUnlocksTheNext() throws Exception {
		Peer b = new Peer(2);
		login("start/face-a.png");
		net.OnOpenMenu(1012);
		frames(() -> net.nState == BattleNet.BN_LOBBY && net.nScene == 1 && net.ctrlPlayerList != null && net.ctrlPlayerList.netseekobj(b.id) != null);
		b.ReqTalkTo(BattleNet.idDB, BattleNet.NTF_INVITED, 0, b.id, null);
		b.await(BattleNet.NTF_INVITED);
		frames(() -> net.nScene == 21 && net.dlg.getChildByID(8202) != null);
		tap(net.dlg.getChildByID(8202));		// Accept
		b.await(BattleNet.NTF_INVITED);
		b.ReqUpdateDataNoWait(8, BattleNet.idDB, 1, null);
		answer(0);
		b.await(BattleNet.NTF_GAME_OPEN);
		b.ReqTalkTo(-3, BattleNet.NTF_GAME_OPEN, b.id, 0, null);
		frames(() -> board.nState == Board.BOARD_GOGOGO && board.nScene == 1);
		b.ReqTalkTo(-2, BattleNet.NTF_GAME_QUERY, b.id, 1, null);		// B gives up
		frames(() -> BattleNet.my.Win == 1 && board.nScene == 1);
		tap(385, 28);				// Quit, Leave: to the lobby, and back from it to the net menu
		answer(1);
		frames(() -> net.nState == BattleNet.BN_LOBBY && net.nScene == 1);
		// Back leaves the lobby for the net menu.
		act.onBackPressed();
		frames(() -> net.nState == BattleNet.BN_NETMENU && net.nScene == 1);

		net.OnOpenMenu(1070);		// Preferences, with the present's button last
		frames(() -> net.nState == BattleNet.BN_PAGE + 1 && net.nScene == 1);
		int nBingo = app.oldBingoLine, nPattern = app.nMaxPattern;
		// Whether this piece style is already open decides what the present gives: a pattern if it
		// is, otherwise that style.
		boolean bOpen = app.isAvailPiece(nBingo / 3 + 1, false);
		((CtrlRichTextBox) net.dlg.getChildByID(1)).OnSelChange(4);
		frames(() -> net.nPageKey == 902 && net.nScene == 1);
		((CtrlRichTextBox) net.dlg.getChildByID(1)).OnSelChange(0);		// Open it
		// Each present moves the bingo line on by one.
		frames(() -> app.oldBingoLine == nBingo + 1);
		assertEquals(0, nBingo % 3);		// the first present is a Janggi piece style, else a pattern
		assertTrue(bOpen ? app.nMaxPattern == nPattern + 1 : app.isAvailPiece(nBingo / 3 + 1, false));
	}
}
