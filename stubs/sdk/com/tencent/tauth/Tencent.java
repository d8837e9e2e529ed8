package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Tencent QQ open SDK client (com.tencent.tauth.Tencent), a sign-in and share
 * service. login and reAuth sign in a local account at once and answer onComplete with its
 * openid, access_token and expires_in; requestAsync and shareToQzone record the post (see
 * getPosts) and answer {"ret":0}. Answers come on the calling thread.
 */
public class Tencent {

	public static final String LOCAL_OPENID = "0123456789ABCDEF0123456789ABCDEF";
	public static final String LOCAL_ACCESS_TOKEN = "FEDCBA9876543210FEDCBA9876543210";
	public static final String LOCAL_EXPIRES_IN = "7776000";

	private static final String TAG = "Tencent";
	private static final List<Bundle> posts = new ArrayList<Bundle>();

	private String accessToken;
	private String openId;
	private long expireTime;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * The posts sent so far, each a copy of its parameters with its "path" added
	 * ("share/add_share" or "shareToQzone").
	 */
	public static List<Bundle> getPosts() {
		synchronized (posts) {
			return new ArrayList<Bundle>(posts);
		}
	}

	/**
	 * expiresIn: seconds from now.
	 */
	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		expireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expireTime;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		setAccessToken(LOCAL_ACCESS_TOKEN, LOCAL_EXPIRES_IN);
		setOpenId(LOCAL_OPENID);
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("ret", 0);
		response.put("openid", LOCAL_OPENID);
		response.put("access_token", LOCAL_ACCESS_TOKEN);
		response.put("expires_in", LOCAL_EXPIRES_IN);
		listener.onComplete(new JSONObject(response));
		return 0;
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		return login(activity, scope, listener);
	}

	public void logout(Context context) {
		accessToken = null;
		openId = null;
		expireTime = 0;
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
		record(graphPath, params);
		listener.onComplete(ok(), state);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		record("shareToQzone", params);
		listener.onComplete(ok());
	}

	/**
	 * Nothing waits for an activity result: login answers at once.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private static void record(String path, Bundle params) {
		Bundle post = new Bundle(params);
		post.putString("path", path);
		Log.i(TAG, "post " + post);
		synchronized (posts) {
			posts.add(post);
		}
	}

	private static JSONObject ok() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("ret", 0);
		return new JSONObject(response);
	}
}
