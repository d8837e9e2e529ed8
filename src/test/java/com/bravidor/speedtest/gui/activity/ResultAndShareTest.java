/*
 * Checks the result screen for a record saved the way the test screen saves it. setUp seeds
 * LocationStore with a fixed place and registers a receiver that collects every
 * "RecordChangeReceiver" intent. openResult saves a record, builds TestSpeedResultActivity with it
 * and polls until exactly one such intent has come, meaning the rank upload to the stub has ended.
 * The first test checks the labels and that the stub's rank, the seeded place and a user token
 * land on the same stored record. The second covers the QQ sign-in from the rank button,
 * ShareResultActivity's medal and text, a share that succeeds, one the SDK answers with an error,
 * and a sign-in whose stored session has expired.
 */
package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.bean.User;
import com.bravidor.speedtest.core.LocationStore;
import com.bravidor.speedtest.gui.activity.settings.SettingsManager;
import com.bravidor.speedtest.gui.activity.share.ShareProvider;
import com.bravidor.speedtest.gui.activity.share.TencentShareProvider;
import com.bravidor.util.ApnProxyPrefs;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The result screen, opened by the Intent the test screen sends for a saved record,
 * its rank upload to the stub, and the rank and share screen its rank button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultAndShareTest {

    /**
     * Both fields are per test, since JUnit builds a new instance for each test method, so
     * recordChanges starts empty every time.
     */
    private final Context app = SpeedScreens.app();
    private final List<Intent> recordChanges = new ArrayList<Intent>();
    /**
     * openResult sets this record. Once it has been saved it carries the database id that the
     * tests use to find the stored row.
     */
    private Record record;

    @Before
    public void setUp() throws Exception {
        // The online parameters are fetched before any screen is built.
        SpeedScreens.fetchOnlineConfig();
        // This is the place the upload must carry. The first test reads the same latitude,
        // longitude and address back from the stored record.
        LocationStore where = new LocationStore(app);
        where.setLat(39.9087f);
        where.setLng(116.3975f);
        where.putString("location_address", "中国北京市东城区东长安街");
        // The receiver runs on the main looper, so recordChanges fills only while openResult idles
        // it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recordChanges.add(intent);
            }
        }, new IntentFilter("RecordChangeReceiver"));
    }

    /** The result screen for a record saved as the test screen saves it, once its rank upload is heard. */
    private TestSpeedResultActivity openResult(float download, float upload) throws Exception {
        record = new Record();
        record.setTime(new Date());
        record.setLatency(12f);
        record.setNetType((short) 2);
        record.setDownloadSpeed(download);
        record.setUploadSpeed(upload);
        // The record is saved before the Intent is built, so the screen gets a record with an id.
        // The first test requires the upload to update that same row rather than add one.
        DaoUtil.getDao(app).getRecordDao().insertOrReplace(record);
        Intent intent = new Intent(app, TestSpeedResultActivity.class).putExtra("record", record)
                .putExtra("is_show_native_ad", false).putExtra("is_use_other_server", false);
        TestSpeedResultActivity result = Robolectric.buildActivity(TestSpeedResultActivity.class, intent).setup().get();
        // The test polls for up to 300 rounds of 100 ms. Asserting exactly one change fails both
        // when no upload was heard and when the upload was reported twice.
        for (int i = 0; i < 300 && recordChanges.isEmpty(); i++) {
            SpeedScreens.idle(100);
        }
        assertEquals(1, recordChanges.size());
        return result;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void resultShowsSpeedsBandAndLevelAndStoresTheRankOfItsUpload() throws Exception {
        // Worked example: a download of 150000 B/s shows as "150.0kB/s", and an upload of 60000
        // B/s as "60.0kB/s". The band reads "2M" and the level image is the car.
        TestSpeedResultActivity result = openResult(150000f, 60000f);
        assertEquals("60.0kB/s", text(result, R.id.res_upload_speed));
        assertEquals("150.0kB/s", text(result, R.id.res_download_speed));
        assertEquals("2M", text(result, R.id.res_cur_band));
        assertEquals(R.drawable.ic_level_car, shadowOf(((ImageView) result.findViewById(R.id.res_level_image)).getDrawable()).getCreatedFromResId());

        // the stub's answer is stored on the same record, with the device's place, and told to the history
        Intent change = recordChanges.get(0);
        // The upload's broadcast carries state 2 and the record as a parcelable. Its text must
        // equal the stored row's text, which ties the broadcast to the database.
        assertEquals(2, change.getIntExtra("state", 0));
        List<Record> saved = DaoUtil.getDao(app).getRecordDao().loadAll();
        assertEquals(1, saved.size());
        Record stored = saved.get(0);
        assertEquals(record.getId(), stored.getId());
        assertEquals(stored.toString(), change.<Record>getParcelableExtra("record").toString());
        // The stub's rank must fall between 0 and 100 inclusive.
        assertTrue("rank " + stored.getRank(), stored.getRank() >= 0 && stored.getRank() <= 100);
        assertEquals(39.9087, stored.getLatitude(), 1e-4);
        assertEquals(116.3975, stored.getLongitude(), 1e-4);
        assertEquals("中国北京市东城区东长安街", stored.getAddress());
        // The user is found through the stored record's uid. Its token and the "record_id"
        // preference both count as set only when greater than zero.
        User user = DaoUtil.getDao(app).getUserDao().load(stored.getUid());
        assertTrue(user.getToken() > 0);
        assertTrue(ApnProxyPrefs.getInt(app, "record_id") > 0);
    }

    @Test
    public void rankButtonLogsInToQqOpensTheMedalAndSharingEndsInTheCompletedToast() throws Exception {
        // the QQ client is kept for the whole process: start signed out
        SettingsManager settings = new SettingsManager(app);
        // This provider is the QQ client, and it persists across the whole process. Logging out
        // first makes the rank click below start from signed out.
        ShareProvider qq = settings.getShareManager().getShareProvider(settings);
        qq.logout();
        TestSpeedResultActivity result = openResult(300000f, 90000f);
        // The rank is read back after the upload, because the share screen's beat text is
        // formatted with it.
        int rank = DaoUtil.getDao(app).getRecordDao().load(record.getId()).getRank();
        assertFalse(qq.isApproved());
        // Clicking the rank button while signed out signs in, which stores the SDK's local openid
        // on the user, and starts ShareResultActivity.
        result.findViewById(R.id.res_view_rank).performClick();
        assertTrue(qq.isApproved());
        assertEquals(Tencent.LOCAL_OPENID, DaoUtil.getDao(app).getUserDao().loadAll().get(0).getSnsUid());

        Intent intent = shadowOf(result).getNextStartedActivity();
        assertEquals(ShareResultActivity.class.getName(), intent.getComponent().getClassName());
        ShareResultActivity share = Robolectric.buildActivity(ShareResultActivity.class, intent).setup().get();
        // Worked example: a download of 300000 B/s earns the awards_b medal, and the speeds show
        // as "300.0kB/s" and "90.0kB/s".
        assertEquals(R.drawable.awards_b, shadowOf(((ImageView) share.findViewById(R.id.awards_image)).getDrawable()).getCreatedFromResId());
        assertEquals("300.0kB/s", text(share, R.id.awards_download_speed));
        assertEquals("90.0kB/s", text(share, R.id.awards_upload_speed));
        assertEquals(share.getString(R.string.res_metal_speed_metal_info, rank), text(share, R.id.awards_beat_text));

        // The test counts the posts before the click, so that the new share is the post at index
        // "posts".
        int posts = Tencent.getPosts().size();
        share.findViewById(R.id.share_button).performClick();
        SpeedScreens.idle(200);
        assertEquals(share.getString(R.string.share_completed), ShadowToast.getTextOfLatestToast());
        Bundle post = Tencent.getPosts().get(posts);
        assertEquals("share/add_share", post.getString("path"));
        // The shared url ends with the record id held in preferences.
        assertTrue(post.getString("url").endsWith("/" + ApnProxyPrefs.getInt(app, "record_id")));

        // a share the server answers with an error code ends in the share_failed toast
        Tencent sdk = ReflectionHelpers.getStaticField(TencentShareProvider.class, "tencent");
        // This swaps the static SDK for one whose requestAsync at once completes with ret 100014,
        // which must end in the share_failed toast. The original is put back afterwards because
        // the field is static and would leak into later tests.
        ReflectionHelpers.setStaticField(TencentShareProvider.class, "tencent", new Tencent() {
            @Override
            public void requestAsync(String path, Bundle params, String method, IRequestListener listener, Object state) {
                listener.onComplete(new JSONObject(Collections.singletonMap("ret", 100014)), state);
            }
        });
        share.findViewById(R.id.share_button).performClick();
        SpeedScreens.idle(200);
        assertEquals(share.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setStaticField(TencentShareProvider.class, "tencent", sdk);

        // a sign-in whose stored session (expiry in absolute ms) has run out signs in afresh
        ApnProxyPrefs.putString(app, "access_token", "EXPIRED");
        // expires_in holds an absolute time in milliseconds as a string. One second in the past
        // makes the stored "EXPIRED" token stale.
        ApnProxyPrefs.putString(app, "expires_in", System.currentTimeMillis() - 1000 + "");
        // Signing in again must replace the stale token with the SDK's local one.
        qq.login(result, null);
        assertEquals(Tencent.LOCAL_ACCESS_TOKEN, ApnProxyPrefs.getString(app, "access_token"));
    }
}
