/*
 * Catches uncaught exceptions process-wide: init() installs the singleton as the default handler
 * and keeps the previous one. For each crash it logs the thread and exception stacks, builds a
 * one-line summary from the top frame, and appends it with a timestamp to a file in the external
 * storage root, named by a preference that setFileName() sets. handleException() returns false on
 * every path, so the crash then goes to the previous handler when there is one; otherwise the
 * process is killed after a three-second pause.
 */
package com.bravidor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * 获取CrashHandler实例
	 */
	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	private CrashHandler() {
	}

	/**
	 * Must run before setFileName() or getFileName(), which read mContext.
	 */
	public void init(Context ctx) {
		mContext = ctx;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Stored with commit(), which writes synchronously, so a crash right after still finds the new
	 * name.
	 */
	public void setFileName(String fileName) {
		// This name must match getFileName(), or the chosen file name is
		// not found.
		String PREFS_NAME = mContext.getPackageName() + "sharedpreferences";
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fileName", fileName);
		// Commit the edits!
		editor.commit();
	}

	public String getFileName() {
		String PREFS_NAME = mContext.getPackageName() + "sharedpreferences";
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Falls back to qb-crash.log when no name was saved.
		return settings.getString("fileName", "qb-crash.log");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException() always returns false, so the else branch runs only when no earlier
		// default handler existed.
		if (!handleException(thread, ex) && mDefaultHandler != null) {
			// 错误没有被手动处理，由系统来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			// Exit code 10 is reached only if killProcess has not already ended the process.
			System.exit(10);
		}
	}

	private boolean handleException(Thread thread, Throwable ex) {
		// A null throwable is neither logged nor written.
		if (ex == null) {
			return false;
		} else {
			Log.i(TAG, "unCaughtException, thread:" + thread + "\tname:" + thread.getName() + "\tid:" + thread.getId()
					+ "\tex:" + ex + "\tthreadStackTrace:" + thread.getStackTrace() + "\texStackTrace:"
					+ ex.getStackTrace() + "\tCause:" + ex.getCause());
			// This handler runs on the crashing thread, so thread.getStackTrace() shows the
			// handler's own call chain.
			for (StackTraceElement stackTraceElement : thread.getStackTrace()) {
				Log.i(TAG, "ClassName:" + stackTraceElement.getClassName() + "\tFileName:"
						+ stackTraceElement.getFileName() + "\tLineNumber:" + stackTraceElement.getLineNumber()
						+ "\tMethodName:" + stackTraceElement.getMethodName());
			}
			Log.i(TAG, "========");
			for (StackTraceElement stackTraceElement : ex.getStackTrace()) {
				Log.i(TAG, "ClassName:" + stackTraceElement.getClassName() + "\tFileName:"
						+ stackTraceElement.getFileName() + "\tLineNumber:" + stackTraceElement.getLineNumber()
						+ "\tMethodName:" + stackTraceElement.getMethodName());
			}

			String fileName = "";
			int lineNumber = 0;
			String className = "";
			String methodName = "";
			StackTraceElement[] stack = ex.getStackTrace();
			if (stack != null && stack.length > 0) {
				fileName = stack[0].getFileName();
				className = stack[0].getClassName();
				lineNumber = stack[0].getLineNumber();
				methodName = stack[0].getMethodName();
			}
			String message = ex.getMessage();
			final String detailMessage = "FileName:" + fileName + "\tClassName:" + className + "\tMethodName:"
					+ methodName + "\tLineNumber:" + lineNumber + "\tMessage:" + message;
			Log.i(TAG, "detailMessage:" + detailMessage);

			// The file is written on a separate thread, and this one waits for the write before it
			// goes on to the handler, which may end the process.
			// Looper.prepare() gives that thread a looper, and loop() then keeps it running.
			final CountDownLatch written = new CountDownLatch(1);
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					try {
						String fileName = getFileName();
						String sdPath = getSDPath();
						// With no external storage mounted there is nowhere to write the line.
						if (sdPath != null) {
							appendToFile(detailMessage, sdPath + "/" + fileName);
						}
					} finally {
						written.countDown();
					}
					Looper.loop();
				}
			}.start();
			try {
				// An interrupt ends the wait early, and the crash goes on even if the write has
				// not finished.
				written.await();
			} catch (InterruptedException e) {
			}
			return false;
		}
	}

	/**
	 * Returns null when external storage is not mounted, which the writer thread checks.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir == null ? null : sdDir.toString();
	}

	/**
	 * Appends "yyyy-MM-dd HH:mm:ss : content" plus CRLF; failures are printed, never thrown, and
	 * the writer is closed in finally.
	 */
	public void appendToFile(String content, String filepath) {
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(filepath, true);// 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
			String dateStr = sdf.format(new Date());
			fileWriter.write(dateStr + " : " + content + "\r\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileWriter != null) {
					fileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
