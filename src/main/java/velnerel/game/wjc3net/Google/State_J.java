// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.game.wjc3net.Google;

public class State_J extends State {
	boolean updateMove(int iUnit, int dest, boolean bMade) { return false; }
	String getSideName(boolean bSide) { return ""; }
	String MoveToString(int oneMove) { return ""; }
	int initialValue(int nIndex) { return 0; }
	int getIX(float fx) { return 0; }
	float getRealX(int ix) { return 0; }
	int getIY(float fy) { return 0; }
	float getRealY(int iy) { return 0; }
	float getCellWidth() { return 1; }
	float getCellHeight() { return 1; }
}
