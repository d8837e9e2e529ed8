/*
 * Logs a user in to QQ through the Tencent SDK and posts a share to the SDK's share/add_share API,
 * reporting outcomes to a ShareCallback. One Tencent instance lives in a static field shared by
 * every ShareToQQ. The token, openid and absolute expiry are mirrored in SharedPreferenceUtil
 * under access_token, openid and expires_in. login() loads them into the SDK and opens the SDK
 * login only while the session is invalid; on success it saves fresh values and writes the openid
 * to the first User row. share() proceeds only when isApproved() holds, and a ret of 100030
 * triggers re-authorisation on the activity share() last received.
 */
package com.bravidor.speedtest.gui.activity.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.User;
import com.bravidor.utils.DebugHelper;
import com.bravidor.utils.SharedPreferenceUtil;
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

public class ShareToQQ implements ShareComponent<Tencent> {
	private final String APP_ID = "YOUR_QQ_APP_ID";
	private Context mContext;
	/**
	 * Static, so the session and token set by login() are seen by every ShareToQQ and by getApi().
	 */
	private static Tencent tencent;
	/**
	 * Set by share() and read by BaseApiListener to run reAuth on the UI thread; it stays null
	 * until share() has been called.
	 */
	private Activity mActivity;

	public ShareToQQ(Context context) {
		mContext = context;
		// Created only once per process, using the application context so the static field does
		// not keep the passed context.
		if (tencent == null) {
			tencent = Tencent.createInstance(APP_ID, context.getApplicationContext());
		}
	}

	public void share(final Activity activity, final String title,
			final String imageUrl, final ShareCallback callback) {
		// Kept for the re-authorisation path in BaseApiListener.doComplete, which runs later when
		// the request completes.
		mActivity = activity;
		// The record id ends the landing URL in url and summary; for example, record 42 gives a
		// url ending in challenge_landing/42.
		int recordId = SharedPreferenceUtil.getIntParam(mContext, "record_id");
		DebugHelper.printInfo("share to qzone.");
		// When not approved, the method returns without a request and without calling callback, so
		// the caller gets no answer.
		if (isApproved()) {

			Bundle params = new Bundle();

			params.putString("title", title);
			params.putString("url", "http://cs-web.speedtest.example/cs-web/challenge_landing/" + recordId);
			params.putString("comment", "这速度还凑活");
			params.putString("summary", "http://cs-web.speedtest.example/cs-web/challenge_landing/" + recordId
					+ " 比比看");
			params.putString("images", "http://dl.speedtest.example/image/st.png");
			params.putString("type", "4");
			params.putString("site", "网速测试");
			params.putString("fromurl", "http://cs-web.speedtest.example/");
			DebugHelper.printInfo("share params:" + params.toString());
			// Scope add_share with re-authorisation on, so a ret of 100030 makes the base listener
			// call reAuth for this scope.
			IRequestListener requestListener = new BaseApiListener("add_share",
					true) {

				@Override
				protected void doComplete(JSONObject response, Object state) {
					// Runs the base check first, so a ret of 100030 starts re-authorisation before
					// the failure is reported. Only a ret of 0 is a completed share.
					super.doComplete(response, state);
					DebugHelper.printInfo("login:" + response.toString());
					// optInt yields 0 when ret is absent, so a response with no ret at all takes
					// the success branch.
					if (response.optInt("ret") != 0) {
						if (callback != null) {
							callback.onError();
						}
					} else if (isApproved() && callback != null) {
						callback.onSuccess();
					}
				}

				// Besides a non-zero ret, only these four failures reach callback.onError(). Malformed
				// URL, JSON, socket timeout and HTTP status failures are only logged by BaseApiListener.
				@Override
				public void onConnectTimeoutException(
						ConnectTimeoutException e, Object state) {
					if (callback != null) {
						callback.onError();
					}
				}

				@Override
				public void onNetworkUnavailableException(
						NetworkUnavailableException e, Object state) {
					if (callback != null) {
						callback.onError();
					}
				}

				@Override
				public void onIOException(IOException e, Object state) {
					if (callback != null) {
						callback.onError();
					}
				}

				@Override
				public void onUnknowException(Exception e, Object state) {
					if (callback != null) {
						callback.onError();
					}
				}
			};
			// Asynchronous: share() returns at once and the listener methods run later.
			tencent.requestAsync("share/add_share", params, "POST", requestListener, null);
		}
	}

