package com.bravidor.speedtest.core;

/**
 * Unchecked, so callers need not declare it. errorCode stays 0 unless a subclass or package code
 * sets it.
 */
public class SpeedTestException extends RuntimeException {
    protected int errorCode;
}
