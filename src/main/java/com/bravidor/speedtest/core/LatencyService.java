/*
 * Measures round-trip latency with a system ping on a TaskManager thread and hands the result to
 * an OnDetectLatencyListener through a Handler. startService either picks a default host from the
 * language setting and network country, or uses a given server's host without its port. The worker
 * posts FINISH with the average ping, or ERROR, and UiHandler formats the value and calls the
 * listener. Because the Handler is created in the constructor, the listener runs on the
 * constructing thread's Looper, so that thread must have one.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.bravidor.friend.Server;
import com.bravidor.speedtest.gui.activity.setting.LanguageStateFactory;
import com.bravidor.utils.DebugHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class LatencyService {
	private final Handler mHandler ;
	private OnDetectLatencyListener listener;
	private final TaskManager mTaskManager = TaskManager.getInstance();
	private final Context mContext;

	public LatencyService(Context context) {
		mHandler = new UiHandler();
		mContext = context;
	}

	/**
	 * method for start latency test service.
	 */
	public void startService() {
		// A default listener is installed if none is set. handleMessage reads listener when each
		// message is delivered.
		if (listener == null)
			listener = new DetectLatencyListener();

		mTaskManager.submit(new Runnable() {
			@Override
			public void run() {

				// Defaults to the Baidu host. Google replaces it only when the language state
				// isn't 1 and the network country isn't cn, so an empty country also selects
				// Google.
				String url = "www.baidu.com";
				// 语言状态不为1且不在中国区时使用谷歌
				if (1 != LanguageStateFactory.getLanguageState(mContext)
						.getState()
						&& !getCountry(mContext).equalsIgnoreCase("cn")) {
					url = "www.google.com";
				}

				DebugHelper.printInfo("test latency address :" + url);
				LatencyTask task = new LatencyTask();
				// Four pings with a 10 s deadline; a null result means the command failed or no
				// summary line was found.
				LatencyResult result = task.getLatency(4, 10, url);
				if (result != null) {
					
					String latency = result.getAvgPing();
					Message msg = mHandler.obtainMessage(UiHandler.FINISH);
					msg.getData().putString("latency", latency);
					DebugHelper.printInfo("latency:" + latency);
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(UiHandler.ERROR);
				}
			}
		});
	}

	/**
	 * method for start latency test service with server.
	 * @param server
	 */
	public void startService(final Server server) {
		if (listener == null)
			listener = new DetectLatencyListener();

		mTaskManager.submit(new Runnable() {
			@Override
			public void run() {
				String url = server.getHost();
				// 去掉端口号
				String[] urlArray = url.split(":");
				// Only a host with exactly one colon is trimmed, e.g. host:8080 becomes host; a
				// bare host passes through unchanged.
				if (urlArray != null && urlArray.length == 2) {
					url = urlArray[0];
				}
				LatencyTask task = new LatencyTask();
				// Three pings here, against four for the default host.
				LatencyResult result = task.getLatency(3, 10, url);
				
				if (result != null) {
					String latency = result.getAvgPing();
					Message msg = mHandler.obtainMessage(UiHandler.FINISH);
					msg.getData().putString("latency", latency);
					DebugHelper.printInfo("latency:" + latency);
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(UiHandler.ERROR);
				}
			}
		});
	}

	private String getCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getNetworkCountryIso();
		// An unknown country becomes an empty string, so the comparison in startService never sees
		// null.
		if (country == null)
			country = "";
		return country;
	}

	private final class UiHandler extends Handler {
		public static final int FINISH = 0;
		public static final int ERROR = 1;
		public static final int CANCEL = 2;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH:
				String latency = msg.getData().getString("latency");
				// The US locale keeps a dot as the decimal separator, and the pattern 0.0 rounds
				// to one place, e.g. 23.456 becomes 23.5.
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
				DecimalFormat df = (DecimalFormat) nf;
				df.applyPattern("0.0");
				float tem = Float.parseFloat(latency);
				latency = df.format(tem);
				listener.onFinished(latency);
				break;
			case ERROR:
				listener.onError();
				break;
			// CANCEL is reported to the listener as an error too.
			case CANCEL:
				listener.onError();
			}
		}

	}

	public void stopService() {
		// Only queues CANCEL; the ping already submitted keeps running, and its FINISH or ERROR
		// still reaches the listener afterwards.
		mHandler.sendEmptyMessage(UiHandler.CANCEL);
	}

	public void setOnLatencyListener(OnDetectLatencyListener listener) {
		// Set this before startService, or the default DetectLatencyListener is installed instead.
		this.listener = listener;
	}

}
