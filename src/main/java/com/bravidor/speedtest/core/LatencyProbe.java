/*
 * Contract for measuring latency to a list of destinations, with stop() to cancel a probe.
 */
package com.bravidor.speedtest.core;

import android.content.Context;

import java.util.List;

public interface LatencyProbe {
	public LatencyResult probe(Context context,int count, int deadline, List<String> dests);

	public void stop();
}
