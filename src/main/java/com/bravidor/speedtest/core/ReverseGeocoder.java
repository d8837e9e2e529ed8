/*
 * Turns a location into a readable address by calling the Google geocoding web service over HTTP
 * with Chinese output, then returns the first result's formatted address. Any failure along the
 * way yields an empty string.
 */
package com.bravidor.speedtest.core;

import android.location.Location;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseGeocoder {
	
	/**
	 * The HTTP request runs synchronously, so the calling thread blocks until the response arrives
	 * or the request fails.
	 */
	public static String reverseGeocode(Location location) {
		HttpClient client = new DefaultHttpClient();
		String url = "http://maps.google.com/maps/api/geocode/json?latlng="
				+ location.getLatitude() + "," + location.getLongitude()
				+ "&sensor=false&language=zh-CN";
		
		HttpGet getRequest = new HttpGet(url);
		
		String json = "";
		
		StringBuilder jsonBuilder = new StringBuilder();
		
		try {
			HttpResponse getResponse = client.execute(getRequest);
			HttpEntity getResponseEntity = getResponse.getEntity();
			InputStream content = getResponseEntity.getContent();
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content, "UTF-8"));
			String line;

			// Lines are joined without separators, which leaves the JSON valid because line breaks
			// carry no meaning in it.
			while ((line = reader.readLine()) != null) {
				jsonBuilder.append(line);
			}
			reader.close();
				
			json = jsonBuilder.toString();
			JSONObject jsonObject = new JSONObject(json);
			String status = jsonObject.optString("status", "");
			JSONArray results = jsonObject.getJSONArray("results");
			// An empty results array makes this throw, and the catch turns that into the
			// empty-string return.
			JSONObject result = results.getJSONObject(0);
			// optString gives an empty string when the first result has no formatted_address.
			return result.optString("formatted_address");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the client's connection, and with it the response stream on every path.
			client.getConnectionManager().shutdown();
		}
		return "";
	}

}
