package com.qq.e.ads.nativ;

import android.view.View;

/**
 * Stand-in for the GDT native ad data (com.qq.e.ads.nativ.NativeADDataRef); the NativeAD
 * stand-in gives none.
 */
public interface NativeADDataRef {

	boolean isAPP();

	int getAPPStatus();

	int getProgress();

	String getTitle();

	String getDesc();

	String getIconUrl();

	String getImgUrl();

	void onExposured(View view);

	void onClicked(View view);
}
