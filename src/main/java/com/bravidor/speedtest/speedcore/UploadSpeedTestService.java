package com.bravidor.speedtest.speedcore;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadSpeedTestService extends BaseSpeedTestService {
	
	public AtomicBoolean isTimerStart;
	public UploadSpeedTestService(int state) {
		super(state);
		isTimerStart = new AtomicBoolean();
		isTimerStart.set(false);
	}

	// Constructs the Timer object and puts 4 Runnable
	// to the Executor to run the task.
	@Override
	public void executeTask() {
		left = 0;
		// A new run samples, writes and counts from the start.
		count = 0;
		speeds.clear();
		isFirst = true;
		result.setFinish(false);
		isTimerStart.set(false);
		// Needs a new Timer each run because stateReset cancels the old one.
		timer = new Timer();
		// The four upload tasks share result, so each sample is their combined rate.
		for (int i = 0; i < 4; i++) {
			manager.submit(new UploadTask(this, result, mListener, i));
		}
	}

	// Cancels the test, ends the upload loops and stops the timer.
	@Override
	public void shutDownTask() {
		mListener.onCancelled();
		result.setFinish(true);
		timer.cancel();
		timer.purge();
	}

	public void startTimer() {
		if(isTimerStart.compareAndSet(false, true))
		{	
			switch (result.getNetType()) {
			case 1: // GPRS
				// GPRS sampling first fires after 100 ms and WIFI at once. The period must match
				// the divisor in the speed formula.
				timer.schedule(new ObtainSpeedTask(), 100, GPRSSAMPLE);
				break;
			case 2: // WIFI
				timer.schedule(new ObtainSpeedTask(), 0, WIFISAMPLE);
				break;
			}
		}
		
	}
	
}
