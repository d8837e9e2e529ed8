package com.bravidor.speedtest.core;

/**
 * Callbacks for the start of an operation and for a failure with a message.
 */
public interface StateListener {
	
	public void onStart();
	
	public void onError(String message);

}
