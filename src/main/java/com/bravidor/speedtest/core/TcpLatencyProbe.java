/*
 * Measures latency as the time a TCP connection to port 80 takes to open. probe tries each host in
 * turn and keeps the best one. measureHost makes count connection attempts to a single host, sorts
 * the times and turns them into string stats. Failed attempts count as -1, and the helpers leave
 * them out of the minimum and the average.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TcpLatencyProbe implements LatencyProbe{
	
	private boolean cancelled = false;
	
	
	/**
	 * Takes a sorted list and returns the first positive value, which is the fastest successful
	 * attempt. If no value is positive, it returns the last value, for example -1 when every
	 * attempt failed.
	 */
	private int getPingValue(ArrayList<Integer> values) {
		int result = -1;
		for (int i = 0; i < values.size(); i++) {
			result = values.get(i);
			if (result > 0) {
				break;
			}
		}
		return result;
	}
	
	public static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        	 e.printStackTrace();
        }
    }
	
	/**
	 * Averages only the positive times, using integer division. For [-1, 30, 51] it returns 40,
	 * and with no positive times it returns 0.
	 */
	private int getPingAverageValue(ArrayList<Integer> values) {
		int sum = 0;
		int count = 0;
		for (Integer integer : values) {
			if (integer > 0) {
				sum += integer;
				count ++;
			}
		}
		return sum / (count == 0 ? 1 : count);
	}
	
	/**
	 * Returns the connect time in milliseconds, or -1 on timeout, an unresolvable name or any
	 * other exception. The socket is closed on every path.
	 */
	public int measureLatency(String hostname, int timeout) {
		int latency = -1;
		Socket socket = null;
		try {
			socket = new Socket();
	        long start = System.currentTimeMillis();
	        socket.connect(new InetSocketAddress(hostname, 80), timeout);
	        long end = System.currentTimeMillis();
			latency = Long.valueOf(end - start).intValue();
		} catch (Exception e) {
		} finally {
			closeQuietly(socket);
		}
		return latency;
	}

	@Override
	public LatencyResult probe(Context ctx, int count, int timeout,
			List<String> ipList) {
		
		// Timeouts below 100 ms are raised to 100.
		if (timeout < 100) {
			timeout = 100;
		}
		
		ArrayList<LatencyResult> results = new ArrayList<LatencyResult>();
		for (int i = 0; i < ipList.size(); i++) {
			results.add(measureHost(ipList.get(i), count,timeout));
		}
		
		// Only an empty ipList reaches this null return, because every host adds exactly one
		// result.
		if (results.size() < 1) {
			return null;
		} else {
			Collections.sort(results, new Comparator() {
				public int compareLatency(LatencyResult l,
						LatencyResult r) {
					
					// Orders hosts by ascending minimum ping and puts failed hosts, whose minimum
					// is -1, after all working ones, so results.get(0) is the fastest reachable
					// host.
					if (StatsUtil.parseIntOrZero(r.getMinPing()) < 0) {
						return StatsUtil.parseIntOrZero(l.getMinPing()) < 0 ? 0 : -1;
					} else {
						if (StatsUtil.parseIntOrZero(l.getMinPing()) < 0) {
							return 1;
						} else {
							return StatsUtil.parseIntOrZero(l.getMinPing()) - (StatsUtil.parseIntOrZero(r.getMinPing()));
						}
					}
				}

				@Override
				public int compare(Object object1, Object object2) {
					return compareLatency((LatencyResult) object1,
							(LatencyResult) object2);
				}
			});
			
			Log.d("zyc", "getLatency: " + Arrays.toString(results.toArray()));
			
			return results.get(0);
		}
		
	}

	public LatencyResult measureHost(String hostname, int count, int timeOut) {
		// At least one attempt is made, so the sorted list is never empty when the max and min are
		// read. For [30, -1, 50] the stats are max "50", min "30" and avg "40".
		count = Math.max(1, count);
		ArrayList<Integer> pings = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {
				pings.add(measureLatency(hostname, timeOut));
			}
			Collections.sort(pings);
			
			LatencyResult stats = new LatencyResult();
			stats.setMaxPing("" + pings.get(pings.size() - 1));
			stats.setMinPing("" + getPingValue(pings));
			stats.setAvgPing("" + getPingAverageValue(pings));
		return stats;
	}

	@Override
	public void stop() {
		cancelled = true;
	}

}
