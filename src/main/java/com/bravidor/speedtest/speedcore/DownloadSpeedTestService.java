package com.bravidor.speedtest.speedcore;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadSpeedTestService extends BaseSpeedTestService {
    public AtomicBoolean isTimerStart;

    public DownloadSpeedTestService(int state) {
        super(state);
        isTimerStart = new AtomicBoolean();
        isTimerStart.set(false);
    }

    // Constructs the Timer object and puts 6 Runnable
    // to the Executor to run the task.
    @Override
    public void executeTask() {
        left = 0;
        // A new run samples, reads and counts from the start.
        count = 0;
        speeds.clear();
        isFirst = true;
        result.setFinish(false);
        isTimerStart.set(false);
        // Each run needs a new Timer because stateReset cancels the previous one, and a cancelled
        // Timer cannot schedule again.
        timer = new Timer();
        // The six download tasks share result, so the sampled speed is their combined throughput.
        for (int i = 0; i < 6; i++) {
            manager.submit(new DownloadTask(this, result, mListener, i));
        }
    }

    // Cancels the test, ends the download loops and stops the timer.
    @Override
    public void shutDownTask() {
        mListener.onCancelled();
        result.setFinish(true);
        timer.cancel();
        timer.purge();

    }

    public void startTimer() {
        // Every task calls this once it is connected. The flag makes only the first call schedule
        // sampling.
        if (isTimerStart.compareAndSet(false, true)) {
            switch (result.getNetType()) {
                case 1: // GPRS
                    timer.schedule(new ObtainSpeedTask(), 10, GPRSSAMPLE);
                    break;
                case 2: // WIFI
                    timer.schedule(new ObtainSpeedTask(), 10, WIFISAMPLE);
                    break;
            }

        }
    }

}
