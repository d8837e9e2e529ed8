package com.bravidor.speedtest.core;

import java.io.Serializable;

/**
 * Every value is a whole-millisecond count stored as a string. Only minPing and avgPing have
 * getters.
 */
public class LatencyResult implements Serializable {
	private String minPing;
	private String maxPing;
	private String avgPing;

	public String getMinPing() {
		return minPing;
	}

	public void setMinPing(String minPing) {
		this.minPing = minPing;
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
