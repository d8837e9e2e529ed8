/*
 * Base for runnable work whose cancel hook subclasses override; here it does nothing.
 */
package com.bravidor.speedtest.core;

public abstract class CancellableTask implements Runnable {
	public void cancel() {

	}
}
