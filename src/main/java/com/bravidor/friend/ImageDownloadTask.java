/*
 * Measures download throughput from one server by fetching progressively larger JPEG files from
 * the directory of the server's URL. Each chunk length that is read is passed to a shared
 * `ResourceProduct`. The run ends after the largest image, when the result reports finished, or
 * when `disconnect` sets the done flag. Failures are passed to the listener as a
 * `ServiceException` unless `disconnect` has cleared it.
 */
package com.bravidor.friend;

import com.bravidor.speedtest.core.BaseSpeedTestService;
import com.bravidor.speedtest.core.OnDetectSpeedListener;
import com.bravidor.speedtest.core.ResourceProduct;
import com.bravidor.speedtest.core.ServiceException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ImageDownloadTask implements Runnable {
    private static final String TAG = "ImageDownloadTask";
    private final BaseSpeedTestService mService;

    private final Server server;

    private final ResourceProduct result;

    private final int id;

    private OnDetectSpeedListener mListener;

	private volatile boolean isDone = false;
	
	/**
	 * Fills in the base directory and then the size twice; for example, base "x/speedtest" and
	 * "500" give "x/speedtest/random500x500.jpg".
	 */
	private final String format = "%s/random%sx%s.jpg";
	
	/**
	 * Ten sizes in ascending order are tried in turn until the result is finished.
	 */
	private final String[] imageSizeList = {"350", "500", "750", "1000", "1500", "2000", "2500", "3000", "3500", "4000"};

	private HttpURLConnection httpConnection;
	private HttpsURLConnection httpsConnection;

    public ImageDownloadTask(BaseSpeedTestService service, ResourceProduct result,
	    OnDetectSpeedListener listener, int id, Server server) {
	this.result = result;
	this.mListener = listener;
	this.id = id;
	this.mService = service;
	this.server = server;
    }

	/**
	 * Drops the last path segment, so "x/speedtest/upload.php" becomes "x/speedtest". A URL with
	 * no slash gives index -1, so `substring` throws, which `run` reports as an error.
	 */
	private String getServerUrl() {
		String serverUrl = server.getUrl();
		int pos = serverUrl.lastIndexOf("/");
		return serverUrl.substring(0, pos);
	}

	public void run() {
		try {
			mListener.onStart();

			String serverUrl = getServerUrl();

			for (String size : imageSizeList) {
				
				URL url = new URL(String.format(format, serverUrl, size, size));

				InputStream instream;

				// An HTTPS connection is chosen whenever "https" appears anywhere in the base URL.
				if (serverUrl.contains("https")) {

					httpsConnection = (HttpsURLConnection) url.openConnection();
					instream = httpsConnection.getInputStream();

				} else {

					httpConnection = (HttpURLConnection) url.openConnection();
					instream = httpConnection.getInputStream();

				}

				// The timer is started for every image, after its connection has opened and before
				// its body is read.
				mService.startTimer();
				byte[] b = new byte[1024];
				while (instream != null) {

					// Reads up to 1024 bytes at a time. The finish and done checks come after each
					// read, so the chunk just read is not counted once either holds.
					int len = instream.read(b, 0, 1024);

					if (len == -1 || result.isFinish() || isDone) {
						break;
					}

					// Only the byte count is recorded; the image data itself is discarded.
					result.write(len);
				}

				if (instream != null) {

					instream.close();

				}

				// Leaves the size loop too, so no larger image is requested.
				if (result.isFinish() || isDone) {

					break;

				}
				
			}
		} catch (Exception ex) {
			// `disconnect` clears the listener, so errors after a disconnect are dropped silently.
			if (mListener != null) {
				mListener.onError(new ServiceException());
			}
		}
	}

    /**
     * The connection is not closed here; the read loop stops at its next check of the volatile
     * `isDone`.
     */
    public void disconnect() {
		try {
			mListener = null;
			isDone = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
