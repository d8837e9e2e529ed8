/*
 * Holds a speed comparison result as six string fields: a name, a wifi speed and a mobile speed at
 * country level, and the same three at city level. There is no validation or conversion, so any
 * speed text is stored exactly as given, and each field stays null until its setter runs.
 */
package com.bravidor.speedtest.entity;

public class DisSpeedResultEntity extends BaseResultEntity {
	/**
	 * Speeds are kept as strings rather than numbers, so callers must parse them before doing
	 * arithmetic.
	 */
	private String country_name;
	private String country_wifi_speed;
	private String country_mobi_speed;
	private String city_name;
	private String city_wifi_speed;
	private String city_mobi_speed;
	
	public String getCountry_name() {
		return country_name;
	}
	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}
	public String getCountry_wifi_speed() {
		return country_wifi_speed;
	}
	public void setCountry_wifi_speed(String country_wifi_speed) {
		this.country_wifi_speed = country_wifi_speed;
	}
	public String getCountry_mobi_speed() {
		return country_mobi_speed;
	}
	public void setCountry_mobi_speed(String country_mobi_speed) {
		this.country_mobi_speed = country_mobi_speed;
	}
	public String getCity_name() {
		return city_name;
	}
	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}
	public String getCity_wifi_speed() {
		return city_wifi_speed;
	}
	public void setCity_wifi_speed(String city_wifi_speed) {
		this.city_wifi_speed = city_wifi_speed;
	}
	public String getCity_mobi_speed() {
		return city_mobi_speed;
	}
	public void setCity_mobi_speed(String city_mobi_speed) {
		this.city_mobi_speed = city_mobi_speed;
	}
	@Override
	public String toString() {
		// A field that has not been set prints as the text null.
		return "DisSpeedResultEntity [country_name=" + country_name
				+ ", country_wifi_speed=" + country_wifi_speed
				+ ", country_mobi_speed=" + country_mobi_speed + ", city_name="
				+ city_name + ", city_wifi_speed=" + city_wifi_speed
				+ ", city_mobi_speed=" + city_mobi_speed + "]";
	}
	
	
	
}
