/*
 * Runs one latency measurement off the calling thread and reports the result on the thread that
 * owns its Handler. startService submits a job to the shared TaskManager. That job picks a host
 * from the language setting, runs LatencyTask's ping, and posts either the average or an error to
 * UiHandler, which formats the value and calls the listener. stopService only posts a cancel
 * message, which the listener receives as onError; it does not stop a ping already running.
 */
package com.bravidor.speedtest.speedcore;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bravidor.speedtest.gui.activity.setting.LanguageStateFactory;
import com.bravidor.utils.DebugHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class LatencyService {
	
	private OnDetectLatencyListener listener;
	private TaskManager mTaskManager = TaskManager.getInstance();
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the service must
	 * be built on a thread that has one.
	 */
	private Handler mHandler = new UiHandler();
	private Context mContext;

	public LatencyService(Context context) {
		mContext = context;
	}

	public void startService() {
		// Falls back to a logging listener so the handler never calls a null listener.
		if (listener == null)
			listener = new DetectLatencyListener();
		mTaskManager.submit(new Runnable() {

			@Override
			public void run() {
				String addr = "www.baidu.com";
				int language = LanguageStateFactory.getLanguageState(mContext).getState();
				// 语言状态不是1时改用google地址
				if (1 != language) {
					addr = "www.google.com";
				} 
				DebugHelper.printInfo("test latency address :" + addr);
				// Four echo requests within a 10-second overall deadline; null means the command
				// or parsing failed.
				LatencyResult result = new LatencyTask().getLatency(4, 10, addr);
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

	public void stopService() {
		mHandler.sendEmptyMessage(UiHandler.CANCEL);
	}

	public void setOnLatencyListener(OnDetectLatencyListener listener) {
		this.listener = listener;
	}

	private final class UiHandler extends Handler {
		public static final int FINISH = 0;
		public static final int ERROR = 1;
		public static final int CANCEL = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH:
				String latencyStr = msg.getData().getString("latency");
				// Example: "23.456" is parsed and formatted with pattern 0.0 to "23.5", always
				// with a dot because the format uses the US locale.
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
				DecimalFormat df = (DecimalFormat) nf;
				df.applyPattern("0.0");
				float latency = Float.parseFloat(latencyStr);
				latencyStr = df.format(latency);
				listener.onFinished(latencyStr);
				break;
			// Cancel reaches the listener as onError; onCancel is not called here.
			case CANCEL:
				listener.onError();
				break;
			case ERROR:
				listener.onError();
				break;
			}
		}
	}
}
