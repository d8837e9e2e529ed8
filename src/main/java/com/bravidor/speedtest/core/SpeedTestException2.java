package com.bravidor.speedtest.core;

public class SpeedTestException2 extends SpeedTestException{
	public SpeedTestException2() {
	}
	/**
	 * Sets the errorCode inherited from SpeedTestException. The no-arg constructor leaves it as
	 * the superclass sets it.
	 */
	public SpeedTestException2(int errorCode) {
		super.errorCode = errorCode;
	}
}
