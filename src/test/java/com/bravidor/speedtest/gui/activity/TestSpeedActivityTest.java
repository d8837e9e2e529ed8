/*
 * Runs whole speed tests from the test screen under Robolectric, with the device traffic counters
 * shadowed so speeds come from bytes that really moved to the stub. setUp fetches the stub's
 * online parameters, sets Wi-Fi and clears the database before each test. openScreen then builds
 * the screen and caches the button and status views that the loops poll. The first test follows a
 * run to its result screen and saved record. The second stops a run and then makes the upload
 * stage fail. The third drives the upload scheduler directly, twice, to check its first progress
 * tick after a stop.
 */
package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.core.SpeedTestException;
import com.bravidor.speedtest.core.SpeedTestListener;
import com.bravidor.speedtest.core.SpeedTestScheduler;
import com.bravidor.stub.ShadowDeviceTrafficStats;
import com.bravidor.util.KbpsFormatter;
import com.bravidor.util.TestCounter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The speed test from the test screen's start button against the stub's URLs, with
 * the device's traffic counters (ShadowDeviceTrafficStats), to its result; stopped by the
 * "StopTestReceiver" broadcast; failed in the upload stage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceTrafficStats.class})
public class TestSpeedActivityTest {

    // Set by openScreen; the third test never builds a screen and leaves these null.
    private TestSpeedActivity screen;
    private Button button;
    private TextView status;

    @Before
    public void setUp() throws Exception {
        SpeedScreens.fetchOnlineConfig();
    }

