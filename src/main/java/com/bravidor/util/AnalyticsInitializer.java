/*
 * Starts an app update check with the library's automatic prompt turned off. The listener then
 * shows the update dialog itself only when the check reports status 0, and ignores every other
 * status.
 */
package com.bravidor.util;

import android.content.Context;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AnalyticsInitializer {

    public static void init(final Context context) {
        UmengUpdateAgent.update(context);
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                    UpdateResponse updateInfo) {
                switch (updateStatus) {
                case 0:
                    UmengUpdateAgent.showUpdateDialog(context, updateInfo);
                    break;
                default:
                    break;
                }
            }
        });
    }

}
