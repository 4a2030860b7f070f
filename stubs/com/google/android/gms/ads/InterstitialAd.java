/*
 * STAND-IN for the ad SDK's interstitial (com.google.android.gms.ads): a load completes at once
 * with an empty ad, and showing it shows nothing and uses it up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private boolean bLoaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public boolean isLoaded() {
		return bLoaded;
	}

	public boolean isLoading() {
		return false;
	}

	/**
	 * Loaded at once here, while the SDK loads the ad asynchronously.
	 */
	public void loadAd(AdRequest request) {
		bLoaded = true;
	}

	public void show() {
		bLoaded = false;
	}
}
