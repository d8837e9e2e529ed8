/*
 * Checks that CrashHandler, after init, is the default uncaught exception handler. It must append
 * a timestamped line naming the throwing frame and the message to qb-st-crash.log on external
 * storage. It must call the handler it wrapped only once that line is on disk. A recording handler
 * is made the default before init so that it is what gets wrapped. The finally block puts back the
 * previous default handler and the shared singleton's mDefaultHandler.
 */
package com.bravidor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The handler App installs writes an uncaught exception's line to qb-st-crash.log on external
 * storage and passes the crash on to the handler it replaced (here one that records, never one that exits).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

	@Test
	public void anUncaughtExceptionIsWrittenToTheCrashLogAndPassedOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "qb-st-crash.log");
		// Deleted so the file can hold only this run's line.
		log.delete();
		CrashHandler handler = CrashHandler.getInstance();
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		// Saved so the finally block can restore what the singleton wrapped before this test.
		Object wrapped = ReflectionHelpers.getField(handler, "mDefaultHandler");
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		final List<Long> logSizeWhenPassedOn = new ArrayList<Long>();
		// Set before init so that init wraps this recorder and not the runtime's handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				passedOn.add(ex);
				// a device's handler ends the process here: the line must be in the file by now
				logSizeWhenPassedOn.add(log.length());
			}
		});
		try {
			handler.init(RuntimeEnvironment.getApplication());
			assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
			RuntimeException crash = new RuntimeException("disk full");
			handler.uncaughtException(Thread.currentThread(), crash);
			assertEquals(Collections.singletonList(crash), passedOn);

			String text = "";
			// Waits up to 50 × 100 ms for a complete line ending in CRLF.
			for (int i = 0; i < 50 && !text.endsWith("\r\n"); i++) {
				Thread.sleep(100);
				text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
			}
			// getStackTrace()[0] is the frame in this method where the exception was constructed,
			// so its line number is the one expected in the log.
			String line = "FileName:CrashLogTest.java\tClassName:" + getClass().getName()
					+ "\tMethodName:anUncaughtExceptionIsWrittenToTheCrashLogAndPassedOn\tLineNumber:"
					+ crash.getStackTrace()[0].getLineNumber() + "\tMessage:disk full\r\n";
			// Strips the leading "yyyy-MM-dd HH:mm:ss : " timestamp before comparing.
			assertEquals(line, text.replaceFirst("^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : ", ""));
			// The file size seen by the wrapped handler must equal the whole text, so the line was
			// written before the crash was passed on. For this ASCII text, chars and bytes match.
			assertEquals(Collections.singletonList((long) text.length()), logSizeWhenPassedOn);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(installed);
			ReflectionHelpers.setField(handler, "mDefaultHandler", wrapped);
		}
	}
}
