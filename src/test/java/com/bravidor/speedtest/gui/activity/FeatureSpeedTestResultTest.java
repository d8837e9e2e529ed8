package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.view.HorizontalProgress;
import com.bravidor.speedtest.view.SimpleFlatDialog;
import com.bravidor.stub.StubServer;
import com.bravidor.util.ApnProxyPrefs;
import com.tencent.tauth.Tencent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The feature result screen, opened by an Intent with a "record": the bandwidth bar and
 * medal, the online banner dialog (banner_on_off "1" in the stub's online parameters), sharing
 * to Qzone and the rank sync with the stub's rank API.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureSpeedTestResultTest {

    /** Runs the main looper alongside real time, 100 ms at a time, until done (15 s at most). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void barsMedalBannerShareAndRankSync() throws Exception {
        StubServer.start();
        final Application app = RuntimeEnvironment.getApplication();
        OnlineConfigAgent.getInstance().updateOnlineConfig(app);
        idleUntil(() -> !OnlineConfigAgent.getInstance().getConfigParams(app, "banner_on_off").isEmpty());
        ReflectionHelpers.setStaticField(DaoUtil.class, "db", null);
        Record record = new Record();
        record.setDownloadSpeed(262144f);
        record.setUploadSpeed(65536f);
        record.setLatency(20f);
        Intent intent = new Intent(app, FeatureSpeedTestResult.class).putExtra("record", record);
        FeatureSpeedTestResult screen = Robolectric.buildActivity(FeatureSpeedTestResult.class, intent).setup().get();

        // 262144 B/s is 2.0 Mbit: the user's bar alone (no comparison data) and medal d
        assertEquals("2.0M宽带", ((TextView) screen.findViewById(R.id.networkband_width)).getText().toString());
        assertEquals(R.drawable.ic_pk_d,
                shadowOf(((ImageView) screen.findViewById(R.id.medal)).getDrawable()).getCreatedFromResId());
        HorizontalProgress mine = screen.findViewById(R.id.pro2);
        assertEquals("我的", mine.getText());
        assertEquals("2.0M", mine.getRearText());
        assertEquals(View.VISIBLE, mine.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pro).getVisibility());

        // the banner comes 1.5 s after the bar ends, and the rank comes back from the stub
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SimpleFlatDialog
                && ApnProxyPrefs.getInt(app, "record_id") > 0);
        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner instanceof SimpleFlatDialog && banner.isShowing());
        assertEquals("新版本", ((TextView) banner.findViewById(R.id.simple_flat_dialog_title)).getText().toString());
        assertEquals("以后再说", ((TextView) banner.findViewById(R.id.btn_simple_flat_dialog_left)).getText().toString());
        banner.findViewById(R.id.btn_simple_flat_dialog_right).performClick();
        assertFalse(banner.isShowing());

        List<Record> saved = DaoUtil.getDao(app).getRecordDao().loadAll();
        assertEquals(1, saved.size());
        Intent synced = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("RecordChangeReceiver".equals(sent.getAction()) && sent.getIntExtra("state", 0) == 3) {
                synced = sent;
            }
        }
        assertTrue("no rank sync broadcast (state 3)", synced != null);
        assertEquals(saved.get(0).getRank().intValue(), synced.getIntExtra("rank", -1));
        assertTrue(DaoUtil.getDao(app).getUserDao().loadAll().get(0).getToken() > 0);

        screen.findViewById(R.id.share_qq_zone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Bundle> posts = Tencent.getPosts();
        Bundle share = posts.get(posts.size() - 1);
        assertEquals("shareToQzone", share.getString("path"));
        assertEquals(screen.getString(R.string.share_content, "2.0"), share.getString("summary"));
        assertEquals("分享成功了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBarsEndInSpeedOrderAndTheBannerComesOnce() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        OnlineConfigAgent.getInstance().updateOnlineConfig(app);
        idleUntil(() -> !OnlineConfigAgent.getInstance().getConfigParams(app, "banner_on_off").isEmpty());
        ReflectionHelpers.setStaticField(DaoUtil.class, "db", null);
        // country 3, city 4, mine 2 Mbit: city and country swap, mine stays last
        assertEquals("1 -1 0", barsAfterTheBanner(app, "393216", "524288", 262144f, 1));
        // country 4, city 3, mine 8 Mbit: mine passes the city and then the country
        assertEquals("1 1 -2", barsAfterTheBanner(app, "524288", "393216", 1048576f, 2));
    }

    /**
     * Opens the screen with the comparison speeds (B/s) stored as the preferences hold them, runs it
     * until the banner has come and 3 s more, and gives each bar's move in rows: country, city, mine.
     */
    private static String barsAfterTheBanner(Application app, String country, String city, float mine,
            int banners) throws Exception {
        app.getSharedPreferences("speedtest", Context.MODE_PRIVATE).edit().putBoolean("config_flag", true)
                .putString("city_name", "深圳").putString("country_mobi_speed", country)
                .putString("city_mobi_speed", city).commit();
        Record record = new Record();
        record.setDownloadSpeed(mine);
        record.setUploadSpeed(65536f);
        Intent intent = new Intent(app, FeatureSpeedTestResult.class).putExtra("record", record);
        Activity screen = Robolectric.buildActivity(FeatureSpeedTestResult.class, intent).setup().get();
        idleUntil(() -> bannerEvents() >= banners);
        long end = System.currentTimeMillis() + 3000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(banners, bannerEvents());
        String moves = "";
        for (int id : new int[] {R.id.pro, R.id.pro1, R.id.pro2}) {
            View bar = screen.findViewById(id);
            moves += " " + Math.round(bar.getTranslationY() / bar.getHeight());
        }
        return moves.trim();
    }

    private static long bannerEvents() {
        return ShadowLog.getLogsForTag("MobclickAgent").stream()
                .filter(item -> item.msg.equals("event banner_display_count")).count();
    }
}
