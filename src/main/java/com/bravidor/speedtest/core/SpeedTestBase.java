/*
 * Holds the state a speed test shares with its workers: the TransferCounter they add to and poll,
 * the Timer, the sample list and the listener. Subclasses create the timer and schedule a
 * SpeedSampler in start(). Each tick turns the change in the device counter since the previous
 * tick into bytes per second. finish() ends a round: it marks the counter finished, cancels the
 * timer, resets the byte count and calls the subclass's stop().
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for a timed speed test. A TimerTask samples the device-wide TrafficStats counters on each
 * tick. It reports each sample, then reports a trimmed average after tick 20 (network type 2,
 * Wi-Fi) or tick 25 (network type 1, mobile).
 */
public abstract class SpeedTestBase {

	private com.bravidor.util.NetworkTypeDetector networkTypeDetector;

	public SpeedTestBase(int netType, boolean upload) {
		state.setFinished(false);
		state.setNetType(netType);
		this.progress = 0;
		this.lastProgress = progress;
		samples = new ArrayList<Float>();
		uploading = upload;
		// Only the direction being measured gets a baseline, and the first tick measures from this
		// construction-time count and time.
		if (uploading)
			lastTxBytes = TrafficStats.getTotalTxBytes();
		else
			lastRxBytes = TrafficStats.getTotalRxBytes();
		lastSampleTime = System.currentTimeMillis();
	}

	public Context context;
	private long lastRxBytes;
	private long lastTxBytes;
	private long lastSampleTime;
	public SpeedTestListener listener;

	public void setListener(SpeedTestListener listener) {
		this.listener = listener;
	}

	public int tickCount = 0;
	public TaskExecutor executor = TaskExecutor.getInstance();
	public int progress;
	public int lastProgress;
	public List<Float> samples;
	private boolean uploading = false;
	public TransferCounter state = new TransferCounter();

	public abstract void stop();

	protected void finish() {
		// The workers' read and upload loops continue only while isFinished() is false, so
		// setting it true here is what makes them stop.
		state.setFinished(true);
		// cancel() stops further ticks, and purge() removes cancelled tasks from the timer's
		// queue.
		this.timer.cancel();
		this.timer.purge();
		state.setBytesTransferred(new AtomicInteger(0));
		lastProgress = 0;
		stop();
	}

	public Timer timer;

	public abstract void start();

	class SpeedSampler extends TimerTask {
		private final int type;

		public SpeedSampler(final int type) {
			this.type = type;
		}

		private void finish(int previousBytes) {
			switch (type) {
			default:
				return;
			}
		}

		@Override
		public void run() {
			tickCount++;
			// The detector is created lazily on the timer thread once context is set; while
			// context is null, the early mobile exit below never runs.
			if (networkTypeDetector == null && context != null) {
				networkTypeDetector = new com.bravidor.util.NetworkTypeDetector(context);
			}
			if (networkTypeDetector != null) {
				int signal = networkTypeDetector.getSignal();
				// On mobile, once the counter reports its data limit, the round ends early when
				// the signal equals 3 or from tick 10 onward. It reports the trimmed average of
				// the samples so far.
				if (networkTypeDetector.getState() == Constant.NET_MOBILE && state.isDataLimitReached()
						&& (signal == 3 || SpeedTestBase.this.tickCount >= 10)) {
					listener.onSpeed(StatsUtil.trimmedAverage(samples));
					finish(state.getBytesTransferred());
					SpeedTestBase.this.finish();
					return;
				}
			}
			switch (state.getNetType()) {
			case Constant.NET_WIFI:
				progress = state.getBytesTransferred();
				float bytesDiff = progress - lastProgress;
				lastProgress = progress;
				float speedBytes;
				if (uploading) {
					speedBytes = getUploadSpeed();
				} else {
					speedBytes = getDownloadSpeed();
				}
				lastSampleTime = System.currentTimeMillis();
				samples.add(speedBytes);
				// The first argument is the fraction done: tick 10 of 20 gives 0.5.
				listener.onProgress(tickCount / 20.0F, speedBytes);
				// The final tick reports onSpeed and ends the round; at a 500 ms period this is
				// about 10 s of sampling.
				if (tickCount == 20) {
					float rate = StatsUtil.trimmedAverage(samples);
					listener.onSpeed(rate);
					finish(state.getBytesTransferred());
					SpeedTestBase.this.finish();
					return;
				}
				break;
			case Constant.NET_MOBILE:
				progress = state.getBytesTransferred();
				if (uploading)
					speedBytes = getUploadSpeed();
				else
					speedBytes = getDownloadSpeed();

				lastSampleTime = System.currentTimeMillis();
				samples.add(speedBytes);
				listener.onProgress(tickCount / 25.0F, speedBytes);
				lastProgress = progress;
				// At a 500 ms period, 25 ticks are about 12.5 s.
				if (tickCount == 25) {
					float rate = StatsUtil.trimmedAverage(samples);
					listener.onSpeed(rate);
					finish(state.getBytesTransferred());
					SpeedTestBase.this.finish();
					return;
				}
				break;
			}

		}

		private long getUploadSpeed() {
			long speedUpload;
			long txBytesNow = TrafficStats.getTotalTxBytes();
			long elapsedTime = (System.currentTimeMillis() - lastSampleTime);
			// A zero interval would divide by zero, so 500 ms is assumed instead.
			if (elapsedTime == 0)
				elapsedTime = 500;
			speedUpload = (txBytesNow - lastTxBytes) * 1000 / elapsedTime;// bytes/s
			lastTxBytes = txBytesNow;
			return speedUpload;
		}

		private long getDownloadSpeed() {
			long speedDownload;
			long rxBytesNow = TrafficStats.getTotalRxBytes();
			long elapsedTime = (System.currentTimeMillis() - lastSampleTime);
			if (elapsedTime == 0)
				elapsedTime = 500;
			// The counter covers all traffic on the device. For example, 2,500,000 bytes over 500
			// ms gives 2,500,000 * 1000 / 500 = 5,000,000 bytes/s.
			speedDownload = (rxBytesNow - lastRxBytes) * 1000 / elapsedTime;// bytes/s
			lastRxBytes = rxBytesNow;
			return speedDownload;
		}
	}
}
