/*
 * Shared state for one speed test. It holds an atomic byte counter that workers add to and the
 * sampling timer reads, an atomic finished flag that tells workers to stop, and the network type
 * that selects the sampling rules.
 */
package com.bravidor.speedtest.speedcore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceProduct {

	private AtomicInteger length;
	private AtomicBoolean isFinish;

	/**
	 * 500 * 1024 = 512000 bytes; isOverFlow is true only once the counter exceeds this.
	 */
	public static final int GPRS_THRESHOLD = 500 * 1024;

	private int netType;

    {
		length = new AtomicInteger(0);
		isFinish = new AtomicBoolean();
	}

	public int getLength() {
		return length.get();
	}

	/**
	 * Replaces the counter object rather than zeroing it; later write and get calls use the new
	 * one.
	 */
	public void setLength(AtomicInteger length) {
		this.length = length;
	}

	public void write(int data) {
		length.addAndGet(data);
	}

	public int read() {
		return length.get();
	}

	public boolean isFinish() {
		return isFinish.get();
	}

	public void setFinish(boolean isFinish) {
		this.isFinish.set(isFinish);
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}

	public boolean isOverFlow() {
		return length.get() > GPRS_THRESHOLD;
	}
}
