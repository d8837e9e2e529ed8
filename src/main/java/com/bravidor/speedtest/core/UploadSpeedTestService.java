/*
 * Runs the upload phase of a speed test by submitting UploadTask runnables to the inherited
 * manager and sampling progress with a Timer. All tasks share the service's result and listener.
 * Each task calls startTimer just before its write loop, so sampling begins with the first task to
 * get there. shutDownTask cancels the timer and asks every created task to stop.
 */
package com.bravidor.speedtest.core;

import com.bravidor.friend.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadSpeedTestService extends BaseSpeedTestService {

    /**
     * flag to record whether timer has been started
     */
    public AtomicBoolean isTimerStart = new AtomicBoolean();
    /**
     * list to save upload task
     */
    private final List<UploadTask> uploadTaskList = new ArrayList<UploadTask>();


    public UploadSpeedTestService(int netType) {
        super(netType,true);
        isTimerStart.set(false);
    }

    @Override
    public void executeTask() {
    	left = 0;// clear left time.
        timer = new Timer();
        // Four tasks with ids 0 to 3 and no server, so each one connects to the default upload
        // endpoint.
        for (int i = 0; i < 4; i++) {
            UploadTask uploadTask = new UploadTask(this,result, mListener, i,null);
            uploadTaskList.add(uploadTask);
            manager.submit(uploadTask);
        }
    }

    public void startUploadTask(List<Server> servers) {
    	left = 0;// clear left time.
        timer = new Timer();
        if (servers.size() == 1) {
            Server server = servers.get(0);
            String host = server.getHost();
            // A host containing "8080" gets two tasks aimed at it; any other single host falls
            // back to the four default tasks.
            if (!host.contains("8080")) {
                // executeTask makes its own timer, so the one made above is cancelled.
                timer.cancel();
                executeTask();
            } else {
                for (int i = 0; i < 2; i++) {
                    UploadTask uploadTask = new UploadTask(this,result, mListener, i,server);
                    uploadTaskList.add(uploadTask);
                    manager.submit(uploadTask);
                }

            }
        } else {
            for (Server server : servers) {
                String host = server.getHost();

                // Several servers get one task each, all with id 0; only a host containing "8080"
                // is handed to its task, and the rest use the default endpoint.
                if (!host.contains("8080")) {
                    UploadTask uploadTask = new UploadTask(this,result, mListener, 0,null);
                    uploadTaskList.add(uploadTask);
                    manager.submit(uploadTask);
                } else {
                    UploadTask uploadTask = new UploadTask(this,result, mListener, 0,server);
                    uploadTaskList.add(uploadTask);
                    manager.submit(uploadTask);
                }
            }
        }
    }

    @Override
    public void shutDownTask() {
        timer.cancel();
        timer.purge();
        // Disconnect only sets each task's stop flag and clears its listener, so a running task
        // ends after its current write.
        manager.submit(new Runnable() {
            @Override
            public void run() {
                for (UploadTask uploadTask : uploadTaskList) {
                    uploadTask.disconnect();
                }
            }
        });
    }


    @Override
    public void startTimer() {
        // compareAndSet lets only the first of the concurrently starting tasks schedule sampling,
        // every 500 ms. Mobile delays the first run by 100 ms and Wi-Fi starts at once. Any other
        // net type schedules nothing.
        if (isTimerStart.compareAndSet(false, true)) {
            switch (result.getNetType()) {
                case Constant.NET_MOBILE:
                    timer.schedule(new ObtainSpeedTask(18), 100, 500);
                    break;
                case Constant.NET_WIFI:
                    timer.schedule(new ObtainSpeedTask(18), 0, 500);
                    break;
            }
        }
    }

  
}
