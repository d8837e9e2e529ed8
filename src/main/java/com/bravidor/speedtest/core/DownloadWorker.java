/*
 * Downloads from HTTP URLs in 1 KB reads and adds each chunk to the shared TransferCounter until
 * end of stream or until the counter is marked finished. run() walks the configured download URLs
 * starting at this worker's index and falls back to one fixed URL if none succeeds.
 * openConnection() reports onConnected, and readStream() calls the test's start() so sampling
 * begins once a stream is open. cancel() may come from another thread: it sets a volatile flag,
 * disconnects the connection and closes the stream to end a blocked read.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.os.SystemClock;

import com.bravidor.speedtest.gui.activity.App;
import com.bravidor.util.IoUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadWorker implements Runnable {

	private InputStream in;

	private int index;

	private TransferCounter state;

	private volatile boolean cancelled = false;

	private HttpURLConnection conn;

	private SpeedTestListener listener;

	private SpeedTestBase test;
	private Context context;

	public DownloadWorker(Context ctx, SpeedTestBase test, TransferCounter state,
			SpeedTestListener listener, int index) {
		super();
		this.state = state;
		this.listener = listener;
		this.index = index;
		this.test = test;
		this.context=ctx;
	}

	private boolean downloadDefault(int index) {
		URL defaultUrl = null;
		try {
			defaultUrl = new URL(
					"http://sw.bos.baidu.com/sw-search-sp/software/07f0413ab742d/WorldWideTelescope_5.5.03.msi");
		} catch (MalformedURLException e) {
			listener.onException(new SpeedTestException(index));
		}
		// False when the URL could not be built; that failure has already been reported to the
		// listener with the given index.
		return defaultUrl != null && downloadWithRetries(defaultUrl);
	}

	private boolean downloadWithRetries(URL url) {
		boolean success = false;

		// Up to three attempts per URL, each failure followed by a 100 ms pause; a cancel stops
		// further attempts.
		int retry = 3;
		while (retry > 0 && !cancelled) {
			try {
				openConnection(url);
				readStream();
				success = true;
				break;
			} catch (Exception e) {
				// retry
				SystemClock.sleep(100);
			} finally {
				// Runs after success and after every failed attempt, so each attempt's stream is
				// closed before the next one opens.
				IoUtil.close(in);
			}

			retry--;
		}
		return success;
	}

	private void readStream() throws IOException {
		byte buf[] = new byte[1024];
		test.start();
		int numread;
		switch (state.getNetType()) {
		case Constant.NET_MOBILE:

			// Ends at end of stream or once finish() sets the finished flag.
			while (in != null && !state.isFinished()) {
				numread = in.read(buf, 0, 1024);
				if (numread == -1)
					break;
				state.addBytes(numread);
			}
			break;
		case Constant.NET_WIFI:

			while (in != null && !state.isFinished()) {
				numread = in.read(buf, 0, 1024);

				if (numread == -1)
					break;
				state.addBytes(numread);
			}
			break;

		}

	}

	private void openConnection(URL url) throws IOException {
		conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setConnectTimeout(3000);
		in = new BufferedInputStream(conn.getInputStream());
		listener.onConnected();
	}

	public void cancel() {
		cancelled = true;
		try {
			if (conn != null) {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IoUtil.close(in);
		}

	}

	@Override
	public void run() {
		boolean success = false;
		listener.onStart();
		try {
			ArrayList<String> downloadUrls=App.getApp().getTestConfig().getDownloadUrls();
			if (downloadUrls != null && !downloadUrls.isEmpty()) {
				int count=downloadUrls.size();
				for (int i = 0; i < count && !cancelled; i++) {
					// The index wraps over at most the first six URLs. With index 2 and 8 URLs, i
					// = 0..7 gives 2, 3, 4, 5, 0, 1, 2, 3.
					int url_index = (index + i) % Math.min(6, count);
					URL url = new URL(downloadUrls.get(url_index));
					success = downloadWithRetries(url);
					if (success)
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!success) {
			success = downloadDefault(-1);
		}
		if (!success && !cancelled) {
			// Failure is reported only when the fallback also fails, and not after a cancel.
			listener.onException(new SpeedTestException(-1));
		}
	}
}
