/*
 * Runs the system ping command and parses the min, average and max round-trip times from its
 * summary line. getLatency builds the command, writeCommand runs it and gathers all output into
 * one string, and a regex pulls out the four slash-separated figures. Any step that fails yields
 * null.
 */
package com.bravidor.speedtest.core;

import android.os.SystemClock;
import android.text.TextUtils;

import com.bravidor.utils.DebugHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 测试延迟的任务
 */
public class LatencyTask{

	/**
	 * method for get latency.
	 * @param count
	 * @param intervalTime
	 * @param address
	 * @return
	 */
	public LatencyResult getLatency(int count, int intervalTime, String address) {
		LatencyResult pingResult = null;

		// Built as ping -c count -w intervalTime address: count packets with an overall deadline
		// of intervalTime seconds.
		String command = getCommandString(count, intervalTime, address);
		DebugHelper.printInfo("cmd:" + command);
		String result = writeCommand(command);

		if (result != null) {
			// eg:0.051/0.113/0.153/0.086
			Pattern p = Pattern.compile("[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]* [a-z]*");
			Matcher m = p.matcher(result);
			String tem = null;
			// Keeps the last match, so the summary at the end of the output wins over any earlier
			// text.
			while (m.find()) {
				tem = m.group();
			}
			if (!TextUtils.isEmpty(tem)) {
				// Traced on "0.051/0.113/0.153/0.086 ms": the split gives four parts, and parts 0,
				// 1 and 2 become min, avg and max, while the last part with its unit is ignored.
				String[] resultArray = tem.split("/");
				if (resultArray.length != 0) {
					pingResult = new LatencyResult();
					pingResult.setMinPing(resultArray[0]);
					pingResult.setAvgPing(resultArray[1]);
					pingResult.setMaxPing(resultArray[2]);
				}
			}
		}

		return pingResult;
	}

	/**
	 * method for write command.
	 * @param command
	 * @return
	 */
	private String writeCommand(String command) {
		String result = null;
		Process pro = null;

		int retry = 3;
		// Up to three exec attempts, 100 ms apart after an exception; if all of them fail, the
		// loop ends with pro null.
		while (retry > 0) {
			try {
				pro = Runtime.getRuntime().exec(command);
				if (pro == null) {
					retry--;
				} else {
					break;
				}
			} catch (Throwable e) {
				SystemClock.sleep(100);
				retry--;
			}
		}

		if (pro != null) {
			BufferedReader buf = null;
			try {
				buf = new BufferedReader(new InputStreamReader(pro.getInputStream(), "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			StringBuilder all = new StringBuilder();
			try {
				String s = null;
				while ((s = buf.readLine()) != null) {
					// Lines are joined with spaces so the pattern can match the summary regardless
					// of line breaks.
					all.append(s).append(" ");
				}
			} catch (IOException e) {
				// A read error returns null after the finally block closes the reader and destroys
				// the process.
				return result;
			} finally {
				try {
					if (buf != null)
						buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Ends the process and closes its other streams.
				pro.destroy();
			}
			// Empty output leaves the result null.
			if (!TextUtils.isEmpty(all.toString()))
				result = all.toString();
		}
		return result;
	}

	private String getCommandString(int count, int intervalTime, String address) {
		StringBuffer command = new StringBuffer();
		command.append("ping ");
		command.append("-c ");
		command.append(count);
		command.append(" -w ");
		command.append(intervalTime);
		command.append(" " + address);

		return command.toString();
	}
}
