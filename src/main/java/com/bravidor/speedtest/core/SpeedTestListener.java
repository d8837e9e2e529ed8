package com.bravidor.speedtest.core;

/**
 * Speed-test callbacks. ListenerDispatcher re-posts each of them through a Handler.
 */
public  interface SpeedTestListener {
	
	public void onStart();
	
	public void onSpeed(float aveSpeed);
	
	public void onProgress(float persent, float speed) ;
	
	public void onException(SpeedTestException speedTestException);
	
	public void onFinish();
	
	public void onCancel();

}
