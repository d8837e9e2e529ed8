/*
 * Listener whose every callback is empty, usable wherever a speed listener is required but no
 * reaction is wanted.
 */
package com.bravidor.speedtest.speedcore;

import com.bravidor.speedtest.exception.ServiceException;

public class DetectSpeedListener implements OnDetectSpeedListener {

    private static final String TAG = "DetectSpeedListener";
    @Override
    public void onStart() {

    }

    @Override
    public void onConnected() {

    }

    /**
     * The final average is discarded.
     */
    @Override
    public void onFinished(float speed) {

    }

    @Override
    public void onProgress(float percent, float speed) {


    }

    @Override
    public void onError(ServiceException exception) {
    }

    @Override
    public void onCancelled() {
    }

}
