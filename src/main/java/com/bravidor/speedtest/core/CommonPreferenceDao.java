package com.bravidor.speedtest.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the private "speedtest" preference file. Every save uses commit(), which writes
 * synchronously before returning.
 */
public class CommonPreferenceDao {
	SharedPreferences sPreferences;
	private final Context mContext;

	public CommonPreferenceDao(Context context) {
		mContext = context;
		sPreferences = mContext.getSharedPreferences("speedtest", Context.MODE_PRIVATE);

	}

	public void saveStringData(String key, String data) {
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString(key, data);
		editor.commit();
	}

	public void saveFloatData(String key, float data) {
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putFloat(key, data);
		editor.commit();
	}

	public String readData(String key) {
		// A missing key returns a fixed placeholder message, never null.
		String data = sPreferences.getString(key, "无法获取当前地理位置 ！");
		return data;
	}

	public float readFloatData(String key) {
		float data = sPreferences.getFloat(key, 0);
		return data;
	}

	/**
	 * Absent coordinates read as 0, which can't be told apart from a stored 0.
	 */
	public float readLatData() {
		float data = sPreferences.getFloat("lat", 0);
		return data;
	}

	public float readLngData() {
		float data = sPreferences.getFloat("lng", 0);
		return data;
	}

	public void saveLatData(float data) {
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putFloat("lat", data);
		editor.commit();
	}

	public void saveLngData(float data) {
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putFloat("lng", data);
		editor.commit();
	}
}
