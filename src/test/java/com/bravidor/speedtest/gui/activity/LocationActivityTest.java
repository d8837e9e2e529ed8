/*
 * Checks the map screen against the stub server end to end. The test first posts two rank results
 * near a fixed point through RankApiClient and inserts two own records into a fresh database. Both
 * steps come before the screen is built, because its labels are asserted straight after setup and
 * the markers come from its request on start. It then moves the device, first while the map is
 * shown and then after the screen pauses and the started services run. Each time it checks that
 * the camera lands on the stub's place. Last, it polls until the markers cover every posted
 * position.
 */
package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.network.RankApiClient;
import com.bravidor.stub.Host;
import com.bravidor.stub.StubServer;

import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The map tab (LocationActivity, built as MainActivity's tab builds it) follows the
 * device's location, draws a marker for each rank record the stub answers near the screen's
 * fixed location, and shows the newest own record's rank and speed.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /** Rank results posted near the location the map asks about (30.105, 60.301). */
    private static final double[][] POSTED = {{30.1057, 60.3013}, {30.1049, 60.3008}};

    /**
     * The target must match the place to within 1e-9 and the zoom must be exactly 12, since the
     * zoom tolerance is zero.
     */
    private static void assertCamera(double[] at, CameraPosition camera) {
        assertEquals(at[0], camera.target.latitude, 1e-9);
        assertEquals(at[1], camera.target.longitude, 1e-9);
        assertEquals(12f, camera.zoom, 0f);
    }

    /**
     * Each marker becomes a "lat,lng" string built the same way as the posted set. Positions
     * therefore match only when both doubles print identically.
     */
    private static Set<String> markerPositions(AMap map) {
        Set<String> positions = new HashSet<String>();
        for (Marker marker : map.getMapScreenMarkers()) {
            positions.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        return positions;
    }

    @Test
    public void mapFollowsTheFixesDrawsTheRankRecordsAndShowsTheNewestOwnRecord() throws Exception {
        RankApiClient rank = new RankApiClient();
        // The client must point at the stub before posting, so that the map's later query against
        // the same stub finds these results.
        rank.baseUrl = StubServer.start();
        Set<String> posted = new HashSet<String>();
        for (double[] at : POSTED) {
            rank.postRank(1, "15", "map-test", "46000", 2, 5000f, 1000f, at[0], at[1]);
            posted.add(at[0] + "," + at[1]);
        }
        // Clearing the static db makes getDao open the database anew, so only the two records
        // below are present.
        ReflectionHelpers.setStaticField(DaoUtil.class, "db", null);
        long now = System.currentTimeMillis();
        // This older record has rank 12, is a minute old and has speed 50000. The screen must
        // ignore it in favour of the newer one.
        DaoUtil.getDao(RuntimeEnvironment.getApplication()).getRecordDao().insert(new Record(null, null, 12,
                new Date(now - 60000), 20f, 1000f, 50000f, null, null, null, (short) 2, 0, null, null, null));
        // This is the newest own record, so the labels show its rank 66 and its speed: 7500 B/s
        // reads "7.5kB/s".
        DaoUtil.getDao(RuntimeEnvironment.getApplication()).getRecordDao().insert(new Record(null, null, 66,
                new Date(now), 20f, 1000f, 7500f, null, null, null, (short) 2, 0, null, null, null));

        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity screen = controller.get();
        AMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals("66名", ((TextView) screen.findViewById(R.id.speed_rank)).getText().toString());
        assertEquals("7.5kB/s", ((TextView) screen.findViewById(R.id.speed_info)).getText().toString());

        // a fix while the map is shown
        Host.setDeviceLocation("beijing");
        // Running the main looper delivers the new fix to the screen before the camera is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertCamera(StubServer.place("beijing"), map.getCameraPosition());
        // another tab is shown (the map pauses): the location service's broadcast still moves it
        controller.pause();
        // With the screen paused, the started location service's broadcast is what carries the
        // Shanghai fix to the map.
        Host.runStartedServices();
        Host.setDeviceLocation("shanghai");
        shadowOf(Looper.getMainLooper()).idle();
        assertCamera(StubServer.place("shanghai"), map.getCameraPosition());
        // the rank records the screen asked for on its start
        for (int i = 0; i < 300 && !markerPositions(map).containsAll(posted); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(markerPositions(map) + " lacks " + posted, markerPositions(map).containsAll(posted));
    }
}
