package cn.waps;

import android.content.Context;

/**
 * Stand-in for the waps ad SDK (cn.waps.AppConnect) with no ad to give: showPopAd answers
 * onPopNoData.
 */
public class AppConnect {

	private static final AppConnect instance = new AppConnect();

	public static AppConnect getInstance(String appId, String channel, Context context) {
		return instance;
	}

	public static AppConnect getInstance(Context context) {
		return instance;
	}

	public void initPopAd(Context context) {
	}

	public void showPopAd(Context context, AppListener listener) {
		listener.onPopNoData();
	}
}
