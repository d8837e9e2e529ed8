package com.bravidor.speedtest.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared between worker threads: the byte count and running flag are atomic, while threadCount is
 * a plain field.
 */
public class TransferCounter {
    private AtomicInteger bytesTransferred = new AtomicInteger(0);
    private final AtomicBoolean running = new AtomicBoolean();
    private int threadCount;

    public int getBytesTransferred() {
        return bytesTransferred.get();
    }

    public void addBytes(int bytes) {
        bytesTransferred.addAndGet(bytes);
    }

    public void setBytesTransferred(AtomicInteger bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public void setRunning(boolean val) {
        running.set(val);
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public boolean isRunning() {
        return running.get();
    }

    public int getThreadCount() {
        return threadCount;
    }
    
    // 20 MB
    public boolean isDataLimitReached() {
    	// 20971520 = 20 × 1024 × 1024. The limit counts only once it is strictly exceeded.
    	if (bytesTransferred.get() > 20971520) {
			return true;
		} else {
			return false;
		}
    }
    
}
