package com.bravidor.speedtest.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared between worker threads: the byte count and finished flag are atomic, while netType is a
 * plain field.
 */
public class TransferCounter {
    private AtomicInteger bytesTransferred = new AtomicInteger(0);
    private final AtomicBoolean finished = new AtomicBoolean();
    private int netType;

    public int getBytesTransferred() {
        return bytesTransferred.get();
    }

    public void addBytes(int bytes) {
        bytesTransferred.addAndGet(bytes);
    }

    public void setBytesTransferred(AtomicInteger bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public void setFinished(boolean finished) {
        this.finished.set(finished);
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public boolean isFinished() {
        return finished.get();
    }

    public int getNetType() {
        return netType;
    }
    
    // 20 MB
    public boolean isDataLimitReached() {
    	// The limit counts only once it is strictly exceeded.
    	if (bytesTransferred.get() > ResourceProduct.MOBILE_MAX_FLOW) {
			return true;
		} else {
			return false;
		}
    }
    
}
