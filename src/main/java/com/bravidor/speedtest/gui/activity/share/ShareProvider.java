/*
 * Login and share contract, generic over the SDK client that getClient exposes to callers.
 */
package com.bravidor.speedtest.gui.activity.share;

import android.app.Activity;

public interface ShareProvider<T> {
	public void login(Activity activity, ShareCallback callback);

	public void share(Activity activity, String title, String imageUrl,
			ShareCallback callback);

	public boolean isApproved();

	public void logout();
	
	public T getClient();
}
