package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics agent under its shipped (renamed) class name
 * com.umeng.analytics.a_2, as the callers name it: a(ctx, id) and a(ctx, id, label) are events,
 * which go to the log like MobclickAgent's; a(boolean) is a setting of the agent, only logged.
 */
public class a_2 {

	public static void a(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void a(Context context, String eventId, String label) {
		MobclickAgent.onEvent(context, eventId, label);
	}

	public static void a(boolean flag) {
		Log.i("MobclickAgent", "setting " + flag);
	}
}
