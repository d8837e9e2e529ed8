/*
 * Decides whether to ask the user to upgrade, based on a JSON value read from the Umeng online
 * config. run returns early when the package "com.bravidor.speedtestmaster" is installed.
 * Otherwise it reads "upgrade_info", checks the upgrade flag and how many hours have passed since
 * "last_show_upgrade_tip_time", and walks the "upgrade_channel" list in order. The first installed
 * package found there is passed to the listener with the show type. It can sleep for seconds, so
 * it is meant to run off the main thread.
 */
package com.bravidor.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.umeng.onlineconfig.OnlineConfigAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeTask implements Runnable {

    private final UpgradeListener upgradeListener;
    private final Context context;

    /**
     * The listener may be null; run then does the whole check but notifies no one.
     */
    public UpgradeTask(Context context, UpgradeListener listener) {
        super();
        this.context = context;
        this.upgradeListener = listener;
    }

    @Override
    public void run() {

        // 如果已经安装 com.bravidor.speedtestmaster，不再提示
        if (WifiAnalyzConst.existPackage(context, "com.bravidor.speedtestmaster")) {
            return;
        }
        String upgradeInfo = null;
        /*
         * 判断是否要提示升级
         */
        int count_loading = 0;
        // All three reads run, and the value kept is from the last one. Each empty read is
        // followed by a one-second pause, so the loop can block for about three seconds.
        while (count_loading++ < 3) {
            upgradeInfo = OnlineConfigAgent.getInstance().getConfigParams(context, "upgrade_info");
            if (TextUtils.isEmpty(upgradeInfo)) {
                // 读取在线配置信息失败,等待后再读
                SystemClock.sleep(1000);
            }
        }
        if (TextUtils.isEmpty(upgradeInfo)) {
            //如果多次没有读到配置信息，就返回
            return;
        }
        try {
            JSONObject json = new JSONObject(upgradeInfo);
            boolean isUpgrade = json.optBoolean("online_upgrade", false);
            // getInt throws when "show_interval" is missing or not a number, and the catch below
            // then suppresses the prompt. "online_upgrade" and "show_type" have defaults instead.
            int intervalOnline = json.getInt("show_interval");
            long lastShowTipTime = SharedPreferenceUtil.getLongParam(context, "last_show_upgrade_tip_time");
            // Elapsed time in whole hours, truncated: 24 hours 59 minutes gives 24, which does not
            // pass a show_interval of 24. Nothing in this task writes the stored time.
            long interval = (System.currentTimeMillis() - lastShowTipTime) / 1000 / 60 / 60;
            String showType = json.optString("show_type", "post_test");
            if (isUpgrade && interval > intervalOnline) {
                //在线配置中可能有多个升级渠道，按配置的优先级寻找客户端当前是否安装了
                JSONArray jsonArray = json.getJSONArray("upgrade_channel");
                // The array order is the priority order, and the loop returns at the first
                // installed package, so later channels are never reported.
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (WifiAnalyzConst.existPackage(context, jsonArray.getString(i))) {
                        //找到优先级最高的渠道之后，就给出提示
                        if (upgradeListener != null) {
                            upgradeListener.upgradeNow(jsonArray.getString(i), showType);
                        }
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // 在线配置格式异常时不提示升级
        }
    }

    /**
     * Callback that receives the chosen channel package name and the "show_type" value, which
     * defaults to "post_test".
     */
    public interface UpgradeListener {

        /**
         * @param channelName
         * @param showType
         */
        public void upgradeNow(String channelName, String showType);
    }
}
