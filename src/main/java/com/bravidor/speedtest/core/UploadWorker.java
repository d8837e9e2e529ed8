/*
 * Uploads the app's own installed APK repeatedly as a multipart form POST. After each completed
 * request it adds the file's length to the shared TransferCounter, and it keeps going until the
 * counter is marked finished or the worker is cancelled. run() tries the configured upload URLs
 * starting at this worker's index and, if none succeeds, a fixed default URL. cancel() drops the
 * listener and cancels the client's calls so that a blocked request ends.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.os.SystemClock;

import com.bravidor.speedtest.gui.activity.App;

import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UploadWorker extends CancellableTask{
	private TransferCounter state;
	private SpeedTestListener listener;
	/**
	 * Path of the APK the app was installed from, read once when the class is loaded.
	 */
	public static String apkPath = App.getApp().getApplicationInfo().publicSourceDir;
	private volatile boolean cancelled = false;
	private File apkFile;
	private int index;
	private SpeedTestBase test;
	private okhttp3.OkHttpClient client;
	private Context context;

	public UploadWorker(Context ctx, SpeedTestBase test, TransferCounter state,
			SpeedTestListener listener, int index) {
		super();
		this.state = state;
		this.listener = listener;
		this.index = index;
		this.test = test;
		this.context=ctx;
		client = new okhttp3.OkHttpClient();
	}

	private boolean uploadDefault() {
		String url = "http://upload.speedtest.example/speedtest/upload.php";
		// The timestamp query string makes each default request URL distinct.
		url += "?x=" + System.currentTimeMillis();
		return uploadWithRetries(url);
	}

	private boolean uploadWithRetries(String url) {
		boolean success = true;
		if (listener != null)
			listener.onStart();
		if (test != null)
			test.start();

		// Loops until the counter is marked finished or cancel() runs. The first exception ends
		// the loop and marks this URL as failed, so success stays true only when the loop ends
		// without an error.
		while (!state.isFinished() && !cancelled) {
			try {
				uploadFile(url);
			} catch (Exception e) {
				e.printStackTrace();
				SystemClock.sleep(100);
				success = false;
				break;
			}
		}

		return success;
	}

	private void prepareFile() {
		apkFile = new File(apkPath);
	}

	@Override
	public void cancel() {
		cancelled = true;
		try {
			// With the listener cleared, run() reports no failure for a cancelled worker.
			listener = null;
			if (client != null) {
				client.dispatcher().cancelAll();
				client.connectionPool().evictAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void uploadFile(String url) throws IOException {
		// 创建表单对象
		okhttp3.MultipartBody multipartBody = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
				.addFormDataPart("file", apkFile.getName(),
						RequestBody.create(okhttp3.MediaType.parse("application/vnd.android.package-archive"), apkFile))
				.build();
		Request request = new Request.Builder().url(url).post(multipartBody).build();
		client.newCall(request).execute().close();
		// Bytes are credited only after the whole request completes, all at once, as the file
		// length converted to int.
		state.addBytes(Long.valueOf(apkFile.length()).intValue());
	}

	@Override
	public void run() {
		boolean success = false;
		// Must precede any upload, because uploadFile() reads apkFile.
		prepareFile();
		try {
			ArrayList<String> uploadUrls=App.getApp().getTestConfig().getUploadUrls();
			if (uploadUrls != null && !uploadUrls.isEmpty()) {
				int count=uploadUrls.size();
				for (int i = 0; i < count && !cancelled; i++) {
					// Wraps over all URLs: index 1 with 3 URLs tries 1, 2, 0.
					int url_index = (index + i) % count;
					success = uploadWithRetries(uploadUrls
							.get(url_index));
					if (success)
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!success) {
			success = uploadDefault();
		}
		if (!success && listener != null) {
			listener.onException(new SpeedTestException(-1));
		}

	}
}
