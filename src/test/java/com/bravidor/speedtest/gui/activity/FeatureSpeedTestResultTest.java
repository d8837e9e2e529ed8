package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 14: the feature result screen, opened by an Intent with a "record": the bandwidth bar and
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
        Intent intent = new Intent(app, FeatureSpeedTestResult.class).putExtra("record", (Parcelable) record);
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
                && ApnProxyPrefs.getInt2(app, "record_id") > 0);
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
}
