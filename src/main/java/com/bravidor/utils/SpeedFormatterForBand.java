/*
 * Turns a byte rate into a fixed bandwidth tier label such as "20M". Only format(int) gives a
 * result; the other format and map methods throw ClassCastException, and formatTrafficToLevel
 * returns 0.
 */
package com.bravidor.utils;

import java.util.Map;

public class SpeedFormatterForBand implements SpeedFormatter {

	@Override
	public String format(String format, int traffic) {
		throw new ClassCastException(toString() + " can't invoke format method.(Custom Exception)");
	}

	@Override
	public String format(int byteTraffic) {
		// The byte count becomes bits, which are then compared against multiples of 1048576. For
		// example, 1,500,000 bytes is 12,000,000 bits, which exceeds 10 * 1048576 = 10,485,760 but
		// not 20 * 1048576, so the result is "20M".
		float band = byteTraffic * 8;
		if (band > 100 * 1048576) {
			return "100M";
		} else if (band > 50 * 1048576) {
			return "80M";
		} else if (band > 20 * 1048576) {
			return "50M";
		} else if (band > 10 * 1048576) {
			return "20M";
		} else if (band > 8 * 1048576) {
			return "10M";
		} else if (band > 4 * 1048576) {
			return "8M";
		} else if (band > 2 * 1048576) {
			return "4M";
		} else if (band > 1048576) {
			return "2M";
		} else {
			return "1M";
		}
	}

	@Override
	public Map<String, String> formatTrafficForMap(String format,
			int byteTraffic) {
		throw new ClassCastException(toString() + " can't invoke formatTrafficForMap method.(Custom Exception)");
	}

	@Override
	public Map<String, String> formatTrafficForMap(int byteTraffic) {
		throw new ClassCastException(toString() + " can't invoke formatTrafficForMap method.(Custom Exception)");
	}

	@Override
	public int formatTrafficToLevel(int data) {
		return 0;
	}

}
