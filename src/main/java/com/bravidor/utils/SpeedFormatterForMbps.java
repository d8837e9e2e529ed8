/*
 * Reports byte counts in megabits per second, with a binary divisor, instead of the decimal byte
 * tiers in the base class. Both map methods always use the unit "Mbps". format runs through the
 * map form that takes a pattern.
 */
package com.bravidor.utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class SpeedFormatterForMbps extends SpeedFormatterBase implements SpeedFormatter {

	@Override
	public String format(String format, int traffic) {
        Map<String, String> map = formatTrafficForMap(format, traffic);
        return map.get("data") + map.get("unit");
	}

	public Map<String, String> formatTrafficForMap(String format,
			int byteTraffic) {
		DecimalFormat df = getDecimalFormat();
		df.applyPattern(format);
		Map<String, String> map = new HashMap<String, String>();
		if (byteTraffic <= 0) {
			map.put("data","0");
			map.put("unit","Mbps");
		} else {
			// Bytes times 8 gives bits, divided twice by 1024 to get megabits: 131072 bytes is
			// 1048576 bits, which with "#0.0" gives "1.0". Non-positive input returns "0"
			// unformatted.
			map.put("data",df.format((double) byteTraffic * 8 / 1024 / 1024));
			map.put("unit","Mbps");
		}
		return map;
	}

	public Map<String, String> formatTrafficForMap(int byteTraffic) {
		DecimalFormat df = getDecimalFormat();
		Map<String, String> map = new HashMap<String, String>();
		if (byteTraffic <= 0) {
			map.put("data","0");
			map.put("unit","Mbps");
		} else {
			map.put("data",df.format((double) byteTraffic * 8 / 1024 / 1024));
			map.put("unit","Mbps");
		}
		return map;
	}

}
