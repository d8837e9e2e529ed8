/*
 * Reads and writes app settings in the private SharedPreferences file named speedtest. It stores
 * string and float values under any key, a saved latitude and longitude, a config flag and the
 * cached country and city speed comparison. Each write opens its own editor and calls commit,
 * which writes synchronously on the calling thread.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravidor.speedtest.entity.DisSpeedResultEntity;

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
		// An absent key returns a fixed location-unavailable message rather than null.
		return sPreferences.getString(key, "无法获取当前地理位置 ！");
	}

	public float readFloatData(String key) {
		// An absent key reads as 0, the same as a stored zero.
		return sPreferences.getFloat(key, 0);
	}

	public float readLatData() {
		// Latitude and longitude are stored as floats under lat and lng, each defaulting to 0 when
		// unsaved.
		return sPreferences.getFloat("lat", 0);
	}

	public float readLngData() {
		return sPreferences.getFloat("lng", 0);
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

	/**
	 * True while comparison speeds are stored and not yet shown.
	 */
	public boolean getConfigFlag() {
		return sPreferences.getBoolean("config_flag", false);
	}

	/**
	 * The stored country and city speeds; each key absent reads as null.
	 */
	public DisSpeedResultEntity getDisSpeed() {
		DisSpeedResultEntity entity = new DisSpeedResultEntity();
		entity.setCountry_name(sPreferences.getString("country_name", null));
		entity.setCountry_wifi_speed(sPreferences.getString("country_wifi_speed", null));
		entity.setCountry_mobi_speed(sPreferences.getString("country_mobi_speed", null));
		entity.setCity_name(sPreferences.getString("city_name", null));
		entity.setCity_wifi_speed(sPreferences.getString("city_wifi_speed", null));
		entity.setCity_mobi_speed(sPreferences.getString("city_mobi_speed", null));
		return entity;
	}

	/**
	 * Clears config_flag so getConfigFlag reports false until the flag is set again.
	 */
	public void resetConfigFlag() {
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putBoolean("config_flag", false);
		editor.commit();
	}
}
