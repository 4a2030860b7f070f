// SKELETON: compile-only placeholder, replaced by the real class (owner: see lead notes)
package velnerel.game.wjc3net.Google;

public class Tournament {
	static class TourInfo {
		int nTourIndex, nTourLimitTime, nTourMaxExtend, nTourCutOff, nTourLicense, nTourBonus;
		String strTour;
		int[] idNextBattle = new int[2];
	}
	static int[] rgbTourGrade = new int[4];
	static String[] strWinLoc = new String[8];
	static String[][] strLoc = new String[2][8];
}
