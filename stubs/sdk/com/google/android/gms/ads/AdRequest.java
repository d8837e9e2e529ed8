package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest).
 */
public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
