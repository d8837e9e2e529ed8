/*
 * Shared core of a timed throughput test. Worker tasks add received byte counts to a
 * ResourceProduct. A Timer-driven ObtainSpeedTask turns the counter's growth between ticks into
 * bytes-per-second samples, reports each sample to the listener, and reports their average after a
 * fixed number of ticks. Subclasses create the timer, start the workers and schedule sampling.
 * stateReset ends a run by marking the result finished, which also stops workers that poll
 * isFinish; an InterruptObserable can trigger the same reset through update.
 */
package com.bravidor.speedtest.speedcore;

import android.os.Handler;
import android.util.Log;

import com.bravidor.utils.SpeedUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseSpeedTestService implements Observer {

	public static final float ONE_SECOND = 1000;
	/**
	 * Periods in milliseconds; 10 ticks of 1000 ms and 20 ticks of 500 ms both give a 10-second
	 * run.
	 */
	public static final int WIFISAMPLE = 1000;
	public static final int GPRSSAMPLE = 500;
	public static final int wifiCount = 10;
	public static final int gprsCount = 20;
	/**
	 * Volatile because update sets it on one thread while download loops read it on worker
	 * threads.
	 */
	protected volatile boolean isInterrupt;
	public float lastAvg;
	/**
	 * right is the counter at this tick and left the counter at the previous tick; their
	 * difference is the bytes received in one period.
	 */
	public int right;
	// 指示时间计数器
	public int count = 0;
	public int left;
	public boolean isFirst = true;
	public OnDetectSpeedListener mListener;
	public TaskManager manager;
	public ResourceProduct result;
	public List<Float> speeds;

	public Timer timer;// 定时器
	public Handler mHandler;

	public BaseSpeedTestService(int state) {
		manager = TaskManager.getInstance();
		result = new ResourceProduct();
		result.setFinish(false);
		// 记录用户当前的网络状态
		result.setNetType(state);
		right = 0;
		left = right;
		speeds = new ArrayList<Float>();
	}

	public abstract void startTimer();

	public abstract void shutDownTask();

	public abstract void executeTask();

	/**
	 * 按采样周期计算速度（字节/秒），达到采样次数后回调结束
	 *
	 */
	class ObtainSpeedTask extends TimerTask {
		/**
		 * Each tick computes one sample. GPRS example: left 0, right 51200 gives 51200 * 1000 /
		 * 500 = 102400 bytes/s, and tick 10 reports progress 10 / 20 = 0.5.
		 */
		@Override
		public void run() {
			count = count + 1;
			switch (result.getNetType()) {
			case 1: // GPRS
				if (!result.isOverFlow()) {
					right = result.getLength();
					float gprsSpeed = (right - left) * ONE_SECOND / GPRSSAMPLE;
					speeds.add(gprsSpeed);
					mListener.onProgress(count / (float) gprsCount, gprsSpeed);
					left = right;
				} else {
					// Past the threshold, no bytes are counted any more; the first such tick only
					// stores the average so far, and later ticks report a value SpeedUtil.speed
					// derives from it.
					if (isFirst) {
						lastAvg = SpeedUtil.getAvg(speeds);
						isFirst = false;
					} else {
						float s = SpeedUtil.speed(lastAvg);
						speeds.add(s);
						mListener.onProgress(count / (float) gprsCount, s);
					}
				}
				// The run ends exactly on the last tick; count is cleared by the subclasses'
				// executeTask, not by stateReset.
				if (count == gprsCount) {
					mListener.onFinished(SpeedUtil.getAvg(speeds));
					stateReset();
				}
				break;
			case 2: // WIFI
				right = result.getLength();
				float wifiSpeed = (right - left) * ONE_SECOND / WIFISAMPLE;
				left = right;
				speeds.add(wifiSpeed);
				mListener.onProgress(count / (float) wifiCount, wifiSpeed);
				if (count == wifiCount) {
					mListener.onFinished(SpeedUtil.getAvg(speeds));
					stateReset();
				}
				break;
			}
		}

	}

	/**
	 * 设置回调监听器
	 *
	 * @param listener
	 */
	public void setOnDetectSpeedListener(final OnDetectSpeedListener listener) {
		mListener = listener;
	}

	/**
	 * 在测试速度结束时进行资源的回收和其他的初始化
	 */
	protected void stateReset() {
		// Marking finished first makes worker loops exit on their next isFinish check.
		result.setFinish(true);
		timer.cancel();
		timer.purge();
		result.setLength(new AtomicInteger(0));
		left = 0;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Reached via notifyObservers; the cast requires every observable this is registered with
		// to be an InterruptObserable.
		InterruptObserable obserable = (InterruptObserable) observable;
		isInterrupt = obserable.isInterrupt();
		if (isInterrupt) {
			Log.e("BaseTaskService", "+++++++++++++++++++++++++++++++");
			stateReset();
		}

	}
}
