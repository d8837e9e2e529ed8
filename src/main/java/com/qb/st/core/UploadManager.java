/*
 * Measures upload throughput: four threads open TCP sockets to a fixed host and port and write a
 * fixed block in a loop, adding each write to one static counter. The first thread to connect
 * starts a 1000 ms ReadSpeedTask that turns the counter into per-second samples and reports
 * progress and average speed to the listener. The volatile status field is shared: stopTest sets
 * it to COMPLETE, which ends every write loop, and cancels the timer. The test finishes on the
 * sixteenth tick, when readTimes reaches 15.
 */
package com.qb.st.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadManager {

    private final String HOST = "op.uploadtest.example";
    private final int PORT = 80;
    private static final int MAX_TIMES = 15;
    /**
     * readTimes counts ticks; lastUploaded holds the counter at the previous tick.
     */
    int readTimes = 0;
    int lastUploaded = 0;
    List<Double> speeds = new ArrayList<Double>();
    /**
     * incrementAndGet returning 1 picks exactly one thread per test to start the timer.
     */
    private final AtomicInteger connectedNum = new AtomicInteger();

    public UploadManagerListener uploadManagerListener;

    public static final int UPLOADING = 0;
    public static final int PAUSED = 1;
    public static final int COMPLETE = 2;
    public static final int CANCELLED = 3;
    public static final int ERROR = 4;
    private volatile int status;
    /**
     * Summed by every upload thread under the class lock and read by the timer task.
     */
    public static volatile int uploaded = 0;
    long lastTime;
    public Timer timer;

    public UploadManager(UploadManagerListener listener) {
        if (listener != null) {
            this.uploadManagerListener = listener;
        }
    }

    /**
     * Counters and status are reset before the threads start, so a later run starts its own timer
     * and counts only its own bytes.
     */
    public void startTest() {
        readTimes = 0;
        lastUploaded = 0;
        speeds.clear();
        connectedNum.set(0);
        uploaded = 0;
        status = UPLOADING;
        UploadThread uploadThread1 = new UploadThread();
        UploadThread uploadThread2 = new UploadThread();
        UploadThread uploadThread3 = new UploadThread();
        UploadThread uploadThread4 = new UploadThread();
        // Each thread opens its own socket, so up to four connections send at once.
        uploadThread1.start();
        uploadThread2.start();
        uploadThread3.start();
        uploadThread4.start();
        uploadManagerListener.onStart();
    }


    public void stopTest() {
        status = COMPLETE;
        // timer is set only once a thread has connected, so this is reached from ReadSpeedTask
        // after that point.
        timer.cancel();
    }

    class UploadThread extends Thread {
        public void run() {
            upload();
        }
    }

    public void upload() {
        Socket socket = null;
        try {
            //Socket connect
            socket = new Socket(HOST, PORT);
            OutputStream outStream = socket.getOutputStream();
            String head = "";
            outStream.write(head.getBytes());
            // Backdating lastTime and starting the timer happen once, for the first connection
            // only.
            if (connectedNum.incrementAndGet() == 1) {
                uploadManagerListener.onConnected();
                // Backdating by 200 ms keeps the first interval from being zero when the task fires
                // at once.
                lastTime = System.currentTimeMillis() - 200;
                timer = new Timer();
                timer.schedule(new ReadSpeedTask(), 0, 1000);
            }
            //write to server
            byte[] block = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
                    .getBytes();

            // status is checked only between writes, so a thread leaves the loop after its current
            // write returns.
            while (status == UPLOADING) {
                outStream.write(block, 0, block.length);
                synchronized (UploadManager.class) {
                    // Each pass adds the full block length, since write sends the whole block or
                    // throws.
                    uploaded += block.length;
                }
            }
            outStream.flush();
            outStream.close();
            socket.close();
        } catch (UnknownHostException e) {
            Error error = new Error("UnknownHostException \t" + e.getLocalizedMessage());
            // Each thread reports its own failure, so one test can produce up to four onError
            // calls.
            uploadManagerListener.onError(error);
        } catch (IOException e) {
            Error error = new Error("IOException \t" + e.getLocalizedMessage());
            uploadManagerListener.onError(error);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    class ReadSpeedTask extends TimerTask {
        public void run() {
            long thisDate = System.currentTimeMillis();
            double speed;
            // The double cast keeps fractions; 250500 bytes in 1000 ms gives 250500 bytes per second.
            speed = (double) (uploaded - lastUploaded) / (thisDate - lastTime) * 1000;
            speeds.add(speed);
            double avgspeed = avgSpeed();
            lastUploaded = uploaded;
            lastTime = thisDate;
            // Progress counts ticks, so tick 3 gives 3 / 15 * 100 = 20.
            uploadManagerListener.onProgress((readTimes / (double) MAX_TIMES * 100), avgspeed);
            if (readTimes >= MAX_TIMES) {
                uploadManagerListener.onFinished(uploaded, avgspeed);
                stopTest();
            }
            // Ticks 2 to 4 remove samples 0 to 2 after the average is taken, so averages from tick
            // 5 on leave out the first three readings.
            if (readTimes > 1 && readTimes < 5) {
                speeds.remove(0);
            }
            readTimes++;
        }

        double avgSpeed() {
            double s = 0;
            for (int i = 0; i < speeds.size(); i++) {
                s = s + speeds.get(i);
            }
            // speeds is never empty here because run adds a sample before calling this.
            return (s / speeds.size());
        }
    }

    public interface UploadManagerListener {
        void onStart();

        void onProgress(double progress, double avgSpeed);

        void onError(Error e);

        void onFinished(int uploaded, double avgSpeed);

        void onConnected();
    }
}
