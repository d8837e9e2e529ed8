package com.bravidor.speedtest.core;

import com.bravidor.speedtest.gui.activity.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpeedTestScheduler extends SpeedTestBase {

	public AtomicBoolean started = new AtomicBoolean();
	private final List<CancellableTask> tasks = new ArrayList<CancellableTask>();

	public SpeedTestScheduler(int netType) {
		super(netType, true);
		started.set(false);
	}

	@Override
	public synchronized void stop() {
		// A cancelled Timer cannot schedule again. initWorkers creates a fresh one.
		timer.cancel();
		timer.purge();
		for (CancellableTask task : tasks) {
			task.cancel();
		}
		tasks.clear();
	}

	@Override
	public void start() {
		try {
			if (started.compareAndSet(false, true)) {

				// Sampling runs every 500 ms only for network types 1 (after 100 ms) and 2
				// (immediately). Other types schedule nothing.
				switch (state.getNetType()) {
				case Constant.NET_MOBILE:
					timer.schedule(new SpeedSampler(18), 100,
							500);
					break;
				case Constant.NET_WIFI:
					timer.schedule(new SpeedSampler(18), 0, 500);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before start, because start uses the timer created here. It always submits two
	 * workers, whatever the network type.
	 */
	public void initWorkers() {
		lastProgress = 0;
		timer = new Timer();
		started.set(false);
		tickCount = 0;
		samples.clear();

		for (int i = 0; i < 2; i++) {
			UploadWorker speedWorker = new UploadWorker(App.getApp(),
					this, state, listener, i);
			tasks.add(speedWorker);
			executor.submit(speedWorker);
		}

	}

}
