package com.bravidor.speedtest.core;

import com.bravidor.util.LogUtil;

/**
 * LatencyTester uses this listener when none is set. It only writes to the log.
 */
public class LatencyLogger implements StateListener {

	@Override
	public void onStart() {
		LogUtil.log("Latency error.");
	}

	@Override
	public void onError(String avg) {
		LogUtil.log("avgTimeMillis:"+avg);
		
	}

}
