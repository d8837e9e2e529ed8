package com.bravidor.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random install id, made once and kept in SharedPreferences, so it stays the same on every
 * later launch. sync() is synchronous: the id is there when it returns.
 */
public class OpenUdidStore {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUdid;

    public static synchronized boolean isInitialized() {
        return openUdid != null;
    }

    public static synchronized void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(PREF_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(PREF_KEY, id).commit();
        }
        openUdid = id;
    }

    public static synchronized String getOpenUdid() {
        return openUdid;
    }
}
