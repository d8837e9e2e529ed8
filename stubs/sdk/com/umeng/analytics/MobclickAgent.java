package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.onlineconfig.OnlineConfigAgent;

/**
 * Stand-in for the Umeng analytics agent (com.umeng.analytics.MobclickAgent): events go to the
 * log; online parameters are handed on to the OnlineConfigAgent stand-in. It catches no crashes, so
 * setCatchUncaughtExceptions is only logged.
 */
public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "event " + eventId + " label " + label);
	}

	public static void setCatchUncaughtExceptions(boolean enabled) {
		Log.i(TAG, "catch uncaught exceptions " + enabled);
	}

	public static void updateOnlineConfig(Context context) {
		OnlineConfigAgent.getInstance().updateOnlineConfig(context);
	}

	public static String getConfigParams(Context context, String key) {
		return OnlineConfigAgent.getInstance().getConfigParams(context, key);
	}
}
