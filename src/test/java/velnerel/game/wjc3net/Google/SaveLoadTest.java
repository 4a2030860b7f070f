package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlMessageDlg;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.GameView;

/**
 * Game records saved and loaded as the program joins it: the board's Store and Load buttons,
 * CCC3.doRecordSaveLoad and GameSaveLoad, the dialog, and CtrlRecordList writing and reading the
 * file. Taps go in as GameView's worker hands them on, a frame at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	static final int OK = 1, DELETE = 2, CANCEL = 4;	// the dialog's button ids
	CCC3 app;
	File dir;

	@Before
	public void setUp() {
		// Setting up MainActivity makes the CCC3 that is read from CtrlBase.mGameView.
		Robolectric.buildActivity(MainActivity.class).setup();
		app = (CCC3) CtrlBase.mGameView;
		// Records go here while bUsingSDCard is off; sdCardChoiceIsHonoured checks the card's
		// folder instead.
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dataSaveAs");
	}

	static CtrlRecordList chessRecord(String strTitle, int... moves) {
		State_C st = new State_C();
		st.reset(0, 0);
		CtrlRecordList r = new CtrlRecordList(31, 30, st);
		r.addMessage(strTitle, true);
		// Even indexes are true, so the moves alternate sides from the first.
		for (int i = 0; i < moves.length; i++) r.addRecord((i & 1) == 0, moves[i], st.MoveToString(moves[i]));
		return r;
	}

	/**
	 * One frame: posted main-looper work runs, then the game draws on a cleared canvas.
	 */
	void frames(int n) {
		while (n-- > 0) {
			shadowOf(Looper.getMainLooper()).idle();
			GameView.mGameCanvas.reset();
			app.OnDraw(GameView.mGameCanvas);
		}
	}

	void open(boolean bSave, CtrlRecordList r) {
		app.nLastGameState = app.nGameState;	// the board's frame in between
		app.doRecordSaveLoad(bSave, r);
		frames(1);
	}

	void tap(int x, int y) {
		Touch.tap(app, x, y);
		frames(1);
	}

	void tap(CtrlBase c, int dy) { tap((int) c.getScreenX(c.width / 2), (int) c.getScreenY(dy)); }
	void button(int id) { CtrlBase b = app.ctrlSaveLoadDlg.getChildByID(id); tap(b, b.height / 2); }
	/**
	 * Rows are 24 high, so 12 + i * 24 is the middle of row i: 36 for row 1.
	 */
	void row(int i) { tap(list(), 12 + i * 24); }
	CtrlList list() { return (CtrlList) app.ctrlSaveLoadDlg.getChildByIndex(0); }
	// the OK (1) or cancel (2) button of the message the dialog shows
	void answer(int id) {
		CtrlBase msg = app.ctrlSaveLoadDlg.getChildByIndex(app.ctrlSaveLoadDlg.countChild() - 1);
		CtrlBase b = msg.getChildByID(id);
		tap(b, b.height / 2);
	}

	// frames until the board waits for a move with n moves in the record
	void settle(Board board, int n) throws InterruptedException {
		// Up to 200 frames with 5 ms sleeps; workThread null means the board's background work has
		// ended.
		for (int i = 0; i < 200; i++) {
			frames(1);
			if (app.nGameState == 65536 && board.nState == Board.BOARD_GOGOGO && board.nScene == 1
					&& board.ctrlRecord.nRecordPosition == n && board.workThread == null) return;
			Thread.sleep(5);
		}
		fail("board not ready at " + n);
	}

	// moves on the board by touch
	void play(Board board, int... moves) throws InterruptedException {
		for (int m : moves) {
			int n = board.ctrlRecord.nRecordPosition + 1;
			// A move is two squares, from in the high byte and to in the low, each with x in the
			// high nibble and y in the low: 0x4644 taps (4, 6) and then (4, 4).
			for (int p : new int[] { m >> 8, m & 0xff })
				tap((int) board.mainState.getRealX(p >> 4) + 10, (int) board.mainState.getRealY(p & 0xf) + 20);
			settle(board, n);
		}
	}

	// the folder starts with the shipped samples, "Ruy Lopez.CB" and "Soldiers first.JB"
	@Test
	public void chessGameSavedIsListedAndLoadsBackWhileCancelChangesNothing() throws Exception {
		Board board = app.board;
		app.OnOpenMenu(1303);		// chess, two players
		settle(board, 0);
		play(board, 0x4644, 0x4143, 0x6755);		// e4 e5 Nf3
		int[] U = board.mainState.U.clone();
		tap(board.cmdBar.getChildByIndex(2), 16);	// Store, under the game's title
		frames(2);
		button(OK);
		// nParam is 0 when the dialog ends with a save or load, and 1 when it is cancelled, as in
		// sdCardChoiceIsHonoured.
		assertEquals(0, app.nParam);
		assertTrue(new File(dir, "player1 vs player2.CB").exists());

		settle(board, 3);
		play(board, 0x1022);		// Nc6
		int[] U4 = board.mainState.U.clone();
		tap(board.cmdBar.getChildByIndex(3), 16);	// Load
		frames(2);
		// Chess lists only .CB records, so the .JB sample is left out.
		assertEquals(2, list().getSize());			// not the Janggi sample
		assertEquals("Ruy Lopez", list().getText(0));
		assertEquals("player1 vs player2", list().getText(1));
		button(CANCEL);
		settle(board, 4);
		assertEquals(4, board.ctrlRecord.countValidMoveRecord());
		// Cancel leaves the four-move game and its position.
		assertArrayEquals(U4, board.mainState.U);

		tap(board.cmdBar.getChildByIndex(3), 16);
		frames(2);
		row(1);
		button(OK);
		settle(board, 3);
		assertEquals(3, board.ctrlRecord.countValidMoveRecord());
		assertEquals("player1 vs player2", board.ctrlRecord.strTitle);
		// Loading goes back to the three moves and the position saved before Nc6.
		assertArrayEquals(U, board.mainState.U);
	}

	@Test
	public void janggiSampleIsCopiedOnceListedAloneAndLoads() {
		State_J st = new State_J();
		st.reset(0, 0);
		CtrlRecordList game = new CtrlRecordList(31, 30, st);
		open(false, game);
		assertEquals(1, list().getSize());
		assertEquals("Soldiers first", list().getText(0));
		row(0);
		button(OK);
		assertEquals(0, app.nParam);
		assertEquals(6, game.countValidMoveRecord());
		assertEquals("&F10&75卒65&F16&", ((CtrlRecordList.record_) game.getObject(1)).strMove[0]);

		new File(dir, "Soldiers first.JB").delete();
		// A new CCC3 must not copy the deleted sample back, since it is copied once only.
		new CCC3(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		assertFalse(new File(dir, "Soldiers first.JB").exists());
	}

	@Test
	public void savingOverARecordAsksFirst() {
		open(true, chessRecord("Kim vs Lee", 0x4644));
		button(OK);
		File file = new File(dir, "Kim vs Lee.CB");
		long nLength = file.length();

		open(true, chessRecord("Kim vs Lee", 0x4644, 0x3133, 0x4433));
		button(OK);
		answer(2);		// no
		// Answering no keeps the dialog open (state 516) and leaves the file as it was, so OK can
		// be pressed again.
		assertEquals(516, app.nGameState);
		assertEquals(nLength, file.length());
		button(OK);
		answer(1);		// yes
		assertEquals(0, app.nParam);
		// Three moves instead of one make the file longer.
		assertTrue(file.length() > nLength);
	}

	@Test
	public void foldersAreEnteredAndRecordsDeletedAfterAsking() {
		File sub = new File(dir, "Openings");
		sub.mkdir();
		chessRecord("Italian", 0x4644).OnSave(new File(sub, "Italian.CB"), false);
		open(false, chessRecord("game"));
		row(0);			// the selected folder: in
		// Inside the folder, row 0 is ".." and row 1 the record.
		assertEquals("Italian", list().getText(1));
		row(1);
		button(DELETE);
		answer(1);
		assertFalse(new File(sub, "Italian.CB").exists());
		// Only ".." is left after the delete.
		assertEquals(1, list().getSize());
		row(0);			// ".." : back out
		assertTrue(list().getText(0).endsWith("Openings"));
		assertEquals("Ruy Lopez", list().getText(1));
	}

	// a message with a name field, as + Folder asks, has room for its button row with one button
	// (1, OK) as with two (3)
	@Test
	public void messageWithAFieldAndOneButtonHasRoomForTheButton() {
		assertEquals(new CtrlMessageDlg("Folder name?", "", 40, 3).getActualHeight(),
				new CtrlMessageDlg("Folder name?", "", 40, 1).getActualHeight());
	}

	@Test
	public void sdCardChoiceIsHonoured() {
		CtrlSaveLoad.bUsingSDCard = true;
		CtrlRecordList game = chessRecord("Kim vs Lee", 0x4644);
		open(true, game);		// no card: say so, then cancel
		// Without a card the list is empty and a message says so.
		assertEquals(0, list().getSize());
		answer(1);
		assertEquals(1, app.nParam);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(true, game);
		button(OK);
		assertEquals(0, app.nParam);
		// With a card mounted, the record goes to the app's external files folder only.
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dataSaveAs/Kim vs Lee.CB").exists());
		assertFalse(new File(dir, "Kim vs Lee.CB").exists());
	}

	@Test
	public void titleAFileNameCannotHoldComesBackFromTheFileName() {
		// Slash, colon, percent, angle brackets and question mark cannot all stand in a file name,
		// yet the list and the loaded title must give the title back unchanged.
		String strTitle = "a/b: 50% <장기>?";
		open(true, chessRecord(strTitle, 0x4644));
		button(OK);
		assertEquals(0, app.nParam);
		CtrlRecordList game = chessRecord("game");
		open(false, game);
		assertEquals(strTitle, list().getText(1));
		row(1);
		button(OK);
		assertEquals(strTitle, game.strTitle);
	}

	// the game's temp record: a save that fails midway, as on a full disk, leaves the one before
	@Test
	public void tempRecordSurvivesASaveThatFailsMidway() {
		chessRecord("Kim vs Lee", 0x4644).saveTempRecord(7);
		State_C st = new State_C();
		st.reset(0, 0);
		// Writes one value and then fails, as a disk filling up midway would.
		CtrlRecordList full = new CtrlRecordList(31, 30, st) {
			@Override
			boolean save(RandomAccessFile file) throws Exception {
				file.writeBoolean(true);
				throw new IOException("No space left on device");
			}
		};
		full.addMessage("Park vs Choi", true);
		full.saveTempRecord(8);
		CtrlRecordList game = chessRecord("game");
		// 7 and its title come back, because the failed save for 8 did not replace them.
		assertEquals(7, game.loadTempRecord());
		assertEquals("Kim vs Lee", game.strTitle);
	}
}
