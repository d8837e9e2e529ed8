/*
 * Opens a TCP connection to a fixed upload host, retrying up to three times, then streams a
 * 1024-byte buffer to it until the shared ResourceProduct reports the test finished. After
 * connecting it calls the listener's onStart, writes a verification string and starts the service
 * timer, so timing begins only after those bytes are sent. Each buffer written is recorded through
 * result.write. The service's isInterrupt flag is checked before every write to stop early, and
 * the socket is closed on every path after a successful connect.
 */
package com.bravidor.speedtest.speedcore;

import android.util.Log;

import com.bravidor.speedtest.exception.ErrorCode;
import com.bravidor.speedtest.exception.ServiceException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class UploadTask implements Runnable {
	private static final String TAG = "UploadTask";
	private static final String VERIFY_CODE = "bravidor_speedtest";
	/**
	 * Each write sends this whole buffer; len caches its length, so every loop pass writes exactly
	 * 1024 bytes.
	 */
	private byte[] uploadData = new byte[1024];
	private OnDetectSpeedListener mListener;
	private BaseSpeedTestService mService;
	private int id;
	private int len;
	private ResourceProduct result;

	public UploadTask(BaseSpeedTestService mService, ResourceProduct result,
			OnDetectSpeedListener mListener, int id) {
		this.result = result;
		this.mListener = mListener;
		this.id = id;
		len = uploadData.length;
		this.mService = mService;
	}

	@Override
	public void run() {
		final String ip = "uploadtest.speedservice.example";
		final int port = 60080;
		int counter = 0;
		Socket socket = null;
		// up to three connection attempts
		do {
			try {
				Log.e("socket", "run");
				socket = new Socket(ip, port);
				socket.setKeepAlive(true);
				// Setting the counter to 3 ends the retry loop on the first successful connect.
				counter = 3;
				mListener.onStart();
			} catch (UnknownHostException e) {
				Log.e("", "Upload Server Socket UnknownHostException");
				mListener.onError(new ServiceException(
						ErrorCode.UNKNOWNHOSTEXCEPTION,
						"Upload Server Socket UnknownHostException"));
				counter++;
				// Each failed attempt reports UNKNOWNHOSTEXCEPTION, and the third failure also reports
				// FAILCONNECTERROR.
				if (counter == 3) {
					mListener
							.onError(new ServiceException(
									ErrorCode.FAILCONNECTERROR,
									"try three times,but Socket UnknownHostException Happen "));
				}
				continue;
			} catch (IOException e) {
				// Any other connection failure waits 100 ms before the next attempt.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					mListener
							.onError(new ServiceException(
									ErrorCode.INTERRUPTEDEXCEPTION, "100 ms died"));
				}
				counter++;
				if (counter == 3) {
					mListener.onError(new ServiceException(
							ErrorCode.FAILCONNECTERROR,
							"IOException"));
				}
				continue;
			}
		} while (counter < 3);
		// socket is still null only when all three attempts failed, and then nothing is sent.
		if (socket != null) {
			OutputStream os = null;
			try {
				os = socket.getOutputStream();
				if (os != null) {
					os.write(VERIFY_CODE.getBytes());
				} else {
					return;
				}
				mService.startTimer();
				// Net type 1 also stops when result reports overflow; type 2 stops only on finish;
				// any other type sends no data.
				switch (result.getNetType()) {
				case 1:
					while (!result.isFinish()
							&& !result.isOverFlow()) {
						// On interrupt the stream and socket are closed and the loop is left
						// before another write.
						if (mService.isInterrupt) {
							try {
								if (os != null) {
									os.close();
								}
								if (socket != null) {
									socket.close();
								}
								break;
							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
						}
						os.write(uploadData, 0, len);
						os.flush();
						result.write(len);
					}
					break;
				case 2:
					while (!result.isFinish()) {
						if (mService.isInterrupt) {
							Log.e("downLoadTask", "收到停止测速指令！！！！");
							try {
								if (os != null) {
									os.close();
								}
								if (socket != null) {
									socket.close();
								}
								break;
							} catch (IOException e1) {
								e1.printStackTrace();
								break;
							}
						}
						os.write(uploadData, 0, len);
						os.flush();
						result.write(len);
					}
					break;

				default:
					break;
				}

			} catch (IOException e) {
				// A write failure during the transfer is reported as FAILCONNECTERROR.
				mListener.onError(new ServiceException(ErrorCode.FAILCONNECTERROR, "IOException"));
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
