/*
 * Observable flag: each setInterrupt call stores the value and notifies all observers, even if the
 * value is unchanged.
 */
package com.bravidor.speedtest.speedcore;

import java.util.Observable;

public class InterruptObserable extends Observable {

	private boolean isInterrupt;

	public boolean isInterrupt() {
		return isInterrupt;
	}

	public void setInterrupt(boolean isInterrupt) {
		this.isInterrupt = isInterrupt;
		setChanged();
		notifyObservers();
	}
	
	
	
}
