/*
 * Base for speed listeners that need only progress and the final speed. Start, connect and cancel
 * do nothing, and onError rethrows the exception, which compiles only because ServiceException is
 * unchecked.
 */
package com.bravidor.speedtest.speedcore;

import com.bravidor.speedtest.exception.ServiceException;

public abstract class ListenerAdapter implements OnDetectSpeedListener {

	@Override
	public void onStart() {
	}

	@Override
	public void onConnected() {
	}

	public abstract void onProgress(float percent, float speed);

	public abstract void onFinished(float speed);

	@Override
	public void onError(ServiceException exception) {
		throw exception;
	}

	@Override
	public void onCancelled() {
	}

}
