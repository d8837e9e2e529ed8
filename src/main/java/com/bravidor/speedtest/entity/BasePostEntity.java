/*
 * Contract for request payloads that render their fields both as a string map and as JSON bytes.
 */
package com.bravidor.speedtest.entity;

import java.util.Map;

public abstract class BasePostEntity {
	
	/**
	 * 转换成map
	 * @return
	 */
	public abstract Map<String, String> toMap();
	/**
	 * 转换成json
	 * @return
	 */
	public abstract byte[] toJsonContent();
}
