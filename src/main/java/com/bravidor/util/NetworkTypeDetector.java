package com.bravidor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bravidor.speedtest.core.Constant;

/**
 * Network type codes: 0 none, 1 mobile, 2 Wi-Fi. The testers take the code as their network type,
 * so no other value is ever returned.
 */
public class NetworkTypeDetector {

    private final Context context;

    public NetworkTypeDetector(Context context) {
        this.context = context;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * A connection that is not mobile (Wi-Fi, also Ethernet) counts as 2.
     */
    public int getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return Constant.NO_NET;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? Constant.NET_MOBILE : Constant.NET_WIFI;
    }

    public int getState() {
        return getNetworkType();
    }

    /**
     * The class of the mobile connection: 1 for 2G, 2 for 3G, 3 for 4G and faster, 0 when unknown
     * or not on mobile.
     */
    public int getSignal() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return 1;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return 2;
        case TelephonyManager.NETWORK_TYPE_LTE:
        case TelephonyManager.NETWORK_TYPE_NR:
            return 3;
        default:
            return 0;
        }
    }

}
