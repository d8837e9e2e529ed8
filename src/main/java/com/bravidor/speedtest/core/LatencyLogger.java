/*
 * Default StateListener that only writes the latency outcome or an error to the log.
 */
package com.bravidor.speedtest.core;

import com.bravidor.util.LogUtil;

public class LatencyLogger implements StateListener {

	@Override
	public void onError() {
		LogUtil.log("Latency error.");
	}

	@Override
	public void onFinished(String avg) {
		LogUtil.log("avgTimeMillis:"+avg);
		
	}

}
