/*
 * Callback pair for an ad being opened and then dismissed.
 */
package com.bravidor.speedtest.core;

public interface FullAdListener {
	public void adOpen();
	public void adDismiss();
}
