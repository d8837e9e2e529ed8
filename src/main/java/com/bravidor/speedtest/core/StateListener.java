package com.bravidor.speedtest.core;

/**
 * Callbacks for a latency test that gave up and for its result.
 */
public interface StateListener {
	
	public void onError();
	
	public void onFinished(String latency);

}
