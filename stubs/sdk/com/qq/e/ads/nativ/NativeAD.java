package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the GDT native ad loader (com.qq.e.ads.nativ.NativeAD) with no ad to give: each
 * loadAD answers onNoAD on the main thread after a request's round trip (the callers load again
 * from onNoAD, so the answer must not come at once).
 */
public class NativeAD {

	public interface NativeAdListener {
		void onADLoaded(List<NativeADDataRef> list);

		void onNoAD(int errno);

		void onADStatusChanged(NativeADDataRef ad);

		void onADError(NativeADDataRef ad, int errno);
	}

	/** No ad to fill the request. */
	private static final int NO_AD = 501;
	private static final long ROUND_TRIP_MS = 1000;

	private final NativeAdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
		this.listener = listener;
	}

	public void loadAD(int count) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(NO_AD);
			}
		}, ROUND_TRIP_MS);
	}
}
