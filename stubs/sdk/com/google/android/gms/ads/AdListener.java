package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads callback (com.google.android.gms.ads.AdListener) under the
 * shipped (renamed) method names the callers override: a() closed, b() left application,
 * c() opened, d() loaded; onAdFailedToLoad(errorCode).
 */
public abstract class AdListener {

	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	public void d() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
