/*
 * Callbacks a speed test uses to report start, connection, progress, speed, errors and
 * cancellation.
 */
package com.bravidor.speedtest.core;

public  interface SpeedTestListener {
	
	public void onStart();
	
	public void onSpeed(float aveSpeed);
	
	public void onProgress(float percent, float speed) ;
	
	public void onException(SpeedTestException speedTestException);
	
	public void onConnected();
	
	public void onCancel();

}
