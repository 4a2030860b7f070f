package velnerel.game.wjc3net.Google;

/**
 * Leagues and tournaments: the league a game is played in, and the tables that name them.
 */
public class Tournament {
	static class TourInfo {
		int		nTourIndex;					// below 0: league -nTourIndex-1
		int		nTourLimitTime;				// ms each side may think
		int		nTourMaxExtend;				// extensions each side may take
		String	strTour;
		int		nTourCutOff, nTourLicense;	// rank points the league spans
		int		nTourBonus;					// index into MSNetwork.nActionFee
		int[]	idNextBattle = new int[2];
	}

	// name bar colour of each league, novice to master
	static int[]		rgbTourGrade = { 0x3c8c3c, 0x2c64b4, 0x8c3cb4, 0xb43c2c };
	// the round a player in the running has reached (by round - 1), and where one who left went out
	static String[]		strWinLoc = { "Round of 16", "Quarter-final", "Semi-final", "Final", "Champion" };
	/**
	 * Row 0 is for a player still in and row 1 for one who went out, each indexed by the round
	 * reached (1..5). Slot 0 is blank.
	 */
	static String[][]	strLoc = { { "", "Round of 16", "Quarter-final", "Semi-final", "Final", "Champion" },
									{ "", "Out in round of 16", "Out in quarter-final", "Out in semi-final", "Runner-up", "Champion" } };
}
