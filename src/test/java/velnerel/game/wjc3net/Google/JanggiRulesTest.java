package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The move rules that Ai_j computes over State_J, joined as Board._prepare and initBoard join
 * them, edit mode's placement and the board points in both views. Points are x<<4|y; Han stands
 * on rows 0..3, Cho on 6..9.
 */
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
		// findMoveList takes a unit index, not a point.
		ai.findMoveList(st._getIndex(pos), true);
		int[] t = new int[ai.nCount];
		// The low byte of a move is its target point.
		for (int i = 0; i < ai.nCount; i++) t[i] = ai.move[i] & 0xff;
		Arrays.sort(t);
		return t;
	}

	// an empty board with the two kings, as edit mode's clear (Board scene 42) leaves it
	void clear() {
		// Units 0 to 30 are taken off and 15 is brought back, leaving 15 and 31, the two kings.
		for (int i = 0; i < 31; i++) st._getUnit(i);
		st.revive(15);
	}

	// edit mode's drop (CtrlBoard.findSuitablePlace)
	void place(int i, int pos) {
		assertTrue(st.canPlace(i, pos >> 4, pos & 0xf));
		// revive follows the move because clear took the unit off the board.
		st.updateMove(i, pos, true);
		st.revive(i);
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
		// 0x28 continues the diagonal from the corner 0x39 to a point outside the palace.
		assertTrue(Arrays.binarySearch(t, 0x28) < 0);	// no diagonal outside the palace
	}

	@Test
	public void cannonNeedsAScreenAndNeverUsesOrTakesACannon() {
		// A move packs source << 8 | target: from 0x06 to 0x16.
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
		// On an empty board the horse has all 8 targets.
		assertEquals(8, targets(0x44).length);
		place(0, 0x43);			// a Han soldier next to it
		// The soldier on 0x43 blocks the leg towards y 3, taking away 0x32 and 0x52.
		assertArrayEquals(new int[] {0x23, 0x25, 0x36, 0x56, 0x63, 0x65}, targets(0x44));
	}

	@Test
	public void elephantLegIsBlockedAlongItsPath() {
		clear();
		place(23, 0x44);
		assertEquals(8, targets(0x44).length);
		// The path to 0x61 runs 0x43, then 0x52, so only that target is lost.
		place(16, 0x52);		// on the diagonal step towards (6,1)
		int[] t = targets(0x44);
		assertEquals(7, t.length);
		assertTrue(Arrays.binarySearch(t, 0x61) < 0);
	}

	@Test
	public void editModeKeepsGuardsHomeAndSoldiersAhead() {
		assertTrue(st.canPlace(5, 5, 2));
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
				// The +10 and -10 nudge into a point's area, and both views must map back to the
				// same point. x has 9 columns, hence p % 9.
				assertEquals(p % 9, st.getIX(st.getRealX(p % 9) + 10));
				assertEquals(p, st.getIY(st.getRealY(p) - 10));
			}
		}
		// the reversed view puts Han at the bottom
		assertTrue(st.getRealY(0) > st.getRealY(9));
	}
}
