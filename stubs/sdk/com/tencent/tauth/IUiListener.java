package com.tencent.tauth;

import org.json.JSONObject;

/**
 * Stand-in for the Tencent QQ open SDK's UI callback (com.tencent.tauth.IUiListener).
 */
public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
