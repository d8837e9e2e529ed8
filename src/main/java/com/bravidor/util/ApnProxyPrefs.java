/*
 * Static helpers that read and write single values in one private SharedPreferences file,
 * apnProxy_xml, fetched from the context on each call. TestCounter and UpgradeChecker keep their
 * persisted counter and timestamp here.
 */
package com.bravidor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ApnProxyPrefs {

    /**
     * Writes with commit, which saves to disk synchronously before returning, so the value is
     * persisted once the call ends; the other put methods work the same way.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        // Returns an empty string when the key has never been written.
        return preferences.getString(key, "");
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 for a missing key, which callers cannot tell apart from a stored 0;
     * getIntWithDefault lets them choose the fallback.
     */
    public static int getInt(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }

    public static int getIntWithDefault(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Reading a key stored with a different type makes SharedPreferences throw ClassCastException,
     * so each key must keep one type.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Returns 0 for a missing key; UpgradeChecker reads its last-shown time this way, so a time
     * that was never set counts as long ago.
     */
    public static long getLong(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "apnProxy_xml", Context.MODE_PRIVATE);
        return preferences.getLong(key, 0);
    }

}
