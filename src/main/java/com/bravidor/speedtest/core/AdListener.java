/*
 * Two no-argument callbacks, fired when an ad opens and when it closes.
 */
package com.bravidor.speedtest.core;

public interface AdListener{
	/**
	 * 广告关闭时回调
	 */
	public void adDismiss();

	/**
	 * 广告开始显示时回调
	 */
	public void adOpen();
}
