/*
 * Reads device facts: the channel from the manifest meta-data, the telephony device id and
 * subscriber id, and the OS release string. Impl is the one implementation shown. Its channel,
 * device id and IMSI readers catch any exception and return null (channel) or an empty string
 * instead of throwing, so callers need no try block.
 */
package com.bravidor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bravidor.speedtest.gui.activity.App;

public interface DeviceInfo {

    String getChannel();

    String getDeviceId(Context context);

    String getOsversion();

    String getIMSI(Context context);

    public static class Impl implements DeviceInfo {

        /**
         * The UMENG_CHANNEL meta-data of the manifest; null when it cannot be read.
         */
        @Override
        public String getChannel() {
            // Takes the application context from App rather than from a caller, which is why this
            // method has no Context parameter.
            Context context = App.getApp();
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the manifest declares no meta-data at all; the
                // NullPointerException lands in the catch and also yields null.
                return appInfo.metaData.getString("UMENG_CHANNEL");
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * "" when the system does not give it (no permission, no telephony).
         */
        @Override
        public String getDeviceId(Context context) {
            try {
                // A null service or a SecurityException thrown without the phone-state permission
                // is caught below and gives "".
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = tm.getDeviceId();
                return deviceId == null ? "" : deviceId;
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public String getOsversion() {
            return Build.VERSION.RELEASE;
        }

        /**
         * "" when the system does not give it (no permission, no SIM).
         */
        @Override
        public String getIMSI(Context context) {
            try {
                // Same handling as getDeviceId: a null service or a refused permission ends in the
                // catch and gives "".
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                String imsi = tm.getSubscriberId();
                return imsi == null ? "" : imsi;
            } catch (Exception e) {
                return "";
            }
        }
    }

}
