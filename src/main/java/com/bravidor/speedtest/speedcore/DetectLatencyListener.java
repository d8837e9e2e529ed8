/*
 * Default latency listener that only logs the average or the error, and ignores cancellation.
 */
package com.bravidor.speedtest.speedcore;

import com.bravidor.utils.DebugHelper;

public class DetectLatencyListener implements OnDetectLatencyListener {

	@Override
	public void onFinished(String avgTimeMillis) {
		DebugHelper.printInfo("avgTimeMillis:" + avgTimeMillis);
	}

	@Override
	public void onError() {
		DebugHelper.printInfo("Latency error.");

	}

	@Override
	public void onCancel() {
	}

}
