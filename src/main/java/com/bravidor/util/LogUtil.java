package com.bravidor.util;

import android.util.Log;

import com.bravidor.speedtest.BuildConfig;

public class LogUtil {

    private static final String TAG = "SpeedTest";

    /**
     * Debug builds only; release builds log nothing.
     */
    public static void log(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }

}
