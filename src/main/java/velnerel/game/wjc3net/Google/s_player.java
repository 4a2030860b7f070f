package velnerel.game.wjc3net.Google;

import velnerel.lib.Image;

/**
 * A player of a game. Local players have ids from -100 down, the computer ids from -1 to -99,
 * and players of Battle Net their positive ids in the database.
 */
public class s_player {
	int		idDB;
	String	strName;
	Image	imgFace;
	float	nRankPoint;
	int		op;						// opening (setup) chosen, -1 while none is
	int		ai, at, df, mt, er;		// the computer's level, attack, defence, time and error rates
	int		vsWin, vsLose;			// results against the player of this device
	int		nPosition;				// tournament: high nibble the round reached, low nibble 8 once gone

	void init() {
		idDB = 0;
		strName = "";
		imgFace = null;
		nRankPoint = 0;
		op = -1;
		ai = 1;
		at = df = mt = 100;
		er = 0;
		vsWin = vsLose = 0;
		nPosition = 0;
	}

	boolean isLocal() { return idDB <= -100; }
	boolean isAI() { return idDB < 0 && idDB > -100; }
	boolean isNetLocal() { return idDB > 0 && idDB == BattleNet.idDB; }
	boolean isNetRemote() { return idDB > 0 && idDB != BattleNet.idDB; }
	/**
	 * The low nibble reaches 8 only once the player has gone out.
	 */
	boolean isNetLost() { return (nPosition & 0x0f) > 7; }

	/**
	 * 0 a person at this device, 1 the computer, 2 the person of this device on the net,
	 * 3 a player elsewhere on the net.
	 */
	int getPlayerType() {
		if (isAI()) return 1;
		if (isNetLocal()) return 2;
		if (isNetRemote()) return 3;
		// idDB 0, as init leaves it, matches none of the tests above and also gives 0.
		return 0;
	}

	// the colour of the name bar, brighter by rank
	int getColor() {
		if (isAI()) return 0xff606060;
		if (nRankPoint >= 2000) return 0xffa02020;
		if (nRankPoint >= 1500) return 0xffa06000;
		if (nRankPoint >= 1000) return 0xff207020;
		return 0xff204080;
	}
}
