package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Handler;
import android.os.Looper;

/**
 * The Janggi setups that State_J places and the move rules that Ai_j computes over them, joined as
 * Board._prepare and initBoard join them. Points are x<<4|y; Han stands on rows 0..3, Cho on 6..9.
 */
@RunWith(RobolectricTestRunner.class)
public class JanggiRulesTest {
	State_J st;
	Ai_j ai;

	@Before
	public void setUp() {
		st = new State_J();
		ai = new Ai_j();
		ai.st = st;
		st.reset(0, 0);
		ai.getState();
		ai.reset();
	}

	// the targets that the board offers for the unit on pos, sorted
	int[] targets(int pos) {
		ai.findMoveList(st._getIndex(pos), true);
		int[] t = new int[ai.nCount];
		for (int i = 0; i < ai.nCount; i++) t[i] = ai.move[i] & 0xff;
		Arrays.sort(t);
		return t;
	}

	// an empty board with the two kings, as edit mode's clear (Board scene 42) leaves it
	void clear() {
		for (int i = 0; i < 31; i++) st._getUnit(i);
		st.revive(15);
	}

	// edit mode's drop (CtrlBoard.findSuitablePlace)
	void place(int i, int pos) {
		assertTrue(st.canPlace(i, pos >> 4, pos & 0xf));
		st.updateMove(i, pos, true);
		st.revive(i);
	}

	@Test
	public void openingPlacesTheChosenSetups() {
		st.reset(1, 0);		// questions 8 and 7: Cho E-H-E-H, Han H-E-H-E
		ai.getState();
		// Cho, from its left: elephant (1,9), horse (2,9), elephant (6,9), horse (7,9)
		assertEquals(0x0D19, st.U[23] & 0xffff);
		assertEquals(0x0C29, st.U[25] & 0xffff);
		assertEquals(0x0D69, st.U[24] & 0xffff);
		assertEquals(0x0C79, st.U[26] & 0xffff);
		// Han faces Cho, so its left is the board's right: horse (7,0), elephant (6,0), horse (2,0),
		// elephant (1,0)
		assertEquals(0x0420, st.U[9] & 0xffff);
		assertEquals(0x0510, st.U[7] & 0xffff);
		assertEquals(0x0560, st.U[8] & 0xffff);
		assertEquals(0x0470, st.U[10] & 0xffff);
		assertEquals(0x0948, st.U[31] & 0xffff);		// Cho's king on its palace centre
		assertEquals(0x0141, st.U[15] & 0xffff);
		assertEquals(st.getScore(true), st.getScore(false));
		assertEquals("&F10&71卒72&F16&", st.MoveToString(ai.attachInfo(0x0616)));
	}

	@Test
	public void kingAndChariotFollowThePalaceDiagonals() {
		// the king on its palace centre: four lines and the two free diagonals
		assertArrayEquals(new int[] {0x37, 0x38, 0x47, 0x49, 0x57, 0x58}, targets(0x48));
		clear();
		place(31, 0x58);
		place(29, 0x39);		// a Cho chariot on the palace corner
		int[] t = targets(0x39);
		assertTrue(Arrays.binarySearch(t, 0x48) >= 0);
		assertTrue(Arrays.binarySearch(t, 0x57) >= 0);
		assertTrue(Arrays.binarySearch(t, 0x28) < 0);	// no diagonal outside the palace
	}

	@Test
	public void cannonNeedsAScreenAndNeverUsesOrTakesACannon() {
		ai.doMove(0x0616);		// Cho soldier (0,6) steps aside in front of its cannon
		// over the soldier up to Han's cannon, which it may not take
		assertArrayEquals(new int[] {0x13, 0x14, 0x15}, targets(0x17));
		// the other cannon would need the first one as its screen
		assertArrayEquals(new int[0], targets(0x77));
		// Han's cannon jumps the soldier but then meets Cho's cannon
		assertArrayEquals(new int[0], targets(0x12));
	}

	@Test
	public void horseLegIsBlockedByTheNextPoint() {
		clear();
		place(25, 0x44);
		assertEquals(8, targets(0x44).length);
		place(0, 0x43);			// a Han soldier next to it
		assertArrayEquals(new int[] {0x23, 0x25, 0x36, 0x56, 0x63, 0x65}, targets(0x44));
	}

	@Test
	public void elephantLegIsBlockedAlongItsPath() {
		clear();
		place(23, 0x44);
		assertEquals(8, targets(0x44).length);
		place(16, 0x52);		// on the diagonal step towards (6,1)
		int[] t = targets(0x44);
		assertEquals(7, t.length);
		assertTrue(Arrays.binarySearch(t, 0x61) < 0);
	}

	@Test
	public void editModeKeepsPalacePiecesHomeAndSoldiersAhead() {
		assertTrue(st.canPlace(31, 3, 7));
		assertFalse(st.canPlace(31, 4, 6));		// Cho's king out of its palace
		assertFalse(st.canPlace(5, 3, 7));		// Han's guard in Cho's palace
		assertFalse(st.canPlace(16, 0, 7));		// Cho's soldier behind its start row
		assertFalse(st.canPlace(0, 0, 2));
		assertFalse(st.canPlace(29, 1, 7));		// a taken point
	}

	@Test
	public void touchFindsTheDrawnPointInBothViews() {
		for (int r = 0; r < 2; r++) {
			st.bReverseMode = r == 1;
			for (int p = 0; p < 10; p++) {
				assertEquals(p % 9, st.getIX(st.getRealX(p % 9) + 10));
				assertEquals(p, st.getIY(st.getRealY(p) - 10));
			}
		}
		// the reversed view puts Han at the bottom
		assertTrue(st.getRealY(0) > st.getRealY(9));
	}

	@Test
	public void computerAnswersAMove() {
		ai.App = new CCC3(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		ai.doMove(0x1927);		// Cho's horse out
		// as Board.run and scene 502 join them: the search, then the pick
		ai.set_ai_param(null);
		assertTrue(ai.findBestMove(false, 1, 4) > -1048576);
		int m = ai.selectOneMove() & 0xffff;
		int i = st._getIndex(m >> 8);
		assertTrue(i >= 0 && i < 16);
		ai.findMoveList(i, true);
		boolean bFound = false;
		for (int n = 0; n < ai.nCount; n++) bFound |= (ai.move[n] & 0xffff) == m;
		assertTrue(bFound);
		assertTrue(st.MoveToString(ai.doMove(m)).startsWith("&F11&"));
	}
}
