package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlSaveLoad;
import velnerel.lib.GameView;

/**
 * The record tab's Store and Load as CCC3 joins them: doRecordSaveLoad opens the dialog in
 * GameSaveLoad, taps reach it through keyPressed, and CtrlRecordList writes and reads the file.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	static final int OK = 1, DELETE = 2, CANCEL = 4;	// the dialog's button ids
	CCC3 app;
	File dir;

	@Before
	public void setUp() {
		app = new CCC3(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		dir = CtrlSaveLoad.getRecordFolder();
	}

	static CtrlRecordList chessRecord(String strTitle, int... moves) {
		State_C st = new State_C();
		st.reset(0, 0);
		CtrlRecordList r = new CtrlRecordList(31, 30, st);
		r.addMessage(strTitle, true);
		for (int i = 0; i < moves.length; i++) r.addRecord((i & 1) == 0, moves[i], st.MoveToString(moves[i]));
		return r;
	}

	void open(boolean bSave, CtrlRecordList r) {
		app.nLastGameState = app.nGameState;	// the board's frame in between
		app.doRecordSaveLoad(bSave, r);
		app.OnDraw(GameView.mGameCanvas);
	}

	// a tap on a control, delivered as the render thread delivers it, then a frame
	void tap(CtrlBase c, int dy) {
		int x = (int) c.getScreenX(c.width / 2), y = (int) c.getScreenY(dy);
		for (int k : new int[] { 0x2000000 | (y << 12) | x, 0x8000000 | (y << 12) | x })
			if (GameView.DraggingAnchor == null || !GameView.DraggingAnchor.onInput(k)) app.keyPressed(k);
		app.OnDraw(GameView.mGameCanvas);
	}

	void button(int id) { CtrlBase b = app.ctrlSaveLoadDlg.getChildByID(id); tap(b, b.height / 2); }
	void row(int i) { tap(list(), 12 + i * 24); }
	CtrlList list() { return (CtrlList) app.ctrlSaveLoadDlg.getChildByIndex(0); }
	// the OK (1) or cancel (2) button of the message the dialog shows
	void answer(int id) {
		CtrlBase msg = app.ctrlSaveLoadDlg.getChildByIndex(app.ctrlSaveLoadDlg.countChild() - 1);
		CtrlBase b = msg.getChildByID(id);
		tap(b, b.height / 2);
	}

	// the folder starts with the shipped samples, "Ruy Lopez.CB" and "Soldiers first.JB"
	@Test
	public void chessRecordSavedUnderItsNameIsListedAndLoadsBack() {
		int[] moves = { 0x4644, 0x3133, 0x4433 };
		open(true, chessRecord("Kim vs Lee", moves));
		button(OK);
		assertEquals(0, app.nParam);
		assertTrue(new File(dir, "Kim vs Lee.CB").exists());

		CtrlRecordList loaded = chessRecord("new game");
		open(false, loaded);
		assertEquals(2, list().getSize());		// not the Janggi record
		assertEquals("Kim vs Lee", list().getText(0));
		assertEquals("Ruy Lopez", list().getText(1));
		row(0);
		button(OK);
		assertEquals(0, app.nParam);
		assertEquals("Kim vs Lee", loaded.strTitle);
		assertEquals(3, loaded.countValidMoveRecord());
		for (int m : moves) assertEquals(m, loaded.getNextValidMove());
	}

	@Test
	public void cancelLeavesTheGameAndTheFolderAsTheyWere() {
		CtrlRecordList game = chessRecord("Kim vs Lee", 0x4644, 0x3133);
		open(true, game);
		button(CANCEL);
		assertEquals(1, app.nParam);
		assertFalse(new File(dir, "Kim vs Lee.CB").exists());

		chessRecord("Other", 0x6755).OnSave(new File(dir, "Other.CB"), false);
		open(false, game);
		row(0);
		button(CANCEL);
		assertEquals(1, app.nParam);
		assertNull(app.ctrlSaveLoadDlg);
		assertEquals("Kim vs Lee", game.strTitle);
		assertEquals(2, game.countValidMoveRecord());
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
		assertEquals(516, app.nGameState);
		assertEquals(nLength, file.length());
		button(OK);
		answer(1);		// yes
		assertEquals(0, app.nParam);
		assertTrue(file.length() > nLength);
	}

	@Test
	public void foldersAreEnteredAndRecordsDeletedAfterAsking() {
		File sub = new File(dir, "Openings");
		sub.mkdir();
		chessRecord("Italian", 0x4644).OnSave(new File(sub, "Italian.CB"), false);
		open(false, chessRecord("game"));
		row(0);			// the selected folder: in
		assertEquals("Italian", list().getText(1));
		row(1);
		button(DELETE);
		answer(1);
		assertFalse(new File(sub, "Italian.CB").exists());
		assertEquals(1, list().getSize());
		row(0);			// ".." : back out
		assertTrue(list().getText(0).endsWith("Openings"));
		assertEquals("Ruy Lopez", list().getText(1));
	}

	@Test
	public void sdCardChoiceIsHonoured() {
		CtrlSaveLoad.bUsingSDCard = true;
		CtrlRecordList game = chessRecord("Kim vs Lee", 0x4644);
		open(true, game);		// no card: say so, then cancel
		assertEquals(0, list().getSize());
		answer(1);
		assertEquals(1, app.nParam);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(true, game);
		button(OK);
		assertEquals(0, app.nParam);
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dataSaveAs/Kim vs Lee.CB").exists());
		assertFalse(new File(dir, "Kim vs Lee.CB").exists());
	}

	@Test
	public void decodedFileNameIsTheTitleTheNameWasMadeFrom() {
		for (String s : new String[] { "Kim vs Lee", "a/b: 50% <x>?", "장기 1.2", "%41" }) {
			String strName = CtrlSaveLoad.getEncodedFileName(s) + ".JB";
			assertFalse(strName.contains("/"));
			assertEquals(s, CtrlSaveLoad.getDecodedFileName(new File(dir, strName)));
		}
	}
}
