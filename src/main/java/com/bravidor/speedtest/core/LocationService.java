/*
 * Background service that follows the device's network-based location and keeps the latest
 * coordinates and a reverse-geocoded address in a LocationStore. onCreate subscribes to location
 * updates if the network provider is enabled and a location permission is granted. onStartCommand
 * fetches the last known fix on a TaskExecutor thread. Both paths post a message to handler, which
 * saves latitude and longitude and then geocodes on a worker thread, posting the address back to
 * be stored. Changed locations are also broadcast, and onDestroy unsubscribes.
 */
package com.bravidor.speedtest.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bravidor.util.LogUtil;

public class LocationService extends Service {


    private TaskExecutor taskRunner;
    private LocationUpdateListener locationListener;
    private LocationStore locationStore;

    /**
     * Only the network provider is used, so fixes come from cell and Wi-Fi data rather than GPS.
     */
    private final String provider = LocationManager.NETWORK_PROVIDER;
    private LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        taskRunner = TaskExecutor.getInstance();
        locationListener = new LocationUpdateListener();
        locationStore = new LocationStore(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates are requested only here, once per service instance. If the provider is off or
        // neither permission is held at creation, this instance never subscribes, even if
        // permission is granted later.
        if (locationManager.isProviderEnabled(provider) && (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
            LogUtil.log("LocationManager provider:" + provider);
            // The minimum interval is 2 * 60 * 60 * 1000 = 7,200,000 ms (two hours) and the
            // minimum distance is 100 * 60 = 6,000 m, so onLocationChanged fires rarely.
            locationManager.requestLocationUpdates(provider, 2 * 60 * 60 * 1000, 100 * 60f, locationListener);
        }
    }

    private boolean hasPermission(String permission) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onCreate();
        // getLastKnownLocation runs off the main thread. The result is handed to handler so the
        // store is written only from the handler's thread.
        taskRunner.submit(new Runnable() {
            @Override
            public void run() {
                if (locationManager.isProviderEnabled(provider) && (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
                    // This is null when the provider has no cached fix; that case is only logged
                    // and nothing is stored.
                    lastLocation = locationManager.getLastKnownLocation(provider);
                    if (lastLocation != null) {
                        Message msg = handler.obtainMessage(LOC_MSG_LAT_LOAD);
                        msg.obj = lastLocation;
                        handler.sendMessage(msg);
                    } else {
                        LogUtil.log("location is null");
                    }
                }
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The update request from onCreate is released with the service.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    private Location lastLocation;
    /**
     * currentLocation is the fix the handler accepted most recently, and the geocoding tasks read
     * it.
     */
    private Location currentLocation;


    /**
     * Message codes for handler: a last-known fix was loaded, the location changed, and an address
     * is ready.
     */
    private static final int LOC_MSG_LAT_LOAD = 0x203;
    private static final int LOC_MSG_LOC_CHANGED = 0X205;
    private static final int LOC_MSG_REVERSE_GEOCODE_OK = 0x208;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            double lat, lon;
            switch (msg.what) {
                case LOC_MSG_LAT_LOAD:
                    currentLocation = (Location) msg.obj;
                    lat = currentLocation.getLatitude();
                    lon = currentLocation.getLongitude();
                    // Coordinates are narrowed to float. For example, at 100 degrees the float
                    // step is 2^-17, about 0.0000076 degrees, which is under a metre.
                    locationStore.setLat((float) lat);
                    locationStore.setLng((float) lon);
                    taskRunner.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Geocoding runs on the executor so handleMessage returns at once. The
                            // address comes back as LOC_MSG_REVERSE_GEOCODE_OK.
                            String address = ReverseGeocoder.reverseGeocode(currentLocation);
                            LogUtil.log("address:" + address);
                            Message msg = handler.obtainMessage();
                            msg.what = LOC_MSG_REVERSE_GEOCODE_OK;
                            msg.obj = address;
                            handler.sendMessage(msg);
                        }
                    });
                    break;
                case LOC_MSG_REVERSE_GEOCODE_OK:
                    // Stores the geocoded address under the key location_address, replacing the
                    // previous one.
                    locationStore.putString("location_address", (String) msg.obj);
                    break;
                case LOC_MSG_LOC_CHANGED:
                    currentLocation = (Location) msg.obj;
                    lat = currentLocation.getLatitude();
                    lon = currentLocation.getLongitude();
                    LogUtil.log("lat:" + lat + "\tlon:" + lon);
                    locationStore.setLat((float) lat);
                    locationStore.setLng((float) lon);
                    // The broadcast carries the coordinates as double extras keyed latitude and
                    // longtitude, and receivers must use those exact keys.
                    sendBroadcast(new Intent("com.bravidor.speedtest.location_changed")
                            .putExtra("latitude", lat).putExtra("longtitude", lon));
                    taskRunner.submit(new Runnable() {
                        @Override
                        public void run() {
                            String address = ReverseGeocoder.reverseGeocode(currentLocation);
                            Message msg = handler.obtainMessage();
                            msg.what = LOC_MSG_REVERSE_GEOCODE_OK;
                            msg.obj = address;
                            handler.sendMessage(msg);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Forwards each non-null fix to handler instead of touching state directly. Status and
     * provider callbacks are ignored.
     */
    class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Message msg = handler.obtainMessage(LOC_MSG_LOC_CHANGED);
                msg.obj = location;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
