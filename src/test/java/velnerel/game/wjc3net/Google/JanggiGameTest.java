package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.os.Looper;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;

/**
 * Janggi games as the main menu starts them (keys 1300 and 1302): the setup questions, moves by
 * touch on the board, the computer's answer, the record and edit mode, frame by frame; and the
 * menu's Exit (key 9999), whose question answered No leaves the menu working.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JanggiGameTest {
	CCC3 app;
	Board board;
	Graphics g = new Graphics(Bitmap.createBitmap(546, 320, Bitmap.Config.ARGB_8888));

	@Before
	public void setUp() {
		Robolectric.buildActivity(MainActivity.class).setup();
		app = (CCC3) CtrlBase.mGameView;
		board = app.board;
	}

	// frames until the board waits for a move (scene 1) with nMoves (unless -1) in the record; a
	// question that opens is answered with the next of the choices
	void frames(int nMoves, int... choices) throws InterruptedException {
		int q = 0;
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			app.OnDraw(g);
			if (app.nGameState == 8192 && app.nScene == 1)
				((CtrlRichTextBox) app.dlg.getChildByIndex(0)).OnSelChange(choices[q++]);
			if (app.nGameState == 65536 && board.nState == Board.BOARD_GOGOGO && board.nScene == 1
					&& (nMoves < 0 || board.ctrlRecord.nRecordPosition == nMoves) && board.workThread == null)
				return;
			Thread.sleep(5);
		}
		fail("no move " + nMoves);
	}

	// frames until the game shows nGameState at its scene 1
	void until(int nGameState) {
		for (int i = 0; i < 200 && (app.nGameState != nGameState || app.nScene != 1); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			app.OnDraw(g);
		}
		assertEquals(nGameState, app.nGameState);
		assertEquals(1, app.nScene);
	}

	// as GameView's worker hands a queued event on: to the dragged control first
	void input(int kparam) {
		if (GameView.DraggingAnchor == null || !GameView.DraggingAnchor.onInput(kparam))
			app.keyPressed(kparam);
	}

	void tap(int x, int y) {
		input(0x2000000 | y << 12 | x);
		input(0x8000000 | y << 12 | x);
	}

	// a finger on a point of the board, lifted there or on another point
	void touch(int src, int dst) {
		State st = board.mainState;
		int x = (int) st.getRealX(src >> 4) + 10, y = (int) st.getRealY(src & 0xf) + 20;
		input(0x2000000 | y << 12 | x);
		x = (int) st.getRealX(dst >> 4) + 10;
		y = (int) st.getRealY(dst & 0xf) + 20;
		if (dst != src) input(0x4000000 | y << 12 | x);
		input(0x8000000 | y << 12 | x);
	}

	String[] lastRecord() {
		return ((CtrlRecordList.record_) board.ctrlRecord.line.get(board.ctrlRecord.line.size() - 1).obj).strMove;
	}

	@Test
	public void exitAsksAndNoKeepsTheMenu() {
		app.OnOpenMenu(9999);			// the wheel's Exit
		until(8192);
		assertEquals(999, app.nQScene);
		CtrlRichTextBox q = (CtrlRichTextBox) app.dlg.getChildByIndex(0);
		q.OnSelChange(1);				// No; Yes would end the JVM
		app.txt.readScene(999);
		assertEquals("Close the game?", app.txt.readNextLine());
		until(512);
		app.OnOpenMenu(1040);			// Options
		until(1024);
	}

	@Test
	public void gameAgainstTheComputer() throws Exception {
		app.OnOpenMenu(1300);
		frames(0, 1);				// question 8: Cho E-H-E-H
		int[] U = board.mainState.U;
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
		CtrlBase edit = board.cmdBar.getChildByIndex(1);
		tap((int) edit.getScreenX(edit.width / 2), (int) edit.getScreenY(edit.height / 2));
		frames(-1, 0);				// question 40: editing clears the record
		assertTrue(board.ctrlBoard.isEdit());
		touch(0x48, 0x37);			// Cho's king within its palace
		touch(0x37, 0x36);			// but not out of it
		frames(-1);
		assertEquals(0x0937, U[31] & 0xffff);
	}
}
