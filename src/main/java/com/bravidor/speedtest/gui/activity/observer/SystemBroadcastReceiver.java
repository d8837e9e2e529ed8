package com.bravidor.speedtest.gui.activity.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravidor.util.NetworkTypeDetector;

import java.util.Observable;

/**
 * Registered by App for CONNECTIVITY_CHANGE. Each broadcast hands the network type (0 none,
 * 1 mobile, 2 Wi-Fi) to the observers of the one shared Observable.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {

    private static final NetworkObservable observable = new NetworkObservable();

    public static Observable getObservable() {
        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int networkType = new NetworkTypeDetector(context).getNetworkType();
        observable.setChanged();
        observable.notifyObservers(networkType);
    }

    /**
     * Observable keeps setChanged protected; this opens it to the receiver.
     */
    private static class NetworkObservable extends Observable {
        @Override
        protected synchronized void setChanged() {
            super.setChanged();
        }
    }
}
