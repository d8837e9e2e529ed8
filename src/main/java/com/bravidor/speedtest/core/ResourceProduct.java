/*
 * Shared byte counter and finish flag between the download tasks that write to it and the sampler
 * that reads it, together with the network type and the mobile data limits.
 */
package com.bravidor.speedtest.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceProduct {

	private AtomicInteger length = new AtomicInteger(0);

	private int netType;

	/**
	 * 20 MiB, i.e. 20,971,520 bytes; isOver is true only above it.
	 */
	public static final int MOBILE_MAX_FLOW = 20 * 1024 * 1024;

	/**
	 * 500 KiB, i.e. 512,000 bytes, checked by isOverFlow.
	 */
	public static final int MOBILE_THRESHOLD = 500 * 1024;

	private final AtomicBoolean isFinish = new AtomicBoolean();

	public int getLength() {
		return this.length.get();
	}

	/**
	 * Replaces the counter object rather than its value; later write calls add to the new one.
	 */
	public void setLength(AtomicInteger length) {
		this.length = length;
	}

	public void write(int data) {
		this.length.addAndGet(data);
	}

	public int read() {
		return this.length.get();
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
		if (length.get() > MOBILE_THRESHOLD)
			return true;
		else
			return false;
	}

	public boolean isOver() {
		if (length.get() > MOBILE_MAX_FLOW)
			return true;
		else
			return false;
	}
}
