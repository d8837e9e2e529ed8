/*
 * Host part of a run under Robolectric (test sources): Robolectric uses this in place of App, by its
 * name. It makes an App for every test in one JVM, where a device makes one per process; the JVM's
 * uncaught-exception handler is put back first, so that App's CrashHandler wraps it and not itself.
 * Where the JVM has none, it is one that prints the crash, as a device's process always has one:
 * CrashHandler then passes a crash on, and never ends the JVM that runs the other tests. The
 * animations a test left running are dropped too: their frames went with that test's looper queue,
 * and while nineoldandroids still counts them it schedules no frames for new ones.
 */
package com.bravidor.speedtest.gui.activity;

import com.nineoldandroids.animation.ValueAnimator;

public class TestApp extends App {

	private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler() != null
			? Thread.getDefaultUncaughtExceptionHandler() : new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable ex) {
					System.err.print("Exception in thread \"" + thread.getName() + "\" ");
					ex.printStackTrace();
				}
			};

	@Override
	public void onCreate() {
		Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
		ValueAnimator.clearAllAnimations();
		super.onCreate();
	}
}
