/*
 * Connects the app to the Tencent SDK for login and for posting a share, through one static SDK
 * instance shared by every provider. The session is mirrored in preferences as access_token,
 * openid and an absolute expiry in milliseconds. Login restores it into the SDK, a completed login
 * writes it, isApproved accepts either source, and logout clears both. Inner listener classes turn
 * SDK results into ShareCallback calls and save the openid on the first stored User.
 */
package com.bravidor.speedtest.gui.activity.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.User;
import com.bravidor.util.ApnProxyPrefs;
import com.bravidor.util.LogUtil;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentShareProvider implements ShareProvider {

	/**
	 * Static, so every provider built for any language reuses one SDK instance; the first
	 * constructor call creates it.
	 */
	private static Tencent tencent;
	private final String appId = "YOUR_TENCENT_APP_ID";
	Context context;

	/**
	 * Set only by share(); ShareRequestListener needs it to post reAuth to the UI thread.
	 */
	private Activity activity;

	public TencentShareProvider(Context context) {
		this.context = context;
		if (tencent == null) {
			tencent = Tencent.createInstance(appId, context.getApplicationContext());
		}
	}

	@Override
	public void login(Activity activity, final ShareCallback callback) {

		if (tencent == null) {
			tencent = Tencent.createInstance(appId, context.getApplicationContext());
		}

		String access_token = ApnProxyPrefs.getString(context, "access_token");
		String openid = ApnProxyPrefs.getString(context, "openid");
		String expires_in = ApnProxyPrefs.getString(context, "expires_in");
		LogUtil.log("login() access_token:" + (TextUtils.isEmpty(access_token) ? "" : "***") + "\topenid:" + openid
				+ "\texpires_in:" + expires_in);
		// A stored session is restored into the SDK only when all three values are non-empty. The
		// SDK takes the expiry as seconds from now, the stored value is absolute milliseconds.
		if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(openid) && !TextUtils.isEmpty(expires_in)) {
			// Example: an expiry 90,500 ms after now becomes "90" after integer division; an
			// expiry 5,000 ms in the past gives "-5".
			tencent.setAccessToken(access_token, (Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000 + "");
			tencent.setOpenId(openid);
		}
		
		// With a valid session nothing else happens: no SDK login runs and no callback is invoked,
		// so callers hear nothing in that case.
		if (!tencent.isSessionValid()) {
			UserInfoListener myUserInfoListener = new UserInfoListener() {
				// Runs inside UserInfoListener.onComplete, before the User row is saved.
				// isApproved is evaluated before the new token is stored, so on a first login only
				// the SDK session can satisfy it; onSuccess fires before preferences are written.
				protected void handleComplete(JSONObject doResponse) {
					LogUtil.log("login:" + doResponse.toString());
					if (isApproved()) {
						if (null != callback) {
							callback.onSuccess();
						}
						try {
							String access_token = doResponse.getString("access_token");
							String openid = doResponse.getString("openid");
							// The SDK reports seconds; for example, "3600" is stored as now plus
							// 3,600,000 ms.
							String exp = doResponse.getString("expires_in");
							// Stored as the absolute expiry time in milliseconds
							String expires_in = System.currentTimeMillis() + Long.parseLong(exp) * 1000 + "";
							ApnProxyPrefs.putString(context, "access_token", access_token);
							ApnProxyPrefs.putString(context, "openid", openid);
							ApnProxyPrefs.putString(context, "expires_in", expires_in);
							LogUtil.log("login() doComplete() access_token:"
									+ (TextUtils.isEmpty(access_token) ? "" : "***") + "\topenid:"
									+ openid + "\texpires_in:" + expires_in);
						} catch (JSONException e) {
							// A missing key ends here before any preference is written, although
							// onSuccess has already been called.
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onCancel() {
					LogUtil.log("login canceled.");
					if (null != callback) {
						callback.onCancel();
					}
				}

				@Override
				public void onError(UiError uiError) {
					LogUtil.log("login error.");
					if (null != callback) {
						callback.onError();
					}
				}

			};
			// Opens the SDK login flow with scope "all"; its outcome arrives in the listener
			// above.
			tencent.login(activity, "all", myUserInfoListener);
		}
	}

	/**
	 * Base SDK UI listener. On completion it runs the handleComplete hook, then records the
	 * response's openid on the first User row, creating one if none exist. reAuth uses it
	 * unchanged, and login subclasses it to add the callback and token storage.
	 */
	class UserInfoListener implements IUiListener {
		@Override
		public void onComplete(JSONObject value) {
			LogUtil.log("onComplete:" + value.toString());
			handleComplete(value);
			// Only one User row is touched: the first one returned, or a new one when the table is
			// empty.
			List<User> users = DaoUtil.getDao(context).getUserDao().queryBuilder().limit(1).list();
			User user = null;
			if (!users.isEmpty()) {
				user = users.get(0);
			} else {
				user = new User();
			}
			try {
				// A response without openid skips the save; the exception is only printed.
				user.setSnsUid(value.getString("openid"));
				DaoUtil.getDao(context).getUserDao().insertOrReplace(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		protected void handleComplete(JSONObject doResponse) {
			LogUtil.log("doComplete:" + doResponse.toString());
		}

		@Override
		public void onError(UiError e) {
			LogUtil.log("onError:" + "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			LogUtil.log("onCancel:");
		}
	}

	/**
	 * SDK request listener. Every outcome is logged through showResult, and when reauth is enabled
	 * a completed response with ret 100030 triggers re-authorisation with the stored scope.
	 * Failure hooks only log here; subclasses add callbacks.
	 */
	class ShareRequestListener implements IRequestListener {
		private String scope = "all";
		private Boolean reauthOnExpire = false;

		public ShareRequestListener(String scope, boolean reauth) {
			this.scope = scope;
			this.reauthOnExpire = reauth;
		}

		/**
		 * Called from onComplete before logging. A response without an integer ret lands in the
		 * catch and is logged as an error.
		 */
		protected void handleResult(JSONObject result, Object state) {
			try {
				if (result.getInt("ret") == 100030) {
					if (reauthOnExpire) {
						Runnable r = new Runnable() {
							public void run() {
								// A plain UserInfoListener, so re-authorisation updates the User
								// row but writes no preferences and calls no ShareCallback.
								tencent.reAuth(activity, scope, new UserInfoListener());
							}
						};
						// Relies on activity having been set by share() before the response
						// arrives.
						activity.runOnUiThread(r);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("devtest", result.toString());
			}
		}

		private void showResult(final String msg, final String title) {
			LogUtil.log("showResult:" + "\t" + msg + ":\t" + title);
		}

		@Override
		public void onComplete(final JSONObject response, Object state) {
			handleResult(response, state);
			showResult("IRequestListener.onComplete:", response.toString());
		}

		@Override
		public void onIOException(final IOException e, Object state) {
			showResult("IRequestListener.onIOException:", e.getMessage());
		}

		@Override
		public void onMalformedURLException(final MalformedURLException e, Object state) {
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(final JSONException e, Object state) {
			showResult("IRequestListener.onJSONException:", e.getMessage());
		}

		@Override
		public void onConnectTimeoutException(final ConnectTimeoutException e, Object state) {
			showResult("IRequestListener.onConnectTimeoutException:", e.getMessage());
		}

		@Override
		public void onSocketTimeoutException(final SocketTimeoutException e, Object state) {
			showResult("IRequestListener.SocketTimeoutException:", e.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(final NetworkUnavailableException e, Object state) {
			showResult("IRequestListener.onNetworkUnavailableException:", e.getMessage());
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			showResult("IRequestListener.onUnknowException:", e.getMessage());
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			showResult("IRequestListener.HttpStatusException:", e.getMessage());
		}
	}

	@Override
	public void share(Activity activity, final String title, String imageUrl, final ShareCallback callback) {

		// Kept so that a re-authorisation triggered by this request's response has an Activity to
		// run on.
		this.activity = activity;

		// The stored record id becomes the path tail of both the url and summary links.
		int recordId = ApnProxyPrefs.getInt(context, "record_id");

		LogUtil.log("share to qzone.");
		// Without approval nothing is sent and the callback is never called.
		if (isApproved()) {
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("url", "http://cs-web.speedsite.example/cs-web/challenge_landing/" + recordId);
			bundle.putString("comment", "这速度还凑活");
			bundle.putString("summary", "http://cs-web.speedsite.example/cs-web/challenge_landing/" + recordId
					+ " 比比看");
			bundle.putString("images", "http://dl.speedsite.example/image/st.png");
			bundle.putString("type", "4");
			bundle.putString("site", "网速测试");
			bundle.putString("fromurl", "http://cs-web.speedsite.example/");
			LogUtil.log("share params:" + bundle.toString());
			// Scope "add_share" with reauth on: a 100030 response first schedules reAuth, then the
			// override below reports onError.
			IRequestListener mListener = new ShareRequestListener("add_share", true) {

				// A non-zero ret, including one that triggered re-authorisation, reports onError;
				// otherwise onSuccess fires while approved.
				protected void handleResult(JSONObject response, Object state) {
					super.handleResult(response, state);
					LogUtil.log("login:" + response.toString());
					// optInt gives 0 for a missing ret, so such a response counts as success while
					// approved.
					if (response.optInt("ret") != 0) {
						if (null != callback) {
							callback.onError();
						}
					} else if (isApproved()) {
						if (null != callback) {
							callback.onSuccess();
						}
					}
				}

				// Of the failure hooks, only these four report onError. The others only log.
				@Override
				public void onIOException(IOException e, Object state) {
					if (null != callback) {
						callback.onError();
					}
				}

				@Override
				public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
					if (null != callback) {
						callback.onError();
					}
				}

				@Override
				public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
					if (null != callback) {
						callback.onError();
					}
				}

				@Override
				public void onUnknowException(Exception e, Object state) {
					if (null != callback) {
						callback.onError();
					}
				}

			};

			// Asynchronous POST to the SDK's share/add_share path; the trailing null is the state
			// value handed back to every listener hook.
			tencent.requestAsync("share/add_share", bundle, "POST", mListener, null);
		}
	}

	public Tencent getTencent() {
		return tencent;
	}

	/**
	 * True when the SDK holds a valid session with a non-null openid, or when all three stored
	 * strings are non-empty. The stored expiry only has to be present, so a stored token still
	 * gives true after the SDK session has lapsed.
	 */
	@Override
	public boolean isApproved() {
		boolean isTencentApprove = false;
		int isTencentToken = (tencent.isSessionValid() && tencent.getOpenId() != null) ? 1 : 0;

		String access_token = ApnProxyPrefs.getString(context, "access_token");
		String openid = ApnProxyPrefs.getString(context, "openid");
		String expires_in = ApnProxyPrefs.getString(context, "expires_in");
		LogUtil.log("isApproved() access_token:" + (TextUtils.isEmpty(access_token) ? "" : "***") + "\topenid:"
				+ openid + "\texpires_in:" + expires_in);
		int isLocaleToken = (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(openid) || TextUtils
				.isEmpty(expires_in)) ? 0 : 1;

		isTencentApprove = ((isTencentToken != 0) || (isLocaleToken != 0));
		LogUtil.log("Tencent is approved : " + isTencentApprove);

		return isTencentApprove;
	}

	/**
	 * Clears the SDK session and the three stored values, so the stored token no longer counts
	 * toward isApproved().
	 */
	@Override
	public void logout() {
		tencent.logout(context);
		ApnProxyPrefs.putString(context, "access_token", null);
		ApnProxyPrefs.putString(context, "openid", null);
		ApnProxyPrefs.putString(context, "expires_in", null);
	}

	/**
	 * Typed Object because the class implements the raw ShareProvider type.
	 */
	@Override
	public Object getClient() {
		return getTencent();
	}

}
