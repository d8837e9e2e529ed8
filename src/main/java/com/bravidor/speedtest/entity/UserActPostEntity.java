/*
 * Carries the user parameters for a user-activity request: channel type, device id and user id.
 * toMap returns a HashMap keyed by the field names. toJsonContent builds a JSON object with the
 * same three keys and returns it as UTF-8 bytes, logging the JSON text and the byte length along
 * the way.
 */
package com.bravidor.speedtest.entity;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActPostEntity extends BasePostEntity {
	/**
	 * 用户参数(渠道类型、设备唯一识别号、用户ID)
	 */
	private String app_type;
	private String open_udid;
	private String user_id;

	/**
	 * Defaults app_type to "3" and user_id to the empty string, so only the device id has to be
	 * known.
	 */
	public UserActPostEntity(String open_udid) {
		this("3", open_udid, "");
	}

	public UserActPostEntity(String app_type, String open_udid, String user_id) {
		super();
		this.app_type = app_type;
		this.open_udid = open_udid;
		this.user_id = user_id;
	}

	public String getApp_type() {
		return app_type;
	}

	public void setApp_type(String app_type) {
		this.app_type = app_type;
	}

	public String getOpen_udid() {
		return open_udid;
	}

	public void setOpen_udid(String open_udid) {
		this.open_udid = open_udid;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("app_type", app_type);
		map.put("open_udid", open_udid);
		map.put("user_id", user_id);
		return map;
	}

	@Override
	public byte[] toJsonContent() {
		JSONObject requestJsonObj;
		byte[] requestJsonObj_data = null;
		try {
			requestJsonObj = new JSONObject();
			requestJsonObj.put("app_type", app_type);
			requestJsonObj.put("open_udid", open_udid);
			requestJsonObj.put("user_id", user_id);
			Log.d("requestJsonObj String", "" + requestJsonObj.toString());
			try {
				// UTF-8 is a charset every Java platform must support, so the catch below is not
				// expected to run.
				requestJsonObj_data = requestJsonObj.toString().getBytes(
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException ex) {
			// Wrapping the checked JSONException keeps it off the method signature.
			throw new RuntimeException(ex); // Convert to runtime exception
		}
		Log.d("UserActPostEntity toJsonContent", "--->");
		Log.d("requestJsonObj", "" + requestJsonObj_data.length);
		return requestJsonObj_data;
	}
}
