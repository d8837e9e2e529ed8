/*
 * Host part of a run under Robolectric (test sources): what the device and the system do around
 * the program, and nothing of the program itself.
 * - setDeviceLocation: the device is at a place of the stub's table (stubs/server/data/places.tsv):
 *   location on, network provider on, the location permissions granted (as the user grants them at
 *   the prompt), and a fix there delivered (last known location and listeners).
 * - runStartedServices: the system creates and starts each service the program asked for with
 *   startService (Robolectric only records those requests).
 * The traffic counters are ShadowDeviceTrafficStats, the tabs' activities EmbeddedActivities; the
 * servers are StubServer.
 */
package com.bravidor.stub;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

	private static int startId = 0;

	private Host() {
	}

	public static void setDeviceLocation(String place) throws Exception {
		double[] at = StubServer.place(place);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setLocationEnabled(true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(at[0]);
		fix.setLongitude(at[1]);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locations.simulateLocation(fix);
	}

	public static void runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
		}
	}
}
