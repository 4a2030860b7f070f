/*
 * Names the image groups used by the game: each MSR_ constant is the index of its resource name in
 * strMSR. The constructor gives that array to ImagePool, so calls such as
 * prepareImages(PNGList.MSR_NET, 4) resolve a group by index.
 */
package velnerel.game.wjc3net.Google;

import velnerel.lib.ImagePool;

public class PNGList extends ImagePool
{
	public static final int MSR_MISC = 0;
	public static final int MSR_TOUR = 1;
	public static final int MSR_COMMON = 2;
	public static final int MSR_FACE_BIG = 3;

	public static final int MSR_INTRO = 4;
	public static final int MSR_UI = 5;
	public static final int MSR_HELP = 6;
	public static final int MSR_MEDAL = 7;
	
	public static final int MSR_MENU0 = 8;
	public static final int MSR_ACTION = 9;
	public static final int MSR_TOURB = 10;
	
	public static final int MSR_JANGGI = 11;
	public static final int MSR_CHESS = 12;
	
	public static final int MSR_NET = 13;
	public static final int MSR_NETMENU = 14;

	/**
	 * Order must match the MSR_ constants; adding a group needs both a constant and a name at that
	 * index.
	 */
	String[] strMSR = {
			"imgMisc",
			"imgTour",
			"imgCommon",
			"imgFaceB",

			"imgIntro",
			"imgUI",
			"imgHelp",
			"imgMedal",
			
			"imgMenu0",
			"imgAction",
			"imgTourB",

			"imgJ0",
			"imgC0",
			"imgNet",
			"imgNetMenu",
		};
	
	public PNGList()
	{
		// This class's own strMSR field hides the inherited one, so the base class's field must be
		// assigned explicitly.
		super.strMSR = strMSR;
	}
}
