package velnerel.game.wjc3net.Google;

/**
 * One move of the history: source square and its unit, destination square and what stood
 * there, and the hash of the position after the move.
 */
class _action {
	/**
	 * qkStack.isThreefold treats moves with an equal h as the same position.
	 */
	int sp, sv, dp, dv, h;
	int nMarked;	// what getMarked() gives while this move is the last one
}
