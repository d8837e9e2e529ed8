package com.bravidor.speedtest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.bravidor.stub.Host;
import com.bravidor.stub.StubServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The location service App starts keeps the device's fix and its address (the stub's
 * reverse geocoder) in the "speedtest" preferences, and tells the map of each new fix.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	/** Runs the main looper alongside real time until the store holds that address (10 s at most). */
	private static void waitForAddress(LocationStore store, String address) throws InterruptedException {
		for (int i = 0; i < 300 && !address.equals(store.getString("location_address")); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void storesTheFixAndItsAddressAndBroadcastsANewFix() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		LocationStore store = new LocationStore(app);
		Host.setDeviceLocation("beijing");
		Host.runStartedServices();
		waitForAddress(store, "中国北京市东城区东长安街");
		double[] beijing = StubServer.place("beijing");
		assertEquals("中国北京市东城区东长安街", store.getString("location_address"));
		assertEquals(beijing[0], store.getLat(), 1e-4);
		assertEquals(beijing[1], store.getLng(), 1e-4);

		// the device moves: stored anew, and broadcast to the map
		Host.setDeviceLocation("shanghai");
		waitForAddress(store, "中国上海市浦东新区陆家嘴环路");
		double[] shanghai = StubServer.place("shanghai");
		assertEquals("中国上海市浦东新区陆家嘴环路", store.getString("location_address"));
		assertEquals(shanghai[0], store.getLat(), 1e-4);
		assertEquals(shanghai[1], store.getLng(), 1e-4);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent fix = null;
		for (Intent intent : sent) {
			if ("com.bravidor.speedtest.location_changed".equals(intent.getAction())) {
				fix = intent;
			}
		}
		assertTrue("no location_changed broadcast in " + sent, fix != null);
		assertEquals(shanghai[0], fix.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(shanghai[1], fix.getDoubleExtra("longtitude", 0), 1e-9);
	}

	@Test
	public void releasesTheLocationUpdatesWhenDestroyed() throws Exception {
		// the service App started is destroyed: its update request goes with it
		Host.setDeviceLocation("beijing");
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		assertEquals(1, locations.getLocationUpdateListeners().size());
		service.destroy();
		assertEquals(0, locations.getLocationUpdateListeners().size());
	}
}
