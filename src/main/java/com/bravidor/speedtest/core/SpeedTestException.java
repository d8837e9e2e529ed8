package com.bravidor.speedtest.core;

/**
 * Unchecked, so callers need not declare it. The no-arg constructor leaves errorCode 0.
 */
public class SpeedTestException extends RuntimeException {
    protected int errorCode;

    public SpeedTestException() {
    }

    public SpeedTestException(int errorCode) {
        this.errorCode = errorCode;
    }
}
