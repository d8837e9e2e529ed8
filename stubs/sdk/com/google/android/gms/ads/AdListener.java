package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads callback (com.google.android.gms.ads.AdListener).
 */
public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
