/*
 * Serializable holder for the minimum, maximum and average ping times as text, filled from ping
 * output by LatencyTask. The values stay strings; LatencyService parses the average when it
 * formats it for display.
 */
package com.bravidor.speedtest.speedcore;

import java.io.Serializable;

public class LatencyResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private String minPing;
	private String maxPing;
	private String avgPing;

	public String getMinPing() {
		return minPing;
	}

	public void setMinPing(String minPing) {
		this.minPing = minPing;
	}

	public String getMaxPing() {
		return maxPing;
	}

	public void setMaxPing(String maxPing) {
		this.maxPing = maxPing;
	}

	public String getAvgPing() {
		return avgPing;
	}

	public void setAvgPing(String avgPing) {
		this.avgPing = avgPing;
	}

	@Override
	public String toString() {
		return "LatencyResult [minPing=" + minPing + ", maxPing=" + maxPing + ", avgPing=" + avgPing + "]";
	}
	
}
