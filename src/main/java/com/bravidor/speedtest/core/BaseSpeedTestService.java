/*
 * Samples the throughput of a running upload or download test on a timer and reports it to an
 * OnDetectSpeedListener. Subclasses start the transfer in executeTask, which must create timer
 * before startTimer schedules an ObtainSpeedTask. On each tick, the task turns the change in the
 * device-wide TrafficStats byte counter since the last tick into bytes per second, appends it to
 * speeds and reports progress. After a fixed number of ticks, or earlier on a mobile link past the
 * data cap, the listener gets SpeedUtil's processed average and stateReset stops both the timer
 * and the transfer. result is the ResourceProduct shared with the transfer tasks, which add their
 * byte counts to it and stop reading once its finish flag is set.
 */
package com.bravidor.speedtest.core;

import android.content.Context;
import android.net.TrafficStats;

import com.bravidor.utils.NetworkOperate;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseSpeedTestService {
	/**
	 * Sampling period in milliseconds for both network types; it also replaces a zero elapsed time
	 * in the speed division.
	 */
	public static final int GPRSSAMPLE = 500;
	public static final int WIFISAMPLE = 500;
	/**
	 * Ticks before a test ends: 25 × 500 ms ≈ 12.5 s on mobile, and 20 ticks ≈ 10 s on Wi-Fi.
	 */
	public static final int gprsCount=  25;
	public static final int wifiCount = 20;
	/**
	 * Snapshots of result's byte length at the current and previous tick.
	 */
	public int right;
	public int left;
	public Context context;
	public List<Float> speeds;
	public Timer timer;
	public int count = 0;
	private boolean isUploadTest = false;
	private long startUploadBytes;
	private long startDownloadBytes;
	private long startTestTime;
	public TaskManager manager = TaskManager.getInstance();
	public ResourceProduct result = new ResourceProduct();
	public OnDetectSpeedListener mListener;
	private NetworkOperate networkOperate;
	
	/**
	 * netType is the network type: 1 or 2, the values of Constant.NET_MOBILE and NET_WIFI. upload
	 * picks upload or download. Only the matching TrafficStats counter is baselined, so the first
	 * sample measures from construction.
	 */
	public BaseSpeedTestService(int netType,boolean upload){
		result.setFinish(false);
		result.setNetType(netType);
		right = 0;
		left = right;
		speeds = new ArrayList<Float>();
		isUploadTest = upload;
		if(isUploadTest)
			startUploadBytes = TrafficStats.getTotalTxBytes();//获取当前的上传流量
		else
			startDownloadBytes = TrafficStats.getTotalRxBytes();//获取当前下载流量
		startTestTime = System.currentTimeMillis();//开始开始时间
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	public void setOnDetectSpeedListener(OnDetectSpeedListener listener){
		mListener = listener;
	}
	
	/**
	 * Sets the finish flag first so transfer loops polling result.isFinish() stop reading. It then
	 * stops sampling, swaps in a fresh zero byte counter and lets the subclass close its
	 * connections.
	 */
	protected void stateReset(){
		result.setFinish(true);
		timer.cancel();
		timer.purge();
		result.setLength(new AtomicInteger(0));
		left = 0;
		shutDownTask();
	}
	
	public abstract void startTimer();
	public abstract void executeTask();
	public abstract void shutDownTask();

	class ObtainSpeedTask extends TimerTask{
		private final int tag;
		public ObtainSpeedTask(int testTag){
			this.tag = testTag;
		}
		@Override
		public void run() {
			
			// Counts ticks across the whole test; progress and the end condition both compare
			// against it.
			count++;
			// 网络类型为1且流量超出上限时提前结束测试
			if (networkOperate == null) {
				// The NetworkOperate is built lazily on the first tick that has a context; without
				// a context, the early-end check is skipped on every tick.
				if (context != null)
					networkOperate = new NetworkOperate(context);
			}
			if (networkOperate != null) {
				int telephonyType = networkOperate.getTelPhoneNetWorkType();
				if (networkOperate.getNetworkType() == Constant.NET_MOBILE) {
					// Ends early only once more than MOBILE_MAX_FLOW bytes were counted and either
					// telephonyType is 3 or at least 10 ticks have passed.
					if (result.isOver()
							&& (telephonyType == 3 || count >= 10)) {
						mListener.onFinished(SpeedUtil
								.getProcessedAvg(speeds));
						saveTraffic(result.getLength());
						stateReset();
						return;
					}
				}
			}
			
			switch(result.getNetType()){
			case Constant.NET_MOBILE:
				right= result.getLength();
				float gprsSpeed ;
				if (isUploadTest) {
					long nowMobileUploadBytes = TrafficStats.getTotalTxBytes();
					long uploadInterval = System.currentTimeMillis()
							- startTestTime;
					// A zero elapsed time is replaced by the sample period so the division can't
					// fail. Worked case: 250,000 new bytes over 500 ms gives 250000 × 1000 / 500 =
					// 500,000 bytes per second; the division is on longs, so fractions are dropped
					// before the float assignment.
					uploadInterval = (uploadInterval == 0 ? GPRSSAMPLE : uploadInterval); 
					gprsSpeed = (nowMobileUploadBytes-startUploadBytes) * 1000 / uploadInterval;//每秒字节
					startUploadBytes = nowMobileUploadBytes;
				} else {
					long nowMobileDownloadBytes = TrafficStats.getTotalRxBytes();
					long downloadInterval = System.currentTimeMillis()
							- startTestTime;
					downloadInterval = (downloadInterval == 0 ? GPRSSAMPLE : downloadInterval);
					gprsSpeed = (nowMobileDownloadBytes-startDownloadBytes) * 1000 / downloadInterval;
					startDownloadBytes = nowMobileDownloadBytes;
				}
				// Resetting the start time here, together with the byte baseline moved just above,
				// makes each sample cover only the interval since the previous tick.
				startTestTime = System.currentTimeMillis();
			
				speeds.add(gprsSpeed);	
				// Progress is count over the tick limit, e.g. tick 5 reports 5 / 25 = 0.2.
				mListener.onProgress((float)count/(float)gprsCount,gprsSpeed);
				left = right;
				// Exact equality: the test ends on the 25th tick, when stateReset cancels the
				// timer.
				if(count==gprsCount){
					mListener.onFinished(SpeedUtil.getProcessedAvg(speeds));
					saveTraffic(result.getLength());
					stateReset();
				}
				break;
			case Constant.NET_WIFI:
				right = result.getLength();
				float speed = right-left;
				left = right;
				if(isUploadTest){
					long nowWifiUploadBytes = TrafficStats.getTotalTxBytes();
					long uploadInterval = System.currentTimeMillis()
							- startTestTime;
					uploadInterval = (uploadInterval == 0 ? WIFISAMPLE : uploadInterval);
					speed = (nowWifiUploadBytes-startUploadBytes) * 1000 / uploadInterval;
					startUploadBytes = nowWifiUploadBytes;
				}else{
					long nowWifiDownloadBytes = TrafficStats.getTotalRxBytes();
					long downloadInterval = System.currentTimeMillis()
							- startTestTime;
					downloadInterval = (downloadInterval == 0 ? WIFISAMPLE : downloadInterval);
					speed = (nowWifiDownloadBytes-startDownloadBytes) * 1000 / downloadInterval;
					startDownloadBytes = nowWifiDownloadBytes;					
				}
				startTestTime = System.currentTimeMillis();
				
				speeds.add(speed);
				// Wi-Fi progress uses the 20-tick limit, so tick 5 reports 0.25.
				mListener.onProgress((float)count/(float)wifiCount, speed);
				if (count == wifiCount){
					mListener.onFinished(SpeedUtil.getProcessedAvg(speeds));
					saveTraffic(result.getLength());
					stateReset();
				}
				break;
			}		
		}
		private void saveTraffic(int size){
			switch (tag) {

			}
		}

	}
	
	
}
