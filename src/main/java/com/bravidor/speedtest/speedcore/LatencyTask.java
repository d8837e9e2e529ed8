/*
 * Measures round-trip latency by running the system ping command and parsing its summary.
 * getLatency builds a command such as "ping -c 4 -w 10 host". writeCommand runs it with up to
 * three launch attempts and joins all output lines with spaces. A regular expression then takes
 * the last min/avg/max/mdev group, whose slash-separated fields fill a LatencyResult. A launch
 * failure, a read failure or output without that group yields null.
 */
package com.bravidor.speedtest.speedcore;

import android.text.TextUtils;

import com.bravidor.utils.DebugHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LatencyTask {

	public LatencyResult getLatency(int count, int intervalTime, String address) {
		LatencyResult pingResult = null;
		String cmdStr = getCommandString(count, intervalTime, address);
		DebugHelper.printInfo("cmd:" + cmdStr);
		String result = writeCommand(cmdStr);
		if (result != null) {
			// 匹配 ping 统计行 min/avg/max/mdev
			String regEx = "[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]*/[0-9]*\\.[0-9]* [a-z]*";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(result);
			String pingStr = null;
			// Keeps only the last match in the output.
			while (m.find()) { 
				pingStr = m.group();
			}
			if (!TextUtils.isEmpty(pingStr)) {
				String[] resultArray = pingStr.split("/");
				if (resultArray.length != 0) {
					pingResult = new LatencyResult();
					pingResult.setMinPing(resultArray[0]);
					pingResult.setMaxPing(resultArray[2]);
					pingResult.setAvgPing(resultArray[1]);
					return pingResult;
				} 
			}
		}
		return pingResult;
	}

	private String writeCommand(String command) {
		String result = null;
		int i = 0;
		Process pro = null;
		// i counts failed exec attempts; success sets it to 3 to leave the loop, and the third
		// failure returns null.
		while (true) {
			try {
				pro = Runtime.getRuntime().exec(command);
				i = 3;
			} catch (IOException e) {
				i++;
				if (i >= 3) {
					return null;
				}
			}
			if (i >= 3) {
				break;
			}
		}

		if (pro != null) {
			BufferedReader buf = null;
			try {
				buf = new BufferedReader(new InputStreamReader(pro.getInputStream(), "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String line;
			StringBuilder outputText = new StringBuilder();
			try {
				// Lines are joined with single spaces, so the pattern searches one line of text.
				while ((line = buf.readLine()) != null) {
					outputText.append(line).append(" ");
				}
			} catch (IOException e) {
				return null;
			} finally {
				if (buf != null) {
					try {
						buf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Ends the process and closes its other streams.
				pro.destroy();

			}

			if (!TextUtils.isEmpty(outputText.toString())) {
				result = outputText.toString();
			}
		}
		return result;
	}

	private String getCommandString(int count, int intervalTime, String address) {
		StringBuffer command = new StringBuffer();
		command.append("ping ");
		command.append("-c ");
		command.append(count + " ");
		command.append("-w ");
		// With -w, ping stops after this many seconds even if fewer replies arrived.
		command.append(intervalTime);
		command.append(" " + address);
		return command.toString();
	}
}
