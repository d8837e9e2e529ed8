/*
 * Drives the download half of a speed test. createWorkers() resets the per-round counters and
 * sample list and launches the workers on the shared executor. Each worker calls start() once its
 * stream opens, and start() schedules a SpeedSampler every 500 ms after a 500 ms delay. stop()
 * cancels the timer and every worker, then empties the list so a later round starts with new
 * workers.
 */
package com.bravidor.speedtest.core;

import com.bravidor.speedtest.gui.activity.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadSpeedTest extends SpeedTestBase {

	public DownloadSpeedTest(int netType) {
		super(netType, false);
		started.set(false);
	}

	public AtomicBoolean started = new AtomicBoolean();

	@Override
	public void stop() {
		try {
			this.timer.cancel();
			this.timer.purge();
			for (DownloadWorker worker : workers) {
				worker.cancel();
			}
			workers.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final List<DownloadWorker> workers = new ArrayList<DownloadWorker>();

	@Override
	public void start() {
		// Every worker calls start(), but compareAndSet lets only the first call schedule the
		// sampler. Later calls see true and return until createWorkers() resets the flag.
		if (started.compareAndSet(false, true)) {
			switch (state.getNetType()) {
			case Constant.NET_MOBILE:
				timer.schedule(new SpeedSampler(17), 500, 500);
				break;
			case Constant.NET_WIFI:
				timer.schedule(new SpeedSampler(17), 500, 500);
				break;
			}
		}
	}

	/**
	 * Must run before start(), which schedules on the timer created here. Four workers are started
	 * whatever the network type.
	 */
	public void createWorkers() {
		lastProgress = 0;
		timer = new Timer();
		started.set(false);
		tickCount = 0;
		samples.clear();
		for (int i = 0; i < 4; ++i) {
			DownloadWorker worker = new DownloadWorker(App.getApp(), this, state,
					super.listener, i);
			workers.add(worker);
			executor.submit(worker);
		}
	}

}
