package com.bravidor.speedtest.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dispatcher between the testers' threads and the test screen: values arrive on the looper,
 * and a stage's failure is reported only once its threshold of worker exceptions is reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerDispatcherTest {

	/** Records what reaches the wrapped listener, in order. */
	static class Calls implements SpeedTestListener {
		final List<String> seen = new ArrayList<String>();

		public void onStart() {
			seen.add("start");
		}

		public void onSpeed(float aveSpeed) {
			seen.add("speed " + aveSpeed);
		}

		public void onProgress(float percent, float speed) {
			seen.add("progress " + percent + " " + speed);
		}

		public void onException(SpeedTestException e) {
			seen.add("exception " + e.errorCode);
		}

		public void onConnected() {
			seen.add("finish");
		}

		public void onCancel() {
			seen.add("cancel");
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void forwardsEveryValueOnTheLooper() {
		Calls calls = new Calls();
		ListenerDispatcher dispatcher = new ListenerDispatcher(calls);
		dispatcher.onStart();
		dispatcher.onProgress(0.45f, 1234.5f);
		dispatcher.onSpeed(987.25f);
		dispatcher.onConnected();
		dispatcher.onCancel();
		assertEquals(0, calls.seen.size());
		idle();
		assertEquals("[start, progress 0.45 1234.5, speed 987.25, finish, cancel]", calls.seen.toString());
	}

	@Test
	public void exceptionsAreReportedFromTheThresholdOn() {
		Calls calls = new Calls();
		ListenerDispatcher dispatcher = new ListenerDispatcher(calls);
		// threshold 0 (unset): every exception
		dispatcher.onException(new SpeedTestException(1));
		dispatcher.onException(new SpeedTestException(2));
		idle();
		assertEquals("[exception 1, exception 2]", calls.seen.toString());

		// the download stage's threshold (4 workers): the first three are dropped
		calls.seen.clear();
		dispatcher.setExceptionThreshold(4);
		for (int i = 1; i <= 5; i++) {
			dispatcher.onException(new SpeedTestException(i));
		}
		idle();
		assertEquals("[exception 4, exception 5]", calls.seen.toString());

		// setting the threshold again starts the count afresh (the upload stage's 2 workers)
		calls.seen.clear();
		dispatcher.setExceptionThreshold(2);
		dispatcher.onException(new SpeedTestException(6));
		idle();
		assertEquals(0, calls.seen.size());
		dispatcher.onException(new SpeedTestException(7));
		idle();
		assertEquals("[exception 7]", calls.seen.toString());
	}
}
