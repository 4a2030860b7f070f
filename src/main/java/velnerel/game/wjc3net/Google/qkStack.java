package velnerel.game.wjc3net.Google;

//---------------------- 수순 기록 ------------------------//
public class qkStack
{
	int nSize = 0;
	_action acts[] = new _action[256];

	void removeAllElements()
	{
		nSize = 0;
	}
	boolean isEmpty() { return nSize == 0; }

	void push(int sp, int sv, int dp, int dv, int h)
	{
		if (nSize == acts.length) {
			// The capacity doubles when full, for example from 256 to 512, and popped entries stay
			// in place.
			_action t[] = new _action[nSize * 2];
			System.arraycopy(acts, 0, t, 0, nSize);
			acts = t;
		}
		// entries are reused once popped
		_action ac = acts[nSize];
		if (ac == null) ac = acts[nSize] = new _action();
		ac.sp = sp; ac.sv = sv; ac.dp = dp; ac.dv = dv; ac.h = h;
		// A new entry inherits the mark of the move below it, so the latest mark holds until that
		// move is popped.
		ac.nMarked = getMarked();
		nSize++;
	}
	_action pop() { return (nSize > 0) ? acts[--nSize] : null; }
	_action peek() { return (nSize > 0) ? acts[nSize-1] : null; }
	_action peek(int n) { return (n >= 0 && nSize > n) ? acts[nSize-1-n] : null; }

	/**
	 * Marks the last move as irreversible (a capture, a pawn move); the mark goes with the move
	 * when it is popped.
	 */
	void setMarked()
	{
		// The mark is the size including the marked move itself.
		if (nSize > 0) acts[nSize-1].nMarked = nSize;
	}

	/**
	 * The size the history had when the latest mark still on it was set; 0 when none is.
	 */
	int getMarked()
	{
		return (nSize > 0) ? acts[nSize-1].nMarked : 0;
	}

	/**
	 * True when the position after the last move stands for the third time since the last
	 * irreversible move, with the same side to move.
	 */
	boolean isThreefold()
	{
		if (nSize == 0) return false;
		int h = acts[nSize-1].h;
		// The marked move's own index is where the search starts, since the position it leaves can
		// repeat. For example, a mark of 5 starts at acts[4].
		int nFrom = Math.max(0, getMarked()-1);
		int nCount = 1;
		// Stepping by 2 compares only positions with the same side to move.
		for (int i = nSize-3; i >= nFrom; i -= 2)
			if (acts[i].h == h && ++nCount >= 3) return true;
		return false;
	}
}
