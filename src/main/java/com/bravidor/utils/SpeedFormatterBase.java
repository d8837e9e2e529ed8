/*
 * Formats byte counts as text with decimal units (B, KB, MB, GB) and buckets rates into levels 1
 * to 6. The two formatTrafficForMap methods pick a unit tier and return a map with "data" and
 * "unit" keys. The format methods join those two values into one string. Every formatter starts
 * from getDecimalFormat, so subclasses can override either the format or the map methods and still
 * get the same number style.
 */
package com.bravidor.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeedFormatterBase implements SpeedFormatter {
	private static final String TAG = "SpeedFormatterBase";
	/* (non-Javadoc)
	 * @see com.bravidor.utils.SpeedFormatter#formatTrafficForMap(java.lang.String, int)
	 */
	public Map<String, String> formatTrafficForMap(String format, int byteTraffic) {
		// The shared "#0.0" format is fetched first and then its pattern is replaced with the
		// caller's, so only the caller's pattern decides how many digits are shown.
		DecimalFormat df = getDecimalFormat();
		df.applyPattern(format);
		Map<String, String> map = new HashMap<String, String>();
		// Tiers step by powers of 1000, not 1024, and the division is done in double so fractions
		// are kept: 1500 with "#0.0" gives "1.5" and "KB", and 999 gives "999.0" and "B". Zero and
		// negative input skip formatting and return the literal "0".
		if (byteTraffic <= 0) {
			map.put("data","0");
			map.put("unit","B");
		} else if (byteTraffic < 1000) {
			map.put("data",df.format(byteTraffic));			
			map.put("unit","B");
		} else if (byteTraffic < 1000000) {
			map.put("data",df.format((double) byteTraffic / 1000));
			map.put("unit","KB");			
		} else if (byteTraffic < 1000000000) {
			map.put("data",df.format((double) byteTraffic / 1000000));
			map.put("unit","MB");
		} else if (byteTraffic < 1000000000000L) {
			map.put("data",df.format((double) byteTraffic / 1000000000));
			map.put("unit","GB");
		} else if (map.size() < 1) {
			map.put("data",df.format((double) byteTraffic / 1000000000000.0));
			map.put("unit","TB");
		} else {
			Log.i(TAG, "data\t" + map.get("data") + "\tunit\t" + map.get("unit"));
		}
		return map;		
	}

	/* (non-Javadoc)
	 * @see com.bravidor.utils.SpeedFormatter#formatTrafficForMap(int)
	 */
	public Map<String, String> formatTrafficForMap(int byteTraffic) {
		// Uses the same tiers as the two-argument version but keeps the default "#0.0" pattern, so
		// every positive value carries exactly one decimal digit.
		DecimalFormat df = getDecimalFormat();
		Map<String, String> map = new HashMap<String, String>();
		if (byteTraffic <= 0) {
			map.put("data","0");
			map.put("unit","B");
		} else if (byteTraffic < 1000) {
			map.put("data",df.format(byteTraffic));			
			map.put("unit","B");
		} else if (byteTraffic < 1000000) {
			map.put("data",df.format((double) byteTraffic / 1000));
			map.put("unit","KB");			
		} else if (byteTraffic < 1000000000) {
			map.put("data",df.format((double) byteTraffic / 1000000));
			map.put("unit","MB");
		} else if (byteTraffic < 1000000000000L) {
			map.put("data",df.format((double) byteTraffic / 1000000000));
			map.put("unit","GB");
		} else if (map.size() < 1) {
			map.put("data",df.format((double) byteTraffic / 1000000000000.0));
			map.put("unit","TB");
		} else {
			Log.i(TAG, "data\t" + map.get("data") + "\tunit\t" + map.get("unit"));
		}
		return map;
	}

	
	/* (non-Javadoc)
	 * @see com.bravidor.utils.SpeedFormatter#formatTrafficToLevel(int)
	 */
	public int formatTrafficToLevel(int data) {
		// Thresholds are multiples of 1024 checked from the top down, with strict greater-than:
		// 130 * 1024 = 133120 passes 120 * 1024 = 122880 but not 250 * 1024, so it gives 4, and 20
		// * 1024 itself gives 1.
		return data > 500 * 1024 ? 6 : 
			data > 250 * 1024 ? 5 : 
			data > 120 * 1024 ? 4 :
			data > 50 * 1024 ? 3 :
			data > 20 * 1024 ? 2 : 1;		
	}
	
	/* (non-Javadoc)
	 * @see com.bravidor.utils.SpeedFormatter#format(java.lang.String, int)
	 */
	public String format(String format, int traffic) {
        // formatTrafficForMap is virtual, so a subclass override changes this result; in the base
        // class format("#0.0", 2500) returns "2.5KB".
        Map<String, String> map = formatTrafficForMap(format, traffic);
        return map.get("data") + map.get("unit");
	}

	/* (non-Javadoc)
	 * @see com.bravidor.utils.SpeedFormatter#format(int)
	 */
	public String format(int byteTraffic) {
        Map<String, String> map = formatTrafficForMap(byteTraffic);
        return map.get("data") + map.get("unit");
	}

	/**
	 * Demo entry point. 1024 bytes as Mbps is 1024 * 8 / 1048576 ≈ 0.0078, which the "#0.00"
	 * pattern prints as "0.01Mbps".
	 */
	public static void main(String[] args) {
		SpeedFormatter speedFormatter = new SpeedFormatterForMbps();
		System.out.println(speedFormatter.format("#0.00", 1024));
		speedFormatter = new SpeedFormatterForKbps();
		System.out.println(speedFormatter.format("#0.0", 1024 * 130));
	}

	protected DecimalFormat getDecimalFormat() {
		// The US locale fixes the decimal separator to '.', which WifiAnalyzConst.getSpeed depends
		// on when it parses formatted text back with Double.parseDouble.
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		df.applyPattern("#0.0");
		return df;
	}

}
