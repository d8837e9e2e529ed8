/*
 * start() splits the destinations into six slices and gives each slice to a ping prober, and gives
 * three widened slices to TCP probers as well. The probers run on the shared TaskExecutor and
 * append their minimums to a shared list. A Handler message, first sent after timeoutMs, decides
 * the outcome: it reports the smallest value if any has arrived, and otherwise keeps waiting in 1
 * s steps. The finished and stopped flags make late probe results be dropped.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.gui.activity.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Probes the ping destinations in parallel. Reports the smallest minimum latency, or onError()
 * when nothing arrives in time.
 */
public class LatencyTester {

	private final class TimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// timeout
				if (!finished) {
					// With no result yet, timeoutMs grows 4000, 5000 and so on per message; the
					// message handled at 9000 gives up, about 9 s after start().
					if (latencies.size() == 0 && timeoutMs >= 9000) {
						stopped = true;
						// On give-up, onError() is the signal the listener receives.
						listener.onError();
					} else if (latencies.size() == 0) {
						handler.sendEmptyMessageDelayed(0, 1000);
						timeoutMs += 1000;
					} else {
						// Records how long the wait lasted as an analytics event before reporting.
						com.umeng.analytics.MobclickAgent.onEvent(context, "latency_timeout", "" + timeoutMs);
						stopped = true;
						int min = Integer.MAX_VALUE;
						for (Integer latency : latencies) {
							if (latency != null && latency < min) {
								min = latency;
							}
						}
						if (min == Integer.MAX_VALUE)
							min = 0;
						// The smallest latency is delivered through onFinished as a decimal string.
						listener.onFinished("" + min);
						// Sets finished so later probe results and timeout messages are ignored,
						// then stops and forgets every probe.
						stopAll(false);
					}
				}
				break;
			case 1:
				listener.onError();
			}
		}
	};

	public class ProbeRunnable implements Runnable {
		private LatencyProbe probe;
		private List<String> dests;

		public ProbeRunnable(LatencyProbe probe, List<String> dests) {
			this.probe = probe;
			this.dests = dests;
		}

		@Override
		public void run() {
			// Asks for 2 packets with a deadline of 3 per destination, whichever prober
			// implementation runs.
			LatencyResult result = probe.probe(context, 2, 3, dests);
			// A result that arrives after the outcome is decided is discarded, so the list no
			// longer changes.
			if (stopped || finished || result == null)
				return;
			latencies.add(StatsUtil.parseIntOrZero(result.getMinPing()));
		}
	}

	private List<LatencyProbe> probes;
	private TaskExecutor executor;
	private List<Integer> latencies;
	private Handler handler;
	private volatile boolean finished = false;
	private volatile boolean stopped = false;
	private long timeoutMs = 4000;
	private StateListener listener;
	private Context context;

	public LatencyTester(Context context) {
		latencies = new CopyOnWriteArrayList<Integer>();
		probes = new ArrayList<LatencyProbe>();
		executor = TaskExecutor.getInstance();
		handler = new TimeoutHandler();
		this.context = context;
	}

	private void stopAll(boolean postInfo) {
		finished = true;
		if (postInfo) {
			handler.sendEmptyMessage(0);
		}
		for (LatencyProbe probe : probes) {
			probe.stop();
		}
		probes.clear();
	}

	public void start() {
		// A listener set before start() is kept; otherwise the outcome only goes to the log.
		if (listener == null)
			listener = new LatencyLogger();
		handler.sendEmptyMessageDelayed(0, timeoutMs);
		List<String> all_dests = getPingUrls();
		final int latency_thread_count = 6;
		for (int i = 0; i < latency_thread_count; ++i) {
			// 每个线程分配数量
			int limit = (all_dests.size() + latency_thread_count - 1) / latency_thread_count;
			int start = Math.min(i * limit, all_dests.size());
			int end = Math.min((i + 1) * limit, all_dests.size());
			LatencyProbe nativePingRunnable = new PingLatencyProbe();
			probes.add(nativePingRunnable);
			// ping
			executor.submit(new ProbeRunnable(nativePingRunnable, all_dests.subList(start, end)));

			// on even iterations, a second prober covers a slice twice as wide
			if (i % 2 == 0) {
				LatencyProbe httpping = new TcpLatencyProbe();
				probes.add(httpping);
				// With limit 3 and 14 destinations, i = 0, 2, 4 give TCP slices [0,6), [6,12) and
				// [12,14), the last clamped to the list size.
				end = (i + 2) * limit;
				if (end > all_dests.size()) {
					end = all_dests.size();
				}
				executor.submit(new ProbeRunnable(httpping, all_dests.subList(start, end)));
			}
		}
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	public List<String> getPingUrls() {
		List<String> httping_dests = null;
		if (App.getApp().getTestConfig() != null) {
			httping_dests = App.getApp().getTestConfig().getPingUrls();
		}
		// A missing config or an empty list falls back to the bundled string array resource.
		if (httping_dests == null || httping_dests.isEmpty()) {
			httping_dests = new ArrayList<String>();
			httping_dests.addAll(Arrays.asList(context.getResources().getStringArray(
					R.array.ping_web_array)));
		}

		return httping_dests;
	}

	public void stop() {
		stopAll(true);
	}
}