    private void openScreen() {
        screen = SpeedScreens.testScreen();
        button = (Button) screen.findViewById(R.id.ts_button);
        status = (TextView) screen.findViewById(R.id.ts_cur_status_textview);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void startRunsLatencyDownloadUploadSavesTheRecordAndOpensTheResult() throws Exception {
        openScreen();
        // Received bytes are counted from just before the click, so the speeds can be bounded by
        // this run's traffic.
        long rxBefore = TrafficStats.getTotalRxBytes();
        button.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ts_status).getVisibility());
        Set<String> stages = new LinkedHashSet<String>();
        Set<String> progress = new LinkedHashSet<String>();
        float needle = 0;
        // Polls every 100 ms, for up to 1200 rounds, until the result screen is started. It
        // collects each distinct status text and progress text in first-seen order and the largest
        // needle rotation.
        for (int i = 0; i < 1200 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            SpeedScreens.idle(100);
            stages.add(status.getText().toString());
            progress.add(text(R.id.ts_progress_value));
            needle = Math.max(needle, screen.findViewById(R.id.ts_needle).getRotation());
        }
        long rx = TrafficStats.getTotalRxBytes() - rxBefore;
        // LinkedHashSet keeps first-seen order, so this checks that exactly these three stage
        // texts appeared, in this order, and no other status text was shown.
        assertEquals("[" + screen.getString(R.string.ts_testing_latency) + ", "
                + screen.getString(R.string.ts_testing_download_speed) + ", "
                + screen.getString(R.string.ts_testing_upload_speed) + "]", stages.toString());
        // The progress texts use a full-width percent sign; passing the set as the message shows
        // every value seen if 50％ is missing.
        assertTrue(progress.toString(), progress.contains("50％"));
        assertEquals("100％", text(R.id.ts_progress_value));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.ts_progress)).getProgress());
        assertEquals("kB/s", text(R.id.ts_speed_unit));
        assertTrue("the needle never moved", needle > 0);

        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(TestSpeedResultActivity.class.getName(), result.getComponent().getClassName());
        Record record = result.getParcelableExtra("record");
        // loopback answers at once: a measured latency, not the random 50..500 ms of a stage that gave up
        assertTrue("latency " + record.getLatency(), record.getLatency() < 50);
        // speeds from the bytes that moved (Robolectric's own counters give none)
        assertTrue("download " + record.getDownloadSpeed(), record.getDownloadSpeed() > 0 && record.getDownloadSpeed() < rx);
        // Each speed must be positive and below rx, the total received during the run.
        assertTrue("upload " + record.getUploadSpeed(), record.getUploadSpeed() > 0 && record.getUploadSpeed() < rx);
        assertEquals(Short.valueOf((short) 2), record.getNetType());
        // The result texts must match KbpsFormatter applied to the record's speeds truncated to
        // int, so the screen and the record agree.
        assertEquals(new KbpsFormatter().formatTraffic(record.getDownloadSpeed().intValue()),
                text(R.id.ts_download_result_textview));
        assertEquals(new KbpsFormatter().formatTraffic(record.getUploadSpeed().intValue()),
                text(R.id.ts_upload_result_textview));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(screen.getString(R.string.ts_btn_restart_test), button.getText().toString());

        // Exactly one record is saved, equal by toString to the one sent to the result screen, and
        // the test counter reads 1.
        List<Record> saved = DaoUtil.getDao(screen).getRecordDao().loadAll();
        assertEquals(1, saved.size());
        assertEquals(record.toString(), saved.get(0).toString());
        assertEquals(1, TestCounter.getTestCount(screen));
    }

    @Test
    public void stopEndsInTheCancelStateAndAFailedUploadInTheErrorStateWithTheChangeServerTip() throws Exception {
        // Unlike the first test, this one also fetches the server list before building the screen.
        SpeedScreens.fetchServerList();
        openScreen();
        String error = screen.getString(R.string.ts_latency_error_message);
        button.performClick();
        // The progress text stays empty until the download stage reports, so waiting for it makes
        // the stop land mid-download.
        for (int i = 0; i < 300 && text(R.id.ts_progress_value).isEmpty(); i++) {
            SpeedScreens.idle(100);
        }
        assertEquals(screen.getString(R.string.ts_testing_download_speed), status.getText().toString());

        // stopped mid-download: the workers stop, and only the cancel state shows
        screen.sendBroadcast(new Intent(TestSpeedActivity.StopTestReceiver.ACTION_NAME));
        // After 300 ms for the stop to take hold, received bytes are sampled and must grow by less
        // than 10,000,000 over the next 1500 ms.
        SpeedScreens.idle(300);
        long rx = TrafficStats.getTotalRxBytes();
        SpeedScreens.idle(1500);
        assertTrue("still downloading", TrafficStats.getTotalRxBytes() - rx < 10000000);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(screen.getString(R.string.ts_btn_restart_test), button.getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ts_status).getVisibility());
        // The stop shows one toast and no alert dialog.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the upload URLs at a closed port: the upload stage fails
        SharedPreferences online = screen.getApplicationContext().getSharedPreferences("online_config", Context.MODE_PRIVATE);
        JSONObject resource = new JSONObject(online.getString("speedtest_resource", ""));
        resource.getJSONObject("cn").put("upload", new JSONArray().put("http://127.0.0.1:9/speedtest/upload.php"));
        online.edit().putString("speedtest_resource", resource.toString()).commit();
        App.getApp().initTestUrls();
        button.performClick();
        List<String> stages = new ArrayList<String>();
        // Polls until the button reappears, keeping each status text once in order, so the last
        // entry is the stage that was running when the run ended.
        for (int i = 0; i < 1200 && button.getVisibility() != View.VISIBLE; i++) {
            SpeedScreens.idle(100);
            if (!stages.contains(status.getText().toString())) {
                stages.add(status.getText().toString());
            }
        }
        assertEquals(screen.getString(R.string.ts_testing_upload_speed), stages.get(stages.size() - 1));
        assertEquals(View.VISIBLE, button.getVisibility());
        // The failure adds a second toast, the latency error message, and a dialog that suggests
        // changing the server.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertEquals(screen.getString(R.string.change_server_desc), shadowOf(tip).getMessage().toString());
        // A failed run opens no result screen, counts no test and saves no record.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertEquals(0, TestCounter.getTestCount(screen));
        assertEquals(0, DaoUtil.getDao(screen).getRecordDao().loadAll().size());
    }

    @Test
    public void theUploadStageRunAgainAfterAStopSamplesFromItsFirstTick() throws Exception {
        // the upload tester started anew after a stop, as for a new run
        final List<Float> ticks = new CopyOnWriteArrayList<Float>();
        // ticks is a CopyOnWriteArrayList because onProgress adds to it from the scheduler's side
        // while this thread reads it; the scheduler is built with argument 2 and used as the
        // upload tester.
        SpeedTestScheduler upload = new SpeedTestScheduler(2);
        upload.setListener(new SpeedTestListener() {
            public void onStart() {
            }

            public void onSpeed(float aveSpeed) {
            }

            public void onProgress(float percent, float speed) {
                ticks.add(percent);
            }

            public void onException(SpeedTestException e) {
            }

            public void onConnected() {
            }

            public void onCancel() {
            }
        });
        // The same scheduler runs twice; ticks is cleared before each run, and the loop waits up
        // to 50 rounds of 100 ms for a first tick before stopping.
        for (int run = 1; run <= 2; run++) {
            ticks.clear();
            upload.initWorkers();
            for (int i = 0; i < 50 && ticks.isEmpty(); i++) {
                Thread.sleep(100);
            }
            upload.stop();
            assertFalse("run " + run + " took no sample", ticks.isEmpty());
            // Each run's first tick must be 1/20, that is 0.05 within 1e-6, so the second run's
            // progress starts again from its first tick rather than from where the stopped run
            // left off.
            assertEquals("run " + run, 1 / 20f, ticks.get(0), 1e-6);
        }
    }
}
