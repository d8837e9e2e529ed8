/*
 * Latency test callbacks: formatted average, error, or cancellation.
 */
package com.bravidor.speedtest.speedcore;

public interface OnDetectLatencyListener {
	
	void onFinished(String latencyTime);
	
	void onError();
	
	void onCancel();

}
