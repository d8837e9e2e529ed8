/*
 * Tests whether UpgradeChecker offers an upgrade, under Robolectric, using online config served by
 * StubServer and fetched into OnlineConfigAgent before each test. Packages are installed into the
 * shadow package manager. Each check runs the checker on the test thread and collects its listener
 * calls as "channelId showType" strings. The last-shown time is written through ApnProxyPrefs to
 * probe the show interval.
 */
package com.bravidor.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.bravidor.stub.StubServer;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * When the online "upgrade_info" (the stub's: online_upgrade, show_interval 24 hours, channels
 * com.android.vending then com.tencent.android.qqdownloader) leads to the upgrade prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {

    private static final long HOUR = 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> offers = new ArrayList<String>();

    @Before
    public void fetchOnlineConfig() throws Exception {
        StubServer.start();
        OnlineConfigAgent.getInstance().updateOnlineConfig(app);
        // updateOnlineConfig can fetch on a background thread, and getConfigParams gives "" until
        // the value is stored, so this polls up to 300 × 100 ms = 30 s for "upgrade_info".
        for (int i = 0; i < 300 && OnlineConfigAgent.getInstance().getConfigParams(app, "upgrade_info").isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The PackageInfo gets an ApplicationInfo carrying the same package name before it goes into
     * Robolectric's shadow package manager.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the check (as the test screen's thread does) and returns what it offered. */
    private String check() {
        // Cleared first so each call returns only the offers of its own run.
        offers.clear();
        new UpgradeChecker(app, new UpgradeChecker.UpgradeListener() {
            @Override
            public void onUpgradeAvailable(String channelId, String showType) {
                offers.add(channelId + " " + showType);
            }
        }).run();
        // List.toString gives "[]" when nothing was offered, or "[channel showType]" for one
        // offer.
        return offers.toString();
    }

    @Test
    public void promptComesBackOnlyAfterMoreThanShowIntervalHours() {
        install("com.tencent.android.qqdownloader");
        // never shown
        assertEquals("[com.tencent.android.qqdownloader post_test]", check());
        // Shown an hour ago, well inside the interval, so no offer.
        ApnProxyPrefs.putLong(app, "last_show_upgrade_tip_time", System.currentTimeMillis() - HOUR);
        assertEquals("[]", check());
        // Exactly 24 hours back, plus the few milliseconds until the check runs, still gives no
        // offer.
        ApnProxyPrefs.putLong(app, "last_show_upgrade_tip_time", System.currentTimeMillis() - 24 * HOUR);
        assertEquals("[]", check());
        // At 25 hours the interval is passed and the offer comes back.
        ApnProxyPrefs.putLong(app, "last_show_upgrade_tip_time", System.currentTimeMillis() - 25 * HOUR);
        assertEquals("[com.tencent.android.qqdownloader post_test]", check());
    }

    @Test
    public void offersTheFirstInstalledChannelUnlessTheNewAppIsThere() {
        // With no channel installed there is nothing to offer.
        assertEquals("[]", check());
        install("com.tencent.android.qqdownloader");
        install("com.android.vending");
        // With both channels installed, only com.android.vending is offered.
        assertEquals("[com.android.vending post_test]", check());
        install("com.bravidor.speedtestmaster");
        // Once com.bravidor.speedtestmaster is present, no channel is offered.
        assertEquals("[]", check());
    }
}
