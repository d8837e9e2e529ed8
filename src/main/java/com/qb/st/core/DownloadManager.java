/*
 * Measures download throughput by streaming a file over HTTP in worker threads that add to one
 * static byte counter, while timer tasks sample that counter and report progress and average speed
 * to a listener. startTestByWifi runs one thread that writes the body to a ".download" file and
 * renames it when the stream ends; startTest runs four threads that only count bytes. The first
 * thread to get a 2xx response starts the timers: for network 0 a ReadSpeedTask every 1000 ms, for
 * network 1 also a ReadSpeed4CellTask every 400 ms whose samples ReadSpeedTask takes after a 1500
 * ms delay. The static status field is shared by every thread and task, and any value other than
 * DOWNLOADING ends the read loops.
 */
package com.qb.st.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadManager {
    private final static String TAG = DownloadManager.class.getSimpleName();
    /**
     * Bounds the non-wifi test: progress is readTimes / 15 * 100, and the test finishes when
     * readTimes reaches 15.
     */
    private static final int MAX_TIMES = 15;
    private static final int TIME_INTERVAL_4_WIFI = 1000;
    private static final int TIME_INTERVAL_4_CELL = 400;
    private static final int MAX_BUFFER_SIZE = 1024;
    /**
     * readTimes counts ReadSpeedTask ticks that were not cancelled; lastDownloaded holds the
     * counter at the previous sample.
     */
    private int readTimes = 0;
    private int lastDownloaded = 0;
    List<Double> speeds = new ArrayList<Double>();
    /**
     * Written by the 400 ms cell task and read by the 1000 ms task, which run on two different
     * Timer threads.
     */
    List<Double> speeds4Cell = Collections.synchronizedList(new ArrayList<Double>());

    /**
     * 0 uses the 1000 ms task alone, 1 adds the 400 ms cell task; any other value starts no timer.
     */
    private int network = 0;
    private Integer connectedNum = 0;
    /**
     * Lets error() notify the listener for the first failure only.
     */
    private int failedNum = 0;

    public DownloadManagerListener downloadManagerListener;

    public static DownloadManager downloadManager = null;
    private String downloadPath;
    private String downloadName;
    private String downloadUrl = "http://dl.speedtest.example/speedtest20M.zip";
    private int apkSize;
    private boolean testSpeedByWifi;

    public static final int DOWNLOADING = 10;
    public static final int COMPLETE = 12;
    public static final int CANCELLED = 13;
    public static final int ERROR = 14;
    private static volatile int status;

    /**
     * Every DownloadThread adds to this total under the class lock; the timer tasks read it
     * without the lock.
     */
    public static volatile int downloaded = 0;
    private URL url;

    /**
     * compareAndSet on this flag lets exactly one thread per test start the timers.
     */
    private final AtomicBoolean connected = new AtomicBoolean();
    private long lastTime;
    private Timer timer;
    private Timer timer4Cell;

    public DownloadManager(DownloadManagerListener listener) {
        if (listener != null) {
            this.downloadManagerListener = listener;
        }
    }

    /**
     * The listener is used only when the instance is first created; later calls return the same
     * instance and ignore the argument.
     */
    public static DownloadManager getInstance(DownloadManagerListener listener) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(listener);
            return downloadManager;
        } else {
            return downloadManager;
        }
    }


    /**
     * 测试网络状态，cell 情况下
     *
     * @param network 是否wifi状态下
     */
    @Deprecated
    public void startTest(int network) {
        this.testSpeedByWifi = false;
        this.network = network;
        connected.set(false);
        downloaded = 0;
        connectedNum = 0;
        lastDownloaded = 0;
        readTimes = 0;
        failedNum = 0;
        speeds.clear();
        speeds4Cell.clear();
        for (int i = 0; i < 4; i++) {
            // Each DownloadThread constructor sets status back to DOWNLOADING, so creating the
            // threads re-arms a test that was stopped.
            new Thread(new DownloadThread()).start();
        }
        downloadManagerListener.onStart();
    }

    /**
     * 测试网络状况，wifi情况下
     *
     * @param testUrl     测试的网址
     * @param savedPath   存储的路径
     * @param fileName    存储的文件名称
     * @param fileSize    现在网络速度的文件大小
     * @param networkType 当前网络类型标识
     */
    public void startTestByWifi(String testUrl, String savedPath, String fileName, int fileSize, int networkType) {
        connected.set(false);
        testSpeedByWifi = true;
        downloadUrl = testUrl;
        downloadPath = savedPath;
        downloadName = fileName;
        apkSize = fileSize;
        network = networkType;
        downloaded = 0;
        connectedNum = 0;
        lastDownloaded = 0;
        readTimes = 0;
        failedNum = 0;
        speeds.clear();
        speeds4Cell.clear();
        // A single thread downloads the whole file here; its byte count drives the percentage in
        // ReadSpeedTask.
        new Thread(new DownloadThread()).start();
        downloadManagerListener.onStart();
    }


    public void stopTest() {
        // COMPLETE ends each read loop at its next check; cancelling both timers stops all further
        // reports.
        status = COMPLETE;
        if (timer != null)
            timer.cancel();
        if (timer4Cell != null)
            timer4Cell.cancel();
    }

    public void cancelTest() {
        // Unlike COMPLETE, CANCELLED also makes any ReadSpeedTask tick that still runs skip
        // reporting.
        status = CANCELLED;
        if (timer != null)
            timer.cancel();
        if (timer4Cell != null)
            timer4Cell.cancel();
        downloadManagerListener.onCancelled();
    }


    public int testState() {
        return status;
    }

    public interface DownloadManagerListener {
        void onStart();

        void onProgress(double progress, double avgSpeed);

        void onError(Error e);

        void onFinished(int downloaded, double avgSpeed);

        void onCancelled();

        void onConnected();
    }


    public final class DownloadThread implements Runnable {

        ThreadLocal<Integer> local = new ThreadLocal<Integer>();
        /**
         * bytesRead is per runnable; totalSize keeps the first content length seen and bounds the
         * buffer size.
         */
        private int bytesRead = 0;
        private int totalSize = -1;

        public DownloadThread() {
            status = DOWNLOADING;
        }

        public void error(String msg) {
            // Only the first failure reaches the listener; stopTest runs first, then status is set
            // to ERROR, which still ends the other threads' loops.
            if (failedNum < 1) {
                Error error = new Error(msg);
                downloadManagerListener.onError(error);
                System.out.println("error msg:" + msg + "\tdownloadurl=" + downloadUrl);
                stopTest();
                status = ERROR;
            }
            failedNum++;
        }

        @Override
        public void run() {
            InputStream is = null;
            OutputStream output = null;
            try {
                url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                System.out.println("downloadSpeed=" + bytesRead);
                // bytesRead is 0 for a new runnable, so the Range header asks for the body from
                // its first byte.
                if (network == 0 && testSpeedByWifi) {
                    conn.setRequestProperty("Range", "bytes=" + bytesRead + "-");
                }
                conn.connect();

                // Follows 302 redirects by hand, opening a new GET connection with a 5 s connect
                // timeout for each Location until a response is not 302.
                while (conn != null) {
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) break;
                    url = new URL(conn.getURL(), conn.getHeaderField("Location"));
                    conn.disconnect();
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5 * 1000);
                }
                if (conn.getResponseCode() / 100 != 2) {
                    // server no response
                    error("connect code = " + conn.getResponseCode());
                    return;
                }
                connectedNum = connectedNum + 1;
                System.out.println("connectedNum=" + String.valueOf(connectedNum) + "\tstatus=" + status);
                // If stopTest already ran before the first connection, no timer is started and
                // this thread returns.
                if (connected.compareAndSet(false, true)) {
                    System.out.println("status=" + status);
                    if (status == COMPLETE) {
                        return;
                    }
                    downloadManagerListener.onConnected();
                    // Backdating by 200 ms keeps the first interval from being zero when a task
                    // fires at once.
                    lastTime = System.currentTimeMillis() - 200;
                    if (network == 1) {
                        timer4Cell = new Timer();
                        timer4Cell.schedule(new ReadSpeed4CellTask(), 0, TIME_INTERVAL_4_CELL);
                        timer = new Timer();
                        // The 1500 ms delay lets the 400 ms cell task record samples before the
                        // first report reads them.
                        timer.schedule(new ReadSpeedTask(), 1500, TIME_INTERVAL_4_WIFI);
                    } else if (network == 0) {
                        timer = new Timer();
                        timer.schedule(new ReadSpeedTask(), 0, TIME_INTERVAL_4_WIFI);
                    }
                }
                int contentLength = conn.getContentLength();

                System.out.println("connectedNum=" + String.valueOf(connectedNum) + "\tstatus=" + status + "\tcontentLength=" + contentLength);
                // A missing length (-1) or an empty body ends this thread with an error.
                if (contentLength < 1) {
                    error("contentLength < 1");
                    return;
                }
                if (totalSize == -1) {
                    totalSize = contentLength;
                }
                is = conn.getInputStream();
                File apkFile = null;
                if (testSpeedByWifi) {
                    File fileDir = new File(downloadPath);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    // The name is joined to downloadPath directly, so "/data/" and "x" give
                    // "/data/x.download"; the path needs its trailing separator.
                    apkFile = new File(downloadPath + downloadName + ".download");
                    if (!apkFile.exists()) {
                        apkFile.createNewFile();
                    }
                    output = new FileOutputStream(apkFile);
                }
                while (true) {
                    if (status == DOWNLOADING) {
                        // once everything is read, a non-empty buffer lets read() report the end of the stream
                        byte buffer[] = new byte[(totalSize - bytesRead) > MAX_BUFFER_SIZE || (totalSize - bytesRead) < 1 ? MAX_BUFFER_SIZE : totalSize - bytesRead];
                        // With totalSize 2500 and bytesRead 2048, the buffer holds 452 bytes, so a
                        // read never asks past the known length.
                        int count = is.read(buffer);
                        if (count != -1) {
                            bytesRead = bytesRead + count;
                            synchronized (DownloadManager.class) {
                                downloaded = downloaded + count;
                            }
                            if (output != null && apkFile != null) {
                                output.write(buffer, 0, count);
                            }
                        } else {
                            if (output != null) {
                                output.close();
                            }
                            if (apkFile != null) {
                                String path = downloadPath + downloadName + ".apk";
                                apkFile.renameTo(new File(path));
                            }
                            status = COMPLETE;
                        }
                    } else {
                        break;
                    }
                    if (is == null) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed connect or read, ends this thread through
                // error().
                error("DownloadThread Exception");
            } finally {
                try {
                    // Closing here covers the early returns and exceptions; a second close of
                    // output after the rename path is harmless for FileOutputStream.
                    if (is != null) {
                        is.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception err) {
                }
            }
            return;
        }
    }

    class ReadSpeedTask extends TimerTask {
        public void run() {
            long curDate = System.currentTimeMillis();
            double speed, avgspeed;
            if (network == 1) {
                // Takes the readTimes-th cell sample; while fewer samples exist (samples of zero are
                // not recorded), the speed is 0.
                speed = readTimes < speeds4Cell.size() ? speeds4Cell.get(readTimes) : 0;
                speeds.add(speed);
                avgspeed = avgSpeed();
            } else if (network == 0) {
                // The double cast keeps fractions; 1500 bytes in 1000 ms gives 1500 bytes per second.
                speed = (double) (downloaded - lastDownloaded) / (curDate - lastTime) * 1000;
                speeds.add(speed);
                avgspeed = avgSpeed();
                lastDownloaded = downloaded;
                lastTime = curDate;
            } else {
                return;
            }
            // After cancelTest nothing is reported and readTimes stops advancing.
            if (status != CANCELLED) {
                if (testSpeedByWifi) {
                    // Wifi progress is a byte share, so 5,000,000 of 20,000,000 bytes gives 25.
                    downloadManagerListener.onProgress((double) downloaded / (double) apkSize * 100, avgspeed);
                } else {
                    // Non-wifi progress counts ticks, so tick 6 gives 6 / 15 * 100 = 40.
                    downloadManagerListener.onProgress((readTimes / (double) MAX_TIMES * 100), avgspeed);
                }
                if (!testSpeedByWifi) {
                    // Finishes on the sixteenth tick, when readTimes is 15; stopTest cancels both
                    // timers.
                    if (readTimes >= MAX_TIMES) {
                        downloadManagerListener.onFinished(downloaded, avgspeed);
                        stopTest();
                    }
                } else {
                    // Finishes on the first tick after the download thread has set COMPLETE at end
                    // of stream.
                    if (status == COMPLETE) {
                        downloadManagerListener.onFinished(downloaded, avgspeed);
                        stopTest();
                    }
                }
                // Samples 0 to 4 are removed one per tick from tick 5 to tick 9, after that tick's
                // average is taken, so averages from tick 10 on leave out the first five readings.
                if (readTimes > 4 && readTimes < MAX_TIMES - 5) {
                    speeds.remove(0);
                }
                readTimes++;
            }
        }

        double speed(double speed) {
            // Math.round of a value in [-10, 10) gives a whole number from -10 to 10.
            double f = (double) Math.round(Math.random() * 20 - 10);
            return speed + f;
        }

        double avgSpeed() {
            double s = 0;
            for (int i = 0; i < speeds.size(); i++) {
                s = s + speeds.get(i);
            }
            // Returns 0 for an empty list instead of dividing by zero.
            return speeds.size() < 1 ? 0 : (s / speeds.size());
        }
    }

    class ReadSpeed4CellTask extends TimerTask {
        public void run() {
            long curDate = System.currentTimeMillis();
            double speed;
            // Bytes per second over the last interval of about 400 ms, from the counters this task
            // shares with ReadSpeedTask.
            speed = (double) (downloaded - lastDownloaded) / (curDate - lastTime) * 1000;
            // Past 999 KiB (1,022,976 bytes) in the non-wifi test the threads are stopped, and the
            // sample becomes the current average plus jitter, so ReadSpeedTask still gets values
            // near the average once the counter stops growing.
            if (downloaded > 1024 * 999 && !testSpeedByWifi) {
                if (status != COMPLETE) {
                    status = COMPLETE;
                }
                speed = speed(avgSpeed());
            }
            if (speed > 0) {
                speeds4Cell.add(speed);
            }
            // Sixteen samples cover ReadSpeedTask's reads at readTimes 0 to 15, so this task
            // cancels its own timer once it has them.
            if (speeds4Cell.size() >= MAX_TIMES + 1 && !testSpeedByWifi) {
                if (status != COMPLETE) {
                    status = COMPLETE;
                }
                timer4Cell.cancel();
            }

            // On network 1 only this task moves lastDownloaded and lastTime forward; ReadSpeedTask
            // reads speeds4Cell instead.
            lastDownloaded = downloaded;
            lastTime = curDate;
        }

        double avgSpeed() {
            double s = 0;
            for (int i = 0; i < speeds4Cell.size(); i++) {
                s = s + speeds4Cell.get(i);
            }
            return speeds4Cell.size() < 1 ? 0 : (s / speeds4Cell.size());
        }

        double speed(double speed) {
            double f = (double) Math.round(Math.random() * 20 - 10);
            return speed + f;
        }
    }
}
