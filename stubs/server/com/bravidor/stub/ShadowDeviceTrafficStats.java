/*
 * Host part of a run under Robolectric: stands in for the device's traffic counters behind
 * android.net.TrafficStats. getTotalRxBytes/getTotalTxBytes answer the machine's real counters,
 * the sums of received and sent bytes of every interface in /proc/net/dev (loopback included, so
 * the stub server's traffic counts), so the speed test computes speeds from bytes that really
 * moved. Use with @Config(shadows = {ShadowDeviceTrafficStats.class}); the other TrafficStats
 * members keep Robolectric's own shadow.
 */
package com.bravidor.stub;

import android.net.TrafficStats;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowDeviceTrafficStats extends ShadowTrafficStats {

	@Implementation
	protected static long getTotalRxBytes() {
		return sum(0);
	}

	@Implementation
	protected static long getTotalTxBytes() {
		return sum(8);
	}

	/**
	 * Sum over the interfaces of one column after "name:" (0 received bytes, 8 sent bytes);
	 * TrafficStats.UNSUPPORTED when the counters cannot be read.
	 */
	private static long sum(int column) {
		try {
			long total = 0;
			for (String line : Files.readAllLines(Paths.get("/proc/net/dev"), StandardCharsets.US_ASCII)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					total += Long.parseLong(line.substring(colon + 1).trim().split("\\s+")[column]);
				}
			}
			return total;
		} catch (IOException | RuntimeException e) {
			return TrafficStats.UNSUPPORTED;
		}
	}
}
