package com.tencent.connect.auth;

import android.content.Context;

/**
 * Stand-in for the Tencent QQ open SDK's auth holder (com.tencent.connect.auth.QQAuth); the caller
 * only creates it.
 */
public class QQAuth {

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}
}
