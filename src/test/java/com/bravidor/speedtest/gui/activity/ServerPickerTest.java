/*
 * Drives the server picker under Robolectric against the stub's server list. The test screen's
 * server button launches the picker for a result, and the picker's rows are checked for distance
 * order. A row click or the default row sets the result, which is then fed back into the test
 * screen. openPicker and returnAndStop share the screen field, so screen must be built before
 * either runs. Each returnAndStop ends the test it started with the stop broadcast before the
 * picker is opened again. A second test trims the server list to check which neighbours are chosen
 * at its end.
 */
package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravidor.friend.Server;
import com.bravidor.speedtest.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The test screen's server button opens the server picker, whose pick comes back to the
 * test screen and starts a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPickerTest {

    /**
     * The test screen both helpers act on; the first test sets it before calling openPicker, and
     * the second test uses neither helper and leaves it null.
     */
    private TestSpeedActivity screen;

    /** Clicks the server button and opens the picker it asks for. */
    private ServerActivity openPicker(ShadowActivity.IntentForResult[] request) {
        screen.findViewById(R.id.serverBtn).performClick();
        // The request comes back through a one-element array, so the caller keeps the Intent it
        // needs later to deliver the picker's result to the screen.
        request[0] = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ServerActivity.class.getName(), request[0].intent.getComponent().getClassName());
        // The picker is built from the very Intent the screen sent, so any server extra the screen
        // put in it reaches the picker.
        return Robolectric.buildActivity(ServerActivity.class, request[0].intent).setup().get();
    }

    /** Hands the picker's result back to the test screen; a test starts, and is stopped again. */
    private void returnAndStop(ShadowActivity.IntentForResult request, ServerActivity picker) throws Exception {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result goes to the screen along with the original request Intent, and the screen
        // must start a test at once; the asserts after it see that as the latency stage being
        // shown.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ts_status).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ts_button).getVisibility());
        assertEquals(screen.getString(R.string.ts_testing_latency),
                ((TextView) screen.findViewById(R.id.ts_cur_status_textview)).getText().toString());
        // The stop broadcast plus 200 ms of idling ends the test just started, so the next
        // openPicker finds a screen that is not mid-test.
        screen.sendBroadcast(new Intent(TestSpeedActivity.StopTestReceiver.ACTION_NAME));
        SpeedScreens.idle(200);
    }

    @Test
    public void pickerListsServersByDistanceAndItsPickStartsATest() throws Exception {
        SpeedScreens.fetchOnlineConfig();
        SpeedScreens.fetchServerList();
        screen = SpeedScreens.testScreen();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.serverBtn).getVisibility());
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        ServerActivity picker = openPicker(request);
        // With no server chosen yet, the screen sends no server extra, and the picker marks its
        // default row as the selected one.
        assertFalse(request[0].intent.hasExtra("server"));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.selectedImage).getVisibility());

        // nearest the client first: the stub's client config places this machine in Beijing
        ListView list = (ListView) picker.findViewById(R.id.serverListView);
        ListAdapter rows = list.getAdapter();
        // Asking the adapter for row 0's view reads the nearest server as the list shows it.
        View first = rows.getView(0, null, list);
        assertEquals("Beijing", ((TextView) first.findViewById(R.id.serverName)).getText().toString());
        assertEquals("0.0", ((TextView) first.findViewById(R.id.distance)).getText().toString());
        // Checking each adjacent pair proves the whole list is in non-decreasing distance; the
        // last row being over 1000 away shows the list spans more than one place.
        for (int i = 1; i < rows.getCount(); i++) {
            assertTrue(((Server) rows.getItem(i - 1)).getDistance() <= ((Server) rows.getItem(i)).getDistance());
        }
        assertTrue(((Server) rows.getItem(rows.getCount() - 1)).getDistance() > 1000);

        // a row: that server and its two neighbours come back, and a test starts
        list.performItemClick(rows.getView(5, null, list), 5, 5);
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(((Server) rows.getItem(5)).getId(), ((Server) picked.getParcelableExtra("server1")).getId());
        assertEquals(((Server) rows.getItem(4)).getId(), ((Server) picked.getParcelableExtra("server2")).getId());
        assertEquals(((Server) rows.getItem(6)).getId(), ((Server) picked.getParcelableExtra("server3")).getId());
        returnAndStop(request[0], picker);

        // the picker opens on that server; the default row returns none
        picker = openPicker(request);
        // The screen now remembers row 5's server and sends it to the picker as the server extra,
        // and the default row's check mark is hidden.
        assertEquals(((Server) rows.getItem(5)).getId(), ((Server) request[0].intent.getParcelableExtra("server")).getId());
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.selectedImage).getVisibility());
        picker.findViewById(R.id.defaultLayout).performClick();
        // The default row sets no result Intent, yet returnAndStop still expects RESULT_OK and a
        // started test, so null result data must also start one.
        assertNull(shadowOf(picker).getResultIntent());
        returnAndStop(request[0], picker);
        picker = openPicker(request);
        // After the default row was picked, the screen has dropped its chosen server and again
        // sends no extra.
        assertFalse(request[0].intent.hasExtra("server"));
    }

    @Test
    public void aListOfTenServersShowsTenRowsAndItsLastRowReturnsItWithTheTwoBefore() throws Exception {
        SpeedScreens.fetchOnlineConfig();
        List<Server> servers = SpeedScreens.fetchServerList().getServers();
        // Clearing the subList cuts the returned list to its first 10 servers before the picker is
        // built; the picker must then show 10 rows.
        servers.subList(10, servers.size()).clear();
        // Built with no Intent, so the picker gets no server extra.
        ServerActivity picker = Robolectric.buildActivity(ServerActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.serverListView);
        assertEquals(10, list.getAdapter().getCount());
        // Row 9 is the last row and has no next neighbour, so the two rows before it, 8 and 7,
        // fill server2 and server3 instead.
        list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(servers.get(9).getId(), ((Server) picked.getParcelableExtra("server1")).getId());
        assertEquals(servers.get(8).getId(), ((Server) picked.getParcelableExtra("server2")).getId());
        assertEquals(servers.get(7).getId(), ((Server) picked.getParcelableExtra("server3")).getId());
    }
}