	/**
	 * True when the SDK holds a valid session with a non-null openid, or when all three stored
	 * values are non-empty. The stored branch checks only presence and does not compare expires_in
	 * with the clock.
	 */
	public boolean isApproved() {
		boolean isSessionValid = tencent.isSessionValid();
		boolean isOpenIdValid = tencent.getOpenId() != null;
		boolean isApproved = isSessionValid && isOpenIdValid;
		String access_token = SharedPreferenceUtil.getStringParam(mContext, "access_token");
		String openid = SharedPreferenceUtil.getStringParam(mContext, "openid");
		String expires_in = SharedPreferenceUtil.getStringParam(mContext, "expires_in");
		DebugHelper.printInfo("isApproved() access_token set:" + !TextUtils.isEmpty(access_token) + "\topenid:" + openid + "\texpires_in:" + expires_in);
		boolean localSessionValid = !(TextUtils.isEmpty(access_token) || TextUtils.isEmpty(openid) || TextUtils.isEmpty(expires_in));
		DebugHelper.printInfo("Tencent is approved : " + (isApproved || localSessionValid));
		return isApproved || localSessionValid;
	}

	/**
	 * Loads stored credentials into the SDK first; if that yields a valid session, nothing more
	 * happens and callback is not called.
	 */
	public void login(final Activity activity, final ShareCallback callback) {
		if (tencent == null) {
			tencent = Tencent.createInstance(APP_ID, mContext.getApplicationContext());
		}
		String access_token = SharedPreferenceUtil.getStringParam(mContext, "access_token");
		String openid = SharedPreferenceUtil.getStringParam(mContext, "openid");
		String expires_in = SharedPreferenceUtil.getStringParam(mContext, "expires_in");
		DebugHelper.printInfo("login() access_token set:" + !TextUtils.isEmpty(access_token) + "\topenid:" + openid + "\texpires_in:" + expires_in);
		// All three values must be non-empty, and Long.parseLong throws if expires_in is not a
		// number. For example, a stored expiry 3,600,000 ms after now gives "3600".
		if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(openid) && !TextUtils.isEmpty(expires_in)) {
			// The SDK takes seconds from now; the stored expiry is absolute milliseconds.
			tencent.setAccessToken(access_token, (Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000 + "");
			tencent.setOpenId(openid);
		}
		if (!tencent.isSessionValid()) {
			// Overrides only doComplete, so BaseUiListener.onComplete still runs after it and
			// writes the openid to the User table.
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					DebugHelper.printInfo("login:" + values.toString());
					boolean isApproved = isApproved();
					if (isApproved) {
						// onSuccess() runs before the new token is saved below, so code in it that
						// reads the stored values sees the old ones.
						if (callback != null) {
							callback.onSuccess();
						}
						try {
							String access_token = values.getString("access_token");
							String openid = values.getString("openid");
							// The SDK gives seconds; for example, "7776000" becomes now plus
							// 7,776,000,000 ms below, and login() reverses this on a later call.
							String expires_in = values.getString("expires_in");
							// store the absolute expiry time in milliseconds
							expires_in = System.currentTimeMillis() + Long.parseLong(expires_in) * 1000 + "";
							SharedPreferenceUtil.saveStringParam(mContext, "access_token", access_token);
							SharedPreferenceUtil.saveStringParam(mContext, "openid", openid);
							SharedPreferenceUtil.saveStringParam(mContext, "expires_in", expires_in);
							DebugHelper.printInfo("login() doComplete() access_token set:" + !TextUtils.isEmpty(access_token) + "\topenid:" + openid + "\texpires_in:" + expires_in);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onCancel() {
					DebugHelper.printInfo("login canceled.");
					if (callback != null) {
						callback.onCancel();
					}
				}

				@Override
				public void onError(UiError e) {
					DebugHelper.printInfo("login error.");
					if (callback != null) {
						callback.onError();
					}
				}
			};
			// Requests scope "all"; completion, cancel and error arrive on listener.
			tencent.login(activity, "all", listener);
		}
	}

	/**
	 * Ends the SDK session and writes null over the three keys that login() and isApproved() read.
	 */
	public void logout() {
		tencent.logout(mContext);
		SharedPreferenceUtil.saveStringParam(mContext, "access_token", null);
		SharedPreferenceUtil.saveStringParam(mContext, "openid", null);
		SharedPreferenceUtil.saveStringParam(mContext, "expires_in", null);
	}

	/**
	 * Returns the static instance shared by all ShareToQQ objects.
	 */
	public Tencent getApi() {
		return tencent;
	}

	/**
	 * Base for the login and re-authorisation listeners: on completion it runs doComplete, then
	 * stores the response openid as the sns uid of the first User row, or of a new User when the
	 * table is empty.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			DebugHelper.printInfo("onComplete:" + response.toString());
			doComplete(response);
			// limit(1) takes only the first row, so one User record carries the uid.
			List<User> users = DaoUtil.getDao(mContext).getUserDao().queryBuilder().limit(1).list();
			User user;
			if (!users.isEmpty()) {
				user = users.get(0);
			} else {
				user = new User();
			}
			// If openid is missing, the exception is printed and no row is written; doComplete has
			// already run.
			try {
				user.setSnsUid(response.getString("openid"));
				DaoUtil.getDao(mContext).getUserDao().insertOrReplace(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		protected void doComplete(JSONObject values) {
			DebugHelper.printInfo("doComplete:" + values.toString());
		}

		@Override
		public void onError(UiError e) {
			DebugHelper.printInfo("onError:code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			DebugHelper.printInfo("onCancel:");
		}

	}

	/**
	 * Logs every request outcome; subclasses override the cases that must reach a callback.
	 */
	private class BaseApiListener implements IRequestListener {
		private Boolean mNeedReAuth = false;

		public BaseApiListener(String scope, boolean needReAuth) {
			mScope = scope;
			mNeedReAuth = needReAuth;
		}

		/**
		 * Declared after the constructor but initialised before its body runs, so the "all"
		 * default is always replaced by the scope passed in.
		 */
		private String mScope = "all";

		@Override
		public void onComplete(final JSONObject response, final Object state) {
			// doComplete runs before the log line, so an override's callback fires first.
			doComplete(response, state);
			showResult("IRequestListener.onComplete:", response.toString());
		}

		protected void doComplete(final JSONObject response, Object state) {
			try {
				// getInt throws when ret is missing or not a number; the catch below then logs the
				// response and no re-authorisation starts.
				int ret = response.getInt("ret");
				// 100030: the token lacks permission, authorize again
				if (ret == 100030) {
					if (mNeedReAuth) {
						Runnable r = new Runnable() {
							public void run() {
								tencent.reAuth(mActivity, mScope, new BaseUiListener());
							}
						};
						// reAuth is posted to the UI thread of mActivity, the activity from the
						// last share() call.
						mActivity.runOnUiThread(r);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("apitest", response.toString());
			}
		}

		@Override
		public void onIOException(final IOException e, final Object state) {
			showResult("IRequestListener.onIOException:", e.getMessage());
		}

		@Override
		public void onMalformedURLException(final MalformedURLException e,
				final Object state) {
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(final JSONException e, final Object state) {
			showResult("IRequestListener.onJSONException:", e.getMessage());
		}

		@Override
		public void onConnectTimeoutException(
				final ConnectTimeoutException e, final Object state) {
			showResult("IRequestListener.onConnectTimeoutException:",
					e.getMessage());
		}

		@Override
		public void onSocketTimeoutException(
				final SocketTimeoutException e, final Object state) {
			showResult("IRequestListener.SocketTimeoutException:",
					e.getMessage());
		}

		@Override
		public void onUnknowException(final Exception e, final Object state) {
			showResult("IRequestListener.onUnknowException:", e.getMessage());
		}

		@Override
		public void onHttpStatusException(final HttpStatusException e,
				final Object state) {
			showResult("IRequestListener.HttpStatusException:", e.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(
				final NetworkUnavailableException e, final Object state) {
			showResult("IRequestListener.onNetworkUnavailableException:",
					e.getMessage());
		}

		private void showResult(final String base, final String msg) {
			DebugHelper.printInfo("showResult:" + "\t" + base + ":\t" + msg);
		}

	}
}
