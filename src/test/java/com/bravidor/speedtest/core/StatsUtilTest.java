package com.bravidor.speedtest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The averaging that turns the testers' speed samples into a stage result, and the number parsing
 * of the ping output.
 */
public class StatsUtilTest {

	private static List<Float> list(Float... values) {
		return new ArrayList<Float>(Arrays.asList(values));
	}

	@Test
	public void trimmedAverageKeepsTheTopFiveAndDropsASpike() {
		// more than five samples: the five largest, whatever their order
		assertEquals(13f, StatsUtil.trimmedAverage(list(11f, 15f, 10f, 13f, 12f, 14f)), 1e-4f);
		// 20 is over twice the fifth-largest (3): it is dropped and the next four averaged
		assertEquals(4.5f, StatsUtil.trimmedAverage(list(20f, 1f, 2f, 3f, 4f, 5f, 6f)), 1e-4f);
		// five or fewer: the mean of the values within 50% of the mean (30 is dropped)
		assertEquals(11f, StatsUtil.trimmedAverage(list(10f, 30f, 12f)), 1e-4f);
		assertTrue(Float.isNaN(StatsUtil.trimmedAverage(list())));
	}

	@Test
	public void unparsableNumbersReadAsZero() {
		assertEquals(0.062f, StatsUtil.parseFloatOrZero("0.062"), 0f);
		assertEquals(-3f, StatsUtil.parseFloatOrZero("-3"), 0f);
		assertEquals(0f, StatsUtil.parseFloatOrZero("0.062 ms"), 0f);
		assertEquals(0f, StatsUtil.parseFloatOrZero(null), 0f);
		assertEquals(12, StatsUtil.parseIntOrZero("12"));
		assertEquals(0, StatsUtil.parseIntOrZero("12.5"));
		assertEquals(0, StatsUtil.parseIntOrZero(null));
	}
}
