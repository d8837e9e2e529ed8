/*
 * Relays speed-test callbacks from any thread to a wrapped listener on the thread that built the
 * dispatcher. Each callback packs its arguments into the Bundle of a Message and posts it to the
 * inner Handler. handleMessage reads the same keys back and calls the matching listener method.
 * Exception reports also pass through a counter checked against a threshold.
 */
package com.bravidor.speedtest.core;

import android.os.Handler;
import android.os.Message;

import com.bravidor.util.LogUtil;

public class ListenerDispatcher implements SpeedTestListener {

	private Handler handler;
	private SpeedTestListener listener;
	private final int msgStart = 1;
	private final int msgConnected = 2;
	private final int msgProgress = 3;
	private final int msgSpeed = 4;
	private final int msgException = 5;
	private final int msgCancel = 6;

	/**
	 * With the default of 0, every exception reaches the listener. With 3, the first two are
	 * dropped and the third and later ones are forwarded.
	 */
	private int exceptionThreshold = 0;
	/**
	 * Updated only inside handleMessage, so it is touched on the handler thread alone;
	 * setExceptionThreshold resets it.
	 */
	private int exceptionCount = 0;
	
	public ListenerDispatcher(SpeedTestListener listener) {
		super();
		// A no-argument Handler binds to the current thread's Looper, so the constructor must run
		// on a thread that has one, usually the UI thread.
		createHandler();
		this.listener = listener;
	}

	private void createHandler() {
		this.handler = new DispatchHandler();
	}

	class DispatchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgStart:
				listener.onStart();
				break;
			case msgSpeed:
				Float speed = msg.getData().getFloat("speed");
				listener.onSpeed(speed);
			break;
			case msgProgress:
				// These keys must match the ones written in onProgress, including the "persent"
				// spelling, or getFloat falls back to 0.
				Float percent = msg.getData().getFloat("persent");
				float ratediff = msg.getData().getFloat("speed");
				LogUtil.log("persent:" + percent);
				LogUtil.log("speed:" + ratediff);
				listener.onProgress(percent, ratediff);
				break;
			case msgConnected:
				listener.onConnected();
				break;
			case msgCancel:
				listener.onCancel();
				break;
			case msgException:
				// The count grows even for reports that stay below the threshold, so held-back
				// failures still move later ones toward being forwarded.
				exceptionCount ++;
				// only report once the configured number of failures is reached
				if (exceptionCount >= exceptionThreshold) {
					SpeedTestException ex = (SpeedTestException) msg.getData().getSerializable(
							"exception");
					listener.onException(ex);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onStart() {
		handler.sendEmptyMessage(msgStart);
	}

	@Override
	public void onSpeed(float aveSpeed) {
		Message msg = this.handler.obtainMessage(msgSpeed);
		msg.getData().putFloat("speed", aveSpeed);
		handler.sendMessage(msg);
	}
	
	@Override
	public void onProgress(float percent, float speed) {
		LogUtil.log("onProgress");
		Message msg = this.handler.obtainMessage(msgProgress);
		msg.getData().putFloat("persent", percent);
		msg.getData().putFloat("speed", speed);
		handler.sendMessage(msg);
	}
	
	/**
	 * Resetting the count makes the new threshold apply from zero rather than to failures already
	 * seen.
	 */
	public void setExceptionThreshold(int exceptionThreshold) {
		this.exceptionThreshold = exceptionThreshold;
		this.exceptionCount = 0;
	}
	
	@Override
	public void onException(SpeedTestException speedTestException) {
		Message msg = this.handler.obtainMessage(msgException);
		msg.getData().putSerializable("exception", speedTestException);
		handler.sendMessage(msg);
	}

	@Override
	public void onConnected() {
		handler.sendEmptyMessage(msgConnected);
	}

	@Override
	public void onCancel() {
		handler.sendEmptyMessage(msgCancel);
	}
}
