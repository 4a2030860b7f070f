/*
 * STAND-IN for the ad SDK's request (com.google.android.gms.ads): carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
