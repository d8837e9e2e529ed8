/*
 * Worker for a download speed test. Each instance opens an HTTP connection to a fixed file,
 * retrying up to three times, then reads it in 1 KB chunks and adds each chunk's size to the
 * shared ResourceProduct counter that the service's timer samples. Every worker calls startTimer
 * after its connect attempts; in DownloadSpeedTestService a compare-and-set lets only the first
 * call schedule sampling. Reading stops at end of stream, when the result is marked finished, when
 * the service's interrupt flag is set, or on GPRS once the counter exceeds its threshold.
 */
package com.bravidor.speedtest.speedcore;

import android.util.Log;

import com.bravidor.speedtest.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {

    private static final String TAG = "DownloadTask";
    private OnDetectSpeedListener mListener;
    private int id;
    private ResourceProduct result;
    private BaseSpeedTestService mService;


    public DownloadTask(BaseSpeedTestService service, ResourceProduct result, OnDetectSpeedListener listener, int id) {
        this.result = result;
        this.mListener = listener;
        this.id = id;
        mService = service;
    }

    @Override
    public void run() {
        URL downloadUrl = null;
        InputStream is = null;
        try {
            downloadUrl = new URL("http://dl.download-host.example/speedtest20M.zip");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // onStart is sent here and again before reading, so a listener sees it twice per worker.
        mListener.onStart();
        HttpURLConnection connection;
        // i counts failed attempts; a successful connect sets it straight to 3, so one i >= 3 test
        // ends the loop either way.
        int i = 0;
        // 最多尝试连接3次
        while (true) {
            try {
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(false);
                // The 3-second limit covers establishing the connection.
                connection.setConnectTimeout(3000);
                is = connection.getInputStream();
                i = 3;
                mListener.onConnected();
            } catch (IOException e1) {
                i++;
                // Three IOExceptions raise i to 1, 2, 3; onError is sent only on the third, and is
                // stays null, so the read loops below are skipped.
                if (i == 3) {
                    System.out.println("connect timeout");
                    mListener.onError(new ServiceException());
                }
            }

            if (i >= 3) {
                break;
            }
        }
        int len = -1;
        byte[] buffer = new byte[1024];
        mListener.onStart();
        // Called even if connecting failed, so sampling can start with no bytes arriving.
        mService.startTimer();
        try {
            switch (result.getNetType()) {
                case 1: // GPRS
                    Log.e(TAG, "gprs");
                    // isFinish is tested before each blocking read so a finished run stops
                    // promptly; isOverFlow is tested after the read, so the chunk read when the
                    // counter has passed 500 KB is not added.
                    while (is != null && !result.isFinish()
                            && (len = is.read(buffer, 0, 1024)) != -1 && !result.isOverFlow()) {
                        if (mService.isInterrupt) {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        // addAndGet is atomic, so concurrent workers add to the same counter
                        // without losing counts.
                        result.write(len);
                    }
                    break;
                case 2: // WIFI
                    // The WIFI loop has no size cap and runs until finish, end of stream,
                    // interrupt or a read error.
                    while (is != null && !result.isFinish()
                            && (len = is.read(buffer, 0, 1024)) != -1) {
                        if (mService.isInterrupt) {
                            Log.e("downLoadTask", "收到停止测速指令！！！！");
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        result.write(len);
                    }
                    break;
            }
        } catch (IOException e) {
            // 读取失败时结束本任务
            mListener.onError(new ServiceException());
        } finally {
            // Runs on every path, including after a read error or an interrupt break.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
