package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial (com.google.android.gms.ads.InterstitialAd)
 * with no ad to give: loadAd answers onAdFailedToLoad(no fill), a() (is loaded) is false and
 * b() (show) shows nothing. a() and b() are the shipped (renamed) names the callers use.
 */
public class InterstitialAd {

	/** AdRequest.ERROR_CODE_NO_FILL */
	private static final int NO_FILL = 3;

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(NO_FILL);
		}
	}

	public boolean a() {
		return false;
	}

	public void b() {
	}
}
