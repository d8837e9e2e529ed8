/*
 * Measures latency with the system ping command run through a shell. probe() joins one ping per
 * destination into a single command line. runPing() feeds that line to sh and collects stdout.
 * probe() then keeps the summary line with the lowest average, and that line's min, avg and max,
 * truncated to whole milliseconds, fill the LatencyResult. stop() only sets a flag, which
 * runPing() checks between lines and probe() checks after the run.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingLatencyProbe implements LatencyProbe {

	private String buildCommand(int count, int deadline, String dest) {
		// quote the destination so it is passed to ping as a single shell word
		String quotedDest = "'" + String.valueOf(dest).replace("'", "'\\''") + "'";
		StringBuilder builder = new StringBuilder();
		builder.append("ping -c ");
		builder.append(count);
		builder.append(" -w ");
		builder.append(deadline);
		builder.append(" ");
		builder.append(quotedDest);
		return builder.toString();
	}

	private boolean cancelled = false;

	@Override
	public LatencyResult probe(Context context, int count, int deadline, List<String> dests) {
		LatencyResult result = null;
		StringBuilder cmdBuilder = new StringBuilder();
		for (int i = 0; i < dests.size(); ++i) {
			cmdBuilder.append(buildCommand(count, deadline, dests.get(i)));
			if (i != dests.size() - 1) {
				// "&" sends every ping but the last to the background, so all destinations are
				// pinged at the same time in one shell.
				cmdBuilder.append(" & ");
			}
		}
		String cmd = cmdBuilder.toString();
		Log.d("LatencyTask", "cmd:" + cmd);
		String output = runPing(cmd);
		if (output == null || cancelled) {
			return result;
		}
		// Matches ping's rtt summary: in "12.1/15.3/20.4/2.1 ms" the fields are min, avg, max and
		// mdev.
		Matcher m = Pattern.compile(
				"[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]* [a-z]*").matcher(
				output);
		float min_ping_avg = 0;
		String min_ping_avg_result = null;
		while (m.find()) {
			String group = m.group();
			String[] infos = group.split("/");
			if (infos.length != 0) {
				float ping_avg;
				try {
					ping_avg = StatsUtil.parseFloatOrZero((infos[1]));
					// 0 doubles as "none chosen yet". With averages 15.3 and then 9.8, the second
					// summary line wins.
					if (min_ping_avg == 0 || ping_avg < min_ping_avg) {
						min_ping_avg = ping_avg;
						min_ping_avg_result = group;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (!TextUtils.isEmpty(min_ping_avg_result)) {
			String[] infos = min_ping_avg_result.split("/");
			result = new LatencyResult();
			// The int cast truncates, so 12.9 is stored as "12".
			result.setMinPing("" + (int) StatsUtil.parseFloatOrZero(infos[0]));
			result.setAvgPing("" + (int) StatsUtil.parseFloatOrZero(infos[1]));
			result.setMaxPing("" + (int) StatsUtil.parseFloatOrZero(infos[2]));
		}
		return result;
	}

	private String runPing(String cmd) {
		long startTime = System.currentTimeMillis();
		DataOutputStream os = null;
		Process process = null;
		int repeat_count = 3;
		// Up to three tries to start sh; exec either returns a process or throws, so the first
		// success leaves the loop.
		while (repeat_count > 0) {
			try {
				process = Runtime.getRuntime().exec("sh");
				os = new DataOutputStream(process.getOutputStream());
				os.write(cmd.getBytes());
				os.writeBytes("\n");
				os.flush();
				os.writeBytes("exit\n");
				os.flush();
				if (process != null)
					break;

			} catch (Throwable t) {
				SystemClock.sleep(100);
			}
			repeat_count--;
		}
		if (process == null)
			return null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringBuilder builder = new StringBuilder();
		String line;
		// A time budget in ms measured from startTime, checked only when a line arrives. Past 3600
		// ms with no summary yet, it grows by 1000 per line. Reading stops at the first late line
		// once a summary has appeared or the budget has reached 9000.
		int timeout = 3600;
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line).append(" ");
				Pattern p = Pattern.compile("[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]* [a-z]*");
				if (cancelled)
					break;
				if (System.currentTimeMillis() - startTime > timeout) {
					// check aviable info of ping
					if (!p.matcher(builder).find() && timeout <= 8000) {
						timeout += 1000;
						continue; // continue waiting
					} else {
						// timeout
						break;
					}
				}
			}
		} catch (IOException e) {
			process.destroy();
			return null;
		} catch (IndexOutOfBoundsException e) {
			process.destroy();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Destroying the process ends any pings still running after reading stops early.
		process.destroy();
		return TextUtils.isEmpty(builder.toString()) ? null : builder.toString();
	}

	@Override
	public void stop() {
		cancelled = true;
	}
}
