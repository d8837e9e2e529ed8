/*
 * Streams the test file over HTTP and adds each chunk's length to the shared ResourceProduct that
 * the sampler reads. run connects and downloads with up to three attempts, reporting onError only
 * when all of them fail. Reaching the read loop also asks the owning service to start its sampling
 * timer. disconnect may be called from another thread to close the connection and stream.
 */
package com.bravidor.speedtest.core;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {
	private static final String TAG = "DownloadTask";

	private final ResourceProduct result;
	private final OnDetectSpeedListener mListener;
	private final BaseSpeedTestService mService;
	private HttpURLConnection connection;
	private InputStream is;
	private final int id;
	private URL downloadUrl;

	public DownloadTask(BaseSpeedTestService service,ResourceProduct product,
			OnDetectSpeedListener listener, int id) {
		this.result = product;
		this.mListener = listener;
		this.id = id;
		this.mService = service;
	}

	@Override
	public void run() {
		try {
			downloadUrl = new URL(Constant.DOWNLOAD_SERVER);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		mListener.onStart();
		// Any failure during connect or the download itself uses up an attempt, waits 100 ms and
		// reconnects from the start; a normal return skips onError.
		int retry = 3;
		while (retry > 0) {
			try {
				connect();
				down();
				return;
			} catch (Throwable e) {
				SystemClock.sleep(100);
				retry--;
			}
		}
		// 重试均失败时通知错误
		mListener.onError(new ServiceException());
	}

	public void disconnect() {
		try {
			if (connection != null)
				connection.disconnect();
			if (is != null)
				is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() throws IOException {
		connection = (HttpURLConnection) downloadUrl.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(false);
		// Only the connect timeout is set, to 5 s; getInputStream sends the request, and an
		// exception there counts as a failed attempt.
		connection.setConnectTimeout(5000);
		is = connection.getInputStream();
		mListener.onConnected();
	}

	/**
	 * method for download respond.
	 * @throws IOException
	 */
	private void down() throws IOException {
		byte[] buffer = new byte[1024];
		mListener.onStart();
		// Sampling starts only once a stream is open, so connection setup isn't counted; with
		// DownloadSpeedTestService, calls from the other tasks are ignored.
		mService.startTimer();
		try {
			switch (result.getNetType()) {
			case Constant.NET_MOBILE:
				// Reads 1 KiB at a time until end of file or until stateReset sets the finish
				// flag, adding only the bytes actually read. Network types other than mobile and
				// Wi-Fi read nothing.
				while (is != null && !result.isFinish()) {
					int len = is.read(buffer, 0, 1024);
					if (len == -1)
						break;
					result.write(len);
				}
				break;
			case Constant.NET_WIFI:
				while (is != null && !result.isFinish()) {
					int len = is.read(buffer, 0, 1024);
					if (len == -1)
						break;
					result.write(len);
				}
				break;
			}
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
