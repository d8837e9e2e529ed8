/*
 * Login and share outcome hooks: success, user cancel, or error.
 */
package com.bravidor.speedtest.gui.activity.share;

public interface ShareCallback {

	void onSuccess();

	void onCancel();

	void onError();

}
