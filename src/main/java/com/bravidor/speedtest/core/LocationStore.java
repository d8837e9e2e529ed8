/*
 * Wraps the private "speedtest" SharedPreferences file to persist a latitude and longitude as
 * floats, plus any string values. Each setter calls commit(), which writes synchronously before
 * returning.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationStore {
	SharedPreferences prefs;
	private final Context context;
	public LocationStore(Context context) {
		super();
		this.context=context;
		prefs=context.getSharedPreferences(
				"speedtest", Context.MODE_PRIVATE);
	}
	public float getLat(){
		// Returns 0 when no latitude has been stored; getLng() behaves the same way.
		return prefs.getFloat("lat", 0);
	}
	public String getString(String key){
		// A missing key yields a fixed placeholder message rather than null.
		return prefs.getString(key, "无法获取当前地理位置 ！");
	}
	public void setLat(float lat){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("lat", lat);
		editor.commit();
	}
	public void putString(String key,String value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public float getLng() {
		return prefs.getFloat("lng",0);
	}
	public void setLng(float lng) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("lng", lng);
		editor.commit();
	}
	
}
