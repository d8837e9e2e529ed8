/*
 * Runs a download speed test by starting several parallel downloads whose byte counts feed the
 * shared result, which the inherited ObtainSpeedTask then samples. executeTask or
 * startDownloadImageTask creates the timer. The first task to reach its read loop calls
 * startTimer, and the compare-and-set lets only that call schedule sampling. shutDownTask stops
 * sampling and disconnects every task this instance started.
 */
package com.bravidor.speedtest.core;

import com.bravidor.friend.ImageDownloadTask;
import com.bravidor.friend.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadSpeedTestService extends BaseSpeedTestService{
	/**
	 * Set by the first startTimer call and never cleared here, so only one schedule is made per
	 * instance.
	 */
	public AtomicBoolean isTimerStart = new AtomicBoolean();
	private final List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
	private final List<ImageDownloadTask> imageDownloadTaskList = new ArrayList<ImageDownloadTask>();
	public DownloadSpeedTestService(int netType) {
		super(netType,false);
		 isTimerStart.set(false);
	}
	
	@Override
	public void executeTask() {
		left = 0;
		timer = new Timer();
		// Six concurrent connections to the same file, all writing into one result counter.
		for(int i = 0; i < 6; i++){
			DownloadTask downloadTask = new DownloadTask(this,result,mListener,i);
			downloadTaskList.add(downloadTask);
			manager.submit(downloadTask);
		}
	}
	
	public void startDownloadImageTask(List<Server> serverList) {
		left = 0;
		timer = new Timer();
		// A single server gets two connections; otherwise there is one task per server, and an
		// empty list starts none.
		if (serverList.size() == 1) {
			for (int i = 0; i < 2; i++) {
				ImageDownloadTask imageDownloadTask = new ImageDownloadTask(this,
						result, mListener, i, serverList.get(0));
				imageDownloadTaskList.add(imageDownloadTask);
				manager.submit(imageDownloadTask);
			}
		} else {
			for (int i = 0; i < serverList.size(); i++) {
				ImageDownloadTask imageDownloadTask = new ImageDownloadTask(this,
						result, mListener, i, serverList.get(i));
				imageDownloadTaskList.add(imageDownloadTask);
				manager.submit(imageDownloadTask);
			}
		}
	}

	@Override
	public void shutDownTask(){
		timer.cancel();
		timer.purge();
		// Disconnecting is handed to the task pool, off the caller's thread, which may be the
		// Timer thread running stateReset.
		manager.submit(new Runnable() {
			
			@Override
			public void run() {
				for(DownloadTask downloadTask : downloadTaskList){
					downloadTask.disconnect();
				}
				for (ImageDownloadTask imageDownloadTask : imageDownloadTaskList) {
					imageDownloadTask.disconnect();
				}
			}
		});
	}

	@Override
	public void startTimer(){
		if(isTimerStart.compareAndSet(false, true)){
			
			switch(result.getNetType()){
			case Constant.NET_MOBILE:
				// The first sample comes after one period, then one every 500 ms.
				timer.schedule(new ObtainSpeedTask(17), GPRSSAMPLE, GPRSSAMPLE);
				break;
			case Constant.NET_WIFI:
				timer.schedule(new ObtainSpeedTask(17), WIFISAMPLE, WIFISAMPLE);
				break;
			}
		}
	}
}
