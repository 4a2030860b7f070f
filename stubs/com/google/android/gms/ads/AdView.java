/*
 * STAND-IN for the ad SDK's banner view (com.google.android.gms.ads), which no registry serves to
 * this build; ad services are not rebuilt. It is a plain view that takes the banner's place and
 * height, and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize size) {
		setMinimumHeight((int)(size.getHeightInDp() * getResources().getDisplayMetrics().density));
		requestLayout();
	}

	/**
	 * Requests and shows nothing, unlike the SDK, which fetches and displays a banner.
	 */
	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
