package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stand-in for the Umeng online parameter service (com.umeng.onlineconfig.OnlineConfigAgent),
 * doing its work on this machine: updateOnlineConfig fetches a JSON object of parameters, on a
 * background thread, from the URL in the system property "onlineconfig.url" (unset, as on a
 * device: nothing is fetched) and keeps each key and value in SharedPreferences;
 * getConfigParams reads what was kept, "" when unknown.
 */
public class OnlineConfigAgent {

	public static final String URL_PROPERTY = "onlineconfig.url";

	private static final String TAG = "OnlineConfigAgent";
	private static final String PREFS = "online_config";
	private static final OnlineConfigAgent instance = new OnlineConfigAgent();

	public static OnlineConfigAgent getInstance() {
		return instance;
	}

	public void updateOnlineConfig(Context context) {
		final String url = System.getProperty(URL_PROPERTY);
		if (url == null || url.length() == 0) {
			return;
		}
		final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) != -1; ) {
						out.write(buf, 0, n);
					}
					in.close();
					JSONObject params = new JSONObject(out.toString("UTF-8"));
					// The fetched object replaces what was kept; nested values are kept as JSON text.
					SharedPreferences.Editor editor = prefs.edit().clear();
					for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
						String key = keys.next();
						editor.putString(key, params.optString(key));
					}
					editor.commit();
				} catch (Exception e) {
					Log.w(TAG, "fetch from " + url + " failed", e);
				}
			}
		}, TAG).start();
	}

	public String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}
}
