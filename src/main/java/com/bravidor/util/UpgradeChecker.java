/*
 * Runnable that decides, from remotely supplied JSON, whether to offer an upgrade through an
 * installed channel app. It exits early when AppInstallChecker reports
 * com.bravidor.speedtestmaster installed; otherwise it polls the upgrade_info online parameter. It
 * then checks the online_upgrade flag and the hours since the last stored tip time, and calls the
 * listener with the first installed package from upgrade_channel. Sleeping between attempts blocks
 * its thread for up to about three seconds.
 */
package com.bravidor.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.umeng.onlineconfig.OnlineConfigAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeChecker implements Runnable {

    public static interface UpgradeListener {

        /**
         * Receives the installed channel package name and the show_type value, which defaults to
         * post_test.
         */
        void onUpgradeAvailable(String channelId, String showType);

    }


    private final UpgradeListener listener;

    private final Context context;

    public UpgradeChecker(Context context, UpgradeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (AppInstallChecker.isInstalled(context, "com.bravidor.speedtestmaster")) {
            return;
        }
        String upgradeInfo = null;
        int retryCount = 0;
        // Makes up to three attempts, sleeping one second after each empty result; the first
        // non-empty result decides.
        while (retryCount < 3) {
            retryCount++;
            upgradeInfo = OnlineConfigAgent.getInstance().getConfigParams(context, "upgrade_info");
            if (TextUtils.isEmpty(upgradeInfo)) {
                SystemClock.sleep(1000);
            } else {
                break;
            }
        }
        if (TextUtils.isEmpty(upgradeInfo)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(upgradeInfo);
            boolean onlineUpgradeEnabled = json.optBoolean("online_upgrade", false);
            int showIntervalHours = json.getInt("show_interval");
            long lastShowTime = ApnProxyPrefs.getLong(context, "last_show_upgrade_tip_time");
            // Counts whole hours by integer division, and the test below is strict: with
            // show_interval 24, 24.9 elapsed hours give 24 and fail, while 25 pass. A missing
            // show_interval throws and ends the check silently.
            long intervalHours = (System.currentTimeMillis() - lastShowTime) / 1000 / 60 / 60;
            String showType = json.optString("show_type", "post_test");
            if (onlineUpgradeEnabled && (intervalHours > showIntervalHours)) {
                JSONArray arr = json.getJSONArray("upgrade_channel");
                for (int i = 0; i < arr.length(); i++) {
                    if (AppInstallChecker.isInstalled(context, arr.getString(i))) {
                        if (listener != null) {
                            listener.onUpgradeAvailable(arr.getString(i), showType);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
