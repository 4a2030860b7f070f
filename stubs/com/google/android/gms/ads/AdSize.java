/*
 * STAND-IN for the ad SDK's banner size (com.google.android.gms.ads): FULL_WIDTH and AUTO_HEIGHT
 * give the whole width and a 50 dp banner.
 */
package com.google.android.gms.ads;

public class AdSize {
	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;
	private final int nHeight;

	public AdSize(int width, int height) {
		nHeight = height;
	}

	int getHeightInDp() {
		// AUTO_HEIGHT is always 50 dp here, while the SDK picks the banner height from the screen
		// height.
		return (nHeight == AUTO_HEIGHT) ? 50 : nHeight;
	}
}
