package velnerel.game.wjc3net.Google;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The chess rules that Ai_c and State_C compute over the move history (qkStack), set up as
 * Board._prepare and initBoard join them.
 */
public class ChessRulesTest {
	State_C st;
	Ai_c ai;

	@Before
	public void setUp() {
		st = new State_C();
		ai = new Ai_c();
		ai.st = st;
		st.reset(0, 0);
		ai.getState();
		ai.reset();
	}

	// squares are x<<4|y; white stands on rows 6 and 7 and moves first
	void play(int... moves) {
		for (int m : moves) {
			// The side to move is read from the piece on the move's source square (m >> 8);
			// indexes from 16 up are white, as the capture check on d5 shows.
			ai.recalcMove(st._getIndex(m >> 8) >= 16);
			ai.doMove(m);
		}
	}

	@Test
	public void knightHasTwoMovesFromTheStart() {
		ai.recalcMove(true);
		ai.findMoveList(st._getIndex(0x17), true);		// Nb1
		assertEquals(2, ai.nCount);
		// Summing both targets makes the check independent of the order findMoveList lists them:
		// a3 is 0x05 and c3 is 0x25.
		int a = ai.move[0] & 0xff, b = ai.move[1] & 0xff;
		assertEquals(0x05 + 0x25, a + b);				// a3 and c3
	}

	@Test
	public void captureTakesThePieceAndMarksTheHistory() {
		play(0x4644, 0x3133);							// e4 d5
		int iBlackPawn = st._getIndex(0x33);
		play(0x4433);									// exd5
		assertTrue(st._getIndex(0x33) >= 16);			// a white pawn stands on d5
		assertTrue(st.U[iBlackPawn] >= State.UT_DEAD);
		assertNotEquals(0, ai.history.peek().dv);
		// The capture is irreversible, so the mark sits on the ply just played.
		assertTrue(ai.history.getMarked() >= ai.history.nSize - 1);
	}

	@Test
	public void thirdRepetitionIsFoundAndGoesWithTheMove() {
		int[] shuffle = {0x6755, 0x6052, 0x5567, 0x5260};	// Nf3 Nf6 Ng1 Ng8
		play(shuffle);
		play(shuffle);
		play(shuffle[0]);
		// the first Nf3 stood before the knights had moved: a different position
		assertFalse(ai.isStalemated());
		play(shuffle[1]);								// Nf6 for the third time
		assertTrue(ai.isStalemated());
		// Taking the move back removes its position from the history, so the count falls below
		// three again.
		ai.popMove();
		assertFalse(ai.isStalemated());
	}

	@Test
	public void pawnMoveResetsTheFiftyPlyCountUntilTakenBack() {
		play(0x6755, 0x6052);
		assertEquals(0, ai.history.getMarked());
		play(0x4644);									// e4: irreversible
		assertEquals(3, ai.history.getMarked());
		ai.popMove();
		assertEquals(0, ai.history.getMarked());
	}

	@Test
	public void nullMoveTakenBackLeavesThePositionAsItWas() {
		play(0x4644);									// e4
		int[] U = st.U.clone(), nMoveCount = st.nMoveCount.clone();
		int nScore = st.getScore(false);
		// With the same source and target nothing moves. Popping it must restore every array and
		// the score.
		ai.pushMove(0x31, 0x31);						// d7 stays on d7
		ai.popMove();
		assertArrayEquals(U, st.U);
		assertArrayEquals(nMoveCount, st.nMoveCount);
		assertEquals(nScore, st.getScore(false));
	}
}
