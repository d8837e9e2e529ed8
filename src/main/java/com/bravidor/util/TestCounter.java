/*
 * Keeps a running total of tests in ApnProxyPrefs under totalTestCount; the first increment reads
 * the default 0 and stores 1.
 */
package com.bravidor.util;

import android.content.Context;

public class TestCounter {

    public static void incrementTestCount(Context context) {
        int count = ApnProxyPrefs.getIntWithDefault(context, "totalTestCount", 0);
        ApnProxyPrefs.putInt(context, "totalTestCount", count + 1);
    }

    public static int getTestCount(Context context) {
        return ApnProxyPrefs.getIntWithDefault(context, "totalTestCount", 0);
    }

}
