package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlEdit;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.CtrlTab;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.WidgetLayout;

/**
 * Janggi and chess games as the main menu starts them (keys 1300, 1301 and 1302): the setup
 * questions, moves by touch on the board, the computer's answer, the record, edit mode and the
 * board's commands, frame by frame; the options they are played with (key 1040); and the menu's
 * Exit (key 9999), whose question answered No leaves the menu working.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JanggiGameTest {
	ActivityController<MainActivity> ac;
	CCC3 app;
	Board board;
	Graphics g = new Graphics(Bitmap.createBitmap(546, 320, Bitmap.Config.ARGB_8888));

	@Before
	public void setUp() {
		ac = Robolectric.buildActivity(MainActivity.class).setup();
		app = (CCC3) CtrlBase.mGameView;
		board = app.board;
	}

	// frames until bDone holds; a question that opens is answered with the next of the choices
	void until(BooleanSupplier bDone, int... choices) throws InterruptedException {
		int q = 0;
		// At most 500 frames with 5 ms sleeps, roughly 2.5 s plus drawing time, before the test
		// fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			app.OnDraw(g);
			// State 8192 in scene 1 is an open question. Each question takes the next choice, so
			// choices must come in the order the questions appear; one question more than choices
			// throws.
			if (app.nGameState == 8192 && app.nScene == 1)
				((CtrlRichTextBox) app.dlg.getChildByIndex(0)).OnSelChange(choices[q++]);
			if (bDone.getAsBoolean())
				return;
			// A real sleep gives the computer's worker thread time to run, which idling the looper
			// does not.
			Thread.sleep(5);
		}
		fail("no such frame");
	}

	// frames until the board waits for a move (scene 1) with nMoves (unless -1) in the record
	void frames(int nMoves, int... choices) throws InterruptedException {
		// workThread being null means the computer's search has ended, so a record count seen here
		// is final.
		until(() -> app.nGameState == 65536 && board.nState == Board.BOARD_GOGOGO && board.nScene == 1
				&& (nMoves < 0 || board.ctrlRecord.nRecordPosition == nMoves) && board.workThread == null, choices);
	}

	void input(int kparam) {
		Touch.input(app, kparam);
	}

	void tap(int x, int y) {
		Touch.tap(app, x, y);
	}

	void tap(CtrlBase c) {
		Touch.tap(app, c);
	}

	// a finger on a point of the board, lifted there or on another point
	void touch(int src, int dst) {
		State st = board.mainState;
		// The finger lands 10 right and 20 below the point's real coordinates, the same offset the
		// edit-mode pixel check uses.
		int x = (int) st.getRealX(src >> 4) + 10, y = (int) st.getRealY(src & 0xf) + 20;
		// Packed input: 0x2000000 press, 0x4000000 move, 0x8000000 release, y from bit 12 and x
		// below it. For example, x 100 and y 200 give 0x20C8064.
		input(0x2000000 | y << 12 | x);
		x = (int) st.getRealX(dst >> 4) + 10;
		y = (int) st.getRealY(dst & 0xf) + 20;
		// No move event when lifted where it landed, so a tap is a press and a release.
		if (dst != src) input(0x4000000 | y << 12 | x);
		input(0x8000000 | y << 12 | x);
	}

	String[] lastRecord() {
		// strMove holds one record line's two moves, the first side's in [0] and the answer in
		// [1].
		return ((CtrlRecordList.record_) board.ctrlRecord.line.get(board.ctrlRecord.line.size() - 1).obj).strMove;
	}

	@Test
	public void exitAsksAndNoKeepsTheMenu() throws Exception {
		app.OnOpenMenu(9999);			// the wheel's Exit
		until(() -> app.nGameState == 512 && app.nScene == 1, 1);	// answered No; Yes would end the JVM
		assertEquals(999, app.nQScene);
		app.txt.readScene(999);
		assertEquals("Close the game?", app.txt.readNextLine());
		app.OnOpenMenu(1040);			// Options
		until(() -> app.nGameState == 1024 && app.nScene == 1);
	}

	@Test
	public void gameAgainstTheComputer() throws Exception {
		app.OnOpenMenu(1300);
		frames(0, 1);				// question 8: Cho E-H-E-H
		int[] U = board.mainState.U;
		// The low byte of a unit is its point (x in the high nibble), and the byte above it
		// differs by kind. 0x0D19 stands on x 1, y 9.
		assertEquals(0x0D19, U[23] & 0xffff);
		assertEquals(0x0C29, U[25] & 0xffff);
		touch(0x46, 0x46);
		touch(0x45, 0x45);			// Cho's middle soldier one step ahead
		frames(2);					// the computer answers
		String[] s = lastRecord();
		assertEquals("&F10&75卒65&F16&", s[0]);
		assertTrue(s[1].startsWith("&F11&"));
	}

	@Test
	public void twoPlayersAndEditMode() throws Exception {
		app.OnOpenMenu(1302);
		frames(0, 0, 3);			// question 7: Han H-E-H-E, question 8: Cho E-H-H-E
		int[] U = board.mainState.U;
		// Han faces Cho, so its left is the board's right
		assertEquals(0x0510, U[7] & 0xffff);
		assertEquals(0x0420, U[9] & 0xffff);
		assertEquals(0x0D19, U[23] & 0xffff);
		assertEquals(0x0D79, U[24] & 0xffff);
		touch(0x46, 0x46);
		touch(0x45, 0x45);			// Cho's middle soldier one step ahead
		frames(1);
		touch(0x50, 0x50);
		touch(0x51, 0x51);			// Han's guard
		frames(2);
		assertArrayEquals(new String[] {"&F10&75卒65&F16&", "&F11&16士26&F16&"}, lastRecord());
		tap(board.cmdBar.getChildByIndex(1));		// Edit
		// Any record count will do (-1), since editing clears the record.
		frames(-1, 0);				// question 40: editing clears the record
		assertTrue(board.ctrlBoard.isEdit());
		touch(0x48, 0x37);			// Cho's king within its palace
		touch(0x37, 0x36);			// but not out of it
		frames(-1);
		// The king is still on 0x37: the second drop, out of the palace, was refused.
		assertEquals(0x0937, U[31] & 0xffff);
	}

	// edit mode crosses out the points a picked piece cannot take, on the board wherever it stands
	@Test
	public void editModeCrossesStandOnThePointsOfABoardPlacedAnywhere() {
		State_J st = new State_J();
		st.reset(0, 0);
		CtrlBoard b = new CtrlBoard(null);
		b.setState(st);
		// The board's origin, 50 and 14, is added back when the pixel is read below.
		b.setBounds(50, 14, 310, 320);		// half a point off the screen's corner
		b._hIndex = 31;						// Cho's king picked
		Bitmap bmp = Bitmap.createBitmap(546, 360, Bitmap.Config.ARGB_8888);
		b.drawCanPlace(new Graphics(bmp));
		int p = st.U[0] & 0xff;				// Han's chariot stands there
		int x = (int) (50 + st.getRealX(p >> 4) + 10), y = (int) (14 + st.getRealY(p & 0xf) + 20);
		// Alpha is masked off, so only the colour is compared with 0xff0000.
		assertEquals(0xff0000, bmp.getPixel(x, y) & 0xffffff);
	}

	// a box too narrow for one character still takes one a line, and ends
	@Test
	public void boxedMessageNarrowerThanACharacterEnds() throws Exception {
		// Width 1 fits less than a character, yet each line still takes one, so "OK" is two lines
		// of FNT_HEIGHT + 3. ended fails the test if the loop never ends.
		assertEquals(2 * (g.FNT_HEIGHT + 3), (int) ended(() -> Misc.drawBoxedMsg(g, "OK", 0, 0, 1)));
	}

	// the title of tab i, which CtrlTab lays out side by side
	void tab(CtrlTab t, int i) {
		int x = 5;
		for (int j = 0; j < i; j++)
			x += (int) GameView.mGameCanvas.getStringPixelLength(t.getTab(j).strTitle) + 15;
		tap((int) t.getScreenX(x), (int) t.getScreenY(20));
	}

	// item i of a menu of one row of equal items
	void item(CtrlMenu m, int i) {
		// The middle of item i: i item widths plus half of one, at half the menu's height.
		tap((int) m.getScreenX(m.wMenu[0] * i + m.wMenu[0] / 2), (int) m.getScreenY(m.height / 2));
	}

	// what r gives; a hang fails after 10 s
	static <T> T ended(Supplier<T> r) throws Exception {
		// get with a timeout turns a hang into a TimeoutException. The hung task is not stopped
		// and keeps its pool thread.
		return CompletableFuture.supplyAsync(r).get(10, TimeUnit.SECONDS);
	}

	// item that a tap at x on a menu's first row selects
	int hit(CtrlMenu m, int x) {
		// y 17 falls inside the first row.
		m.pointerPressed(x, 17);
		m.pointerReleased(x, 17);
		return m.nSelect;
	}

	// menus laid out as they are painted: a resource with one '/' at its end; items of 50 in 120
	// (rows 0 1, 2 3, 4) counted and stepped through, also an item a row; and in scroll mode,
	// where one row shows, the selected item's row hit where it is drawn
	@Test
	public void menuRowsAsPainted() throws Exception {
		CtrlMenu m = ended(() -> new CtrlMenu("Start/Load/Quit/", 1, 0, 0, 200, 40));
		assertEquals(3, m.getMenuCount());
		assertEquals("Load", m.getSelectedMenuText());
		m = new CtrlMenu(CtrlMenu.TYPE_BUTTON | CtrlMenu.FIXED_ICON, 0, 0, 120, 300).setMenu(5, 4);
		// Five items two to a row make three rows of 34.
		assertEquals(3 * 34, m.getActualHeight());
		assertTrue(m.move2Row(true));
		assertEquals(0, m.nSelect);				// from the last row down to the first
		m = new CtrlMenu(CtrlMenu.ONE_COLUMN, 0, 0, 100, 300).setMenu(3, 0);
		assertTrue(m.move2Row(true));
		assertEquals(1, m.nSelect);
		m = new CtrlMenu(CtrlMenu.TYPE_BUTTON | CtrlMenu.FIXED_ICON, 0, 0, 120, 40).setMenu(5, 4);
		// With one row shown and item 4 selected, its row is the one drawn, so x 25 hits item 4.
		assertEquals(4, hit(m, 25));			// item 4 alone on the row shown
		m.setMenu(5, 0);
		// With item 0 selected, the shown row holds items 0 and 1, and x 75 falls in the second
		// item of 50.
		assertEquals(1, hit(m, 75));
	}

	// question text with codes left open: a last '%' stays, a '%' code without its closing '%' is
	// still filled in and ends the text; read back, an '&' that no code closes is dropped, as drawn
	@Test
	public void questionTextWithOpenCodes() throws Exception {
		assertEquals("Up 50%", CtrlRichTextBox.makeString("Up 50%", null, null));
		String[] args = { "Cho", "Han" };
		// "%s1%" takes args[1]. The unclosed "%s0" still takes args[0] and ends the text.
		assertEquals("Han beats Cho", ended(() -> CtrlRichTextBox.makeString("%s1% beats %s0", null, args)));
		CtrlRichTextBox box = new CtrlRichTextBox(0, 0, 120, 120, true);
		box.setText("&Rook and cannon");
		assertEquals("Rook and cannon\n", ended(box::toString));
		box.setText("Rook & cannon");
		// The lone '&' is dropped and both spaces around it stay.
		assertEquals("Rook  cannon\n", box.toString());
	}

	// the board's Menu, then its button i
	void menu(int i) throws InterruptedException {
		tap(board.cmdBar.getChildByIndex(0));
		until(() -> board.nState == Board.BOARD_SUBMENU && board.nScene == 1);
		tap(board.dlg.getChildByIndex(i));
	}

	// the one text box that CtrlEdit shows over the game
	EditText textBox() throws ReflectiveOperationException {
		// edit is a private static field, so reflection reads the one box shared by every
		// CtrlEdit.
		Field f = CtrlEdit.class.getDeclaredField("edit");
		f.setAccessible(true);
		return (EditText) ((WidgetLayout) f.get(null)).widget;
	}

	// chess against the computer (key 1301): a move by touch, the answer, a note written on the
	// move, and Undo taking back the pair
	@Test
	public void chessAgainstTheComputerNoteAndUndo() throws Exception {
		app.OnOpenMenu(1301);
		frames(0);
		int[] U = board.mainState.U.clone();
		touch(0x46, 0x46);
		touch(0x44, 0x44);			// e2-e4
		frames(2);					// the computer answers
		String[] s = lastRecord();
		assertEquals("&F15&e4&F16&", s[0]);
		assertTrue(s[1].startsWith("&F0&"));
		tab(board.ctrlTab, Board.TAB_RECORD);
		frames(2);
		CtrlRecordList r = board.ctrlRecord;
		// Below the first line's height and 8 further down lands inside the move's row.
		tap((int) r.getScreenX(40), (int) r.getScreenY(r.line.get(0)._height + 8));	// the move, selected: its note
		frames(2);
		EditText box = textBox();
		box.setText("Sharp");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("\nSharp", r.getText(1));		// the move's row: no title, its note
		tap(board.cmdBar.getChildByIndex(4));		// Undo
		frames(0);
		// Undo takes back both the move and the answer, so U matches the start position.
		assertArrayEquals(U, board.mainState.U);
	}

	// a note wider than its box is drawn whole, line by line; the record's name (40 at most)
	// edited in the Save dialog leaves the longer note whole when the note is edited again
	@Test
	public void longNoteDrawnWholeAndKeptAfterTheSaveDialog() throws Exception {
		String strNote = "A quiet answer that keeps the centre closed for now";
		app.OnOpenMenu(1301);
		frames(0);
		touch(0x46, 0x46);
		touch(0x44, 0x44);			// e2-e4
		frames(2);
		tab(board.ctrlTab, Board.TAB_RECORD);
		frames(2);
		CtrlRecordList r = board.ctrlRecord;
		int yMove = (int) r.getScreenY(r.line.get(0)._height + 8);
		tap((int) r.getScreenX(40), yMove);
		frames(2);
		textBox().setText(strNote);
		textBox().onEditorAction(EditorInfo.IME_ACTION_DONE);
		StringBuilder sb = new StringBuilder();
		// This subclass records every drawString call, and the joined pieces must make up the
		// whole note.
		r.editComment.OnPaint(new Graphics(Bitmap.createBitmap(546, 320, Bitmap.Config.ARGB_8888)) {
			public float drawString(String str, float x, float y, int anchor) {
				sb.append(str);
				return super.drawString(str, x, y, anchor);
			}
		});
		assertEquals(strNote, sb.toString());
		tap(board.cmdBar.getChildByIndex(2));		// Save
		until(() -> app.nGameState == 516 && app.nScene == 1);
		tap(app.ctrlSaveLoadDlg.getChildByIndex(1));	// the record's name
		// Idling lets the text box open for the name before Done is sent.
		shadowOf(Looper.getMainLooper()).idle();
		// Done with the name unchanged must not cut the note to the name's 40 characters.
		textBox().onEditorAction(EditorInfo.IME_ACTION_DONE);
		tap(app.ctrlSaveLoadDlg.getChildByID(4));	// Cancel
		frames(2);
		tap((int) r.getScreenX(40), yMove);
		frames(2);
		assertEquals(strNote, textBox().getText().toString());
	}

	// the tabs built again after removeTabs: the first new one is shown
	@Test
	public void tabsRemovedGiveWayToTheFirstNewOne() {
		CtrlTab t = new CtrlTab();
		t.setBounds(0, 0, 200, 200);
		t.addTab("Players");
		t.removeTabs();
		CtrlBase tab = t.addTab("Record");
		// The new tab replaces the removed one as child 0 and is the only child.
		assertSame(tab, t.getChildByIndex(0));
		assertEquals(1, t.countChild());
	}

	// the background a control saves as it paints, as the board does, is the area under it
	@Test
	public void backgroundSavedIsTheAreaUnderTheControl() {
		class Box extends CtrlBase {
			Bitmap bmp;
			public void OnPaint(Graphics c) { saveBackground(c); bmp = imgBackground.bmp; }
		}
		CtrlBase page = new CtrlBase() { public void OnPaint(Graphics c) {} };
		Box box = new Box();
		page.setBounds(100, 50, 200, 200);
		// The box lands at 130,70 on screen (page 100,50 plus 30,20), where the red square is
		// drawn, so its pixel 20,20 is red only if the page offset is applied.
		page.addChild(box.setBounds(30, 20, 40, 40));
		g.reset();
		g.drawColor(0xff000000);
		g.setColor(0xff0000);
		g.fillRect(130, 70, 40, 40);
		page.paint(g);
		assertEquals(0xffff0000, box.bmp.getPixel(20, 20));
	}

	// the board's Menu: Pass hands the turn to the computer, Switch sides gives it the other
	// side, and the level chosen in the game's Options names the computer's card
	@Test
	public void boardMenuPassSwitchSidesAndLevel() throws Exception {
		app.OnOpenMenu(1301);
		frames(0);
		menu(4);					// Pass
		frames(2);
		assertEquals("&F8&...&F16&", lastRecord()[0]);
		assertTrue(lastRecord()[1].startsWith("&F0&"));
		menu(3);					// Switch sides: the computer plays white
		// The computer, now white, moves at once, bringing the record count to 3.
		frames(3);
		assertTrue(board.mainState.bReverseMode);
		assertTrue(lastRecord()[0].startsWith("&F15&"));
		menu(2);					// Options
		until(() -> app.nGameState == 1024 && app.nScene == 1);
		tab(app.ctrlTab, 2);
		item((CtrlMenu) app.ctrlTab.getTab(2).getChildByIndex(1), 0);		// level: Basic
		tap(app.dlg.getChildByID(999));				// close the options
		until(() -> board.nState == Board.BOARD_SUBMENU && board.nScene == 1);
		tap(board.dlg.getChildByID(999));			// and the Menu
		frames(3);
		assertEquals("Basic", board.playerinfo2.player.strName);
	}

	// Options (key 1040): a changed music volume, board pattern and level are kept on leaving,
	// and read back by a new activity after this one is destroyed
	@Test
	public void optionsAreKeptAndReadBackByANewActivity() throws Exception {
		app.OnOpenMenu(1040);
		until(() -> app.nGameState == 1024 && app.nScene == 1);
		CtrlTab tabs = app.ctrlTab;
		CtrlBase music = tabs.getTab(0).getChildByIndex(1);
		// The far end of the slider sets the music volume to 100.
		tap((int) music.getScreenX(music.width - 1), (int) music.getScreenY(music.height / 2));	// its far end
		tab(tabs, 1);								// Game
		CtrlBase patterns = tabs.getTab(1).getChildByIndex(5);
		tap((int) patterns.getScreenX(patterns.width / 2 + 32), (int) patterns.getScreenY(patterns.height / 2));	// the next one
		until(() -> app.nPattern == 1);				// the next pattern has come to the middle
		tab(tabs, 2);								// Computer
		item((CtrlMenu) tabs.getTab(2).getChildByIndex(1), 3);		// level: Hard
		tap(app.dlg.getChildByID(999));				// close
		until(() -> app.nGameState != 1024);
		int[] kept = { 100, 1, 3 };		// music volume, board pattern, level
		assertArrayEquals(kept, new int[] { app.volMusic, app.nPattern, app.nTrainAILevel });
		// The new activity replaces CtrlBase.mGameView, so the values it shows must come from what
		// was stored, not from the old object.
		ac.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup();
		app = (CCC3) CtrlBase.mGameView;
		assertArrayEquals(kept, new int[] { app.volMusic, app.nPattern, app.nTrainAILevel });
	}
}
