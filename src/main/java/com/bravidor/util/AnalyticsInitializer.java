package com.bravidor.util;

import android.content.Context;

import com.umeng.a.b_2;
import com.umeng.a.c_2;
import com.umeng.a.d_2;

public class AnalyticsInitializer {

    public static void init(final Context context) {
        b_2.a(context);
        b_2.b(false);
        b_2.a(new c_2() {
            @Override
            public void a(int updateStatus,
                    d_2 updateInfo) {
                // Only status 0 passes the received info on, together with the captured context;
                // every other status is ignored.
                switch (updateStatus) {
                case 0:
                    b_2.a(context, updateInfo);
                    break;
                default:
                    break;
                }
            }
        });
    }

}
