package com.bravidor.utils;

import android.content.Context;

import com.amap.api.maps.AMap;

public class AMapUtil {
	/**
	 * True when the map is there to be set up; the fragment gives null when it has no map.
	 */
	public static boolean checkReady(Context context, AMap aMap) {
		return aMap != null;
	}
}
