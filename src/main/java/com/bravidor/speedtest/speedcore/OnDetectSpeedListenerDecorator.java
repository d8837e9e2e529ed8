/*
 * Wraps another speed listener so that callbacks made from worker and timer threads reach it on
 * the Handler's thread. Each method packs its arguments into a Message with its own what code.
 * UiHandler unpacks the message and calls the same method on the wrapped listener, so calls arrive
 * in the order they were posted.
 */
package com.bravidor.speedtest.speedcore;

import android.os.Handler;
import android.os.Message;

import com.bravidor.speedtest.exception.ServiceException;
import com.bravidor.utils.DebugHelper;

public class OnDetectSpeedListenerDecorator implements OnDetectSpeedListener {
    /**
     * Created in init from the constructor, so it binds to the Looper of the thread that builds
     * the decorator; that thread must have one.
     */
    private Handler mHandler;
    /**
     * Message what codes, one per callback, matched in UiHandler.handleMessage.
     */
    private final int START = 1;
    private final int CONNECTED = 2;
    private final int PROGRESS = 3;
    private final int FINISHED = 4;
    private final int ERRORED = 5;
    private final int CANCEL = 6;

    public OnDetectSpeedListenerDecorator(OnDetectSpeedListener l) {
        init();
        mOnDetectSpeedListener = l;
    }

    private void init() {
        mHandler = new UiHandler();
    }
    private OnDetectSpeedListener mOnDetectSpeedListener;

    class UiHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    mOnDetectSpeedListener.onStart();
                    break;
                case CONNECTED:
                    mOnDetectSpeedListener.onConnected();
                    break;
                case PROGRESS:
                    // The key "persent" must match the one written in onProgress exactly, or the
                    // value read is 0.
                    float percent = msg.getData().getFloat("persent");
                    float s = msg.getData().getFloat("speed");
                    DebugHelper.printInfo("persent:" + percent);
                    DebugHelper.printInfo("speed:" + s);
                    mOnDetectSpeedListener.onProgress(percent, s);
                    break;
                case FINISHED:
                    float speed = msg.getData().getFloat("speed");
                    mOnDetectSpeedListener.onFinished(speed);
                    break;
                case ERRORED:
                    // The exception travels in the Bundle as a Serializable and is cast back
                    // before delivery.
                    ServiceException exception = (ServiceException) msg.getData().getSerializable("exception");
                    mOnDetectSpeedListener.onError(exception);
                    break;
                case CANCEL:
                    mOnDetectSpeedListener.onCancelled();
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        mHandler.sendEmptyMessage(START);
    }

    @Override
    public void onConnected() {
        mHandler.sendEmptyMessage(CONNECTED);
    }

    @Override
    public void onFinished(float speed) {
        // obtainMessage reuses pooled messages; the float goes in the message's Bundle under
        // "speed".
        Message msg = mHandler.obtainMessage(FINISHED);
        msg.getData().putFloat("speed", speed);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onProgress(float percent, float speed) {
        DebugHelper.printInfo("onProgress");
        Message msg = mHandler.obtainMessage(PROGRESS);
        msg.getData().putFloat("persent", percent);
        msg.getData().putFloat("speed", speed);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onError(ServiceException exception) {
        Message msg = mHandler.obtainMessage(ERRORED);
        // putSerializable requires ServiceException to be Serializable.
        msg.getData().putSerializable("exception", exception);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onCancelled() {
        mHandler.sendEmptyMessage(CANCEL);
    }

}
