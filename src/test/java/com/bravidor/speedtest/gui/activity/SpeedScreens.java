package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bravidor.friend.ClientConfigFetcher;
import com.bravidor.friend.ServerListManager;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.stub.StubServer;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests of the speed-test screens share: the stub's online parameters and server list
 * fetched as the splash fetches them, a Wi-Fi network (each speed stage then takes 10 s), a
 * database of the test's own, the test screen built by its tab's Intent, and the real-time idle
 * loop of the start (stubs/server).
 */
final class SpeedScreens {

    private SpeedScreens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The online parameters fetched from the stub, on Wi-Fi, with an empty database. */
    static void fetchOnlineConfig() throws Exception {
        StubServer.start();
        OnlineConfigAgent.getInstance().updateOnlineConfig(app());
        for (int i = 0; i < 300 && OnlineConfigAgent.getInstance().getConfigParams(app(), "upgrade_info").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(OnlineConfigAgent.getInstance().getConfigParams(app(), "speedtest_resource").isEmpty());
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // DaoUtil keeps the first database it opened: this test gets its own
        ReflectionHelpers.setStaticField(DaoUtil.class, "db", null);
    }

    /** The client config and the server list, sorted, as the splash fetches them (the singletons afresh). */
    static ServerListManager fetchServerList() throws Exception {
        ReflectionHelpers.setStaticField(ClientConfigFetcher.class, "instance", null);
        ReflectionHelpers.setStaticField(ServerListManager.class, "instance", null);
        ClientConfigFetcher client = ClientConfigFetcher.getInstance(app());
        client.fetch();
        for (int i = 0; i < 300 && client.getClientInfo() == null; i++) {
            Thread.sleep(100);
        }
        ServerListManager servers = ServerListManager.getInstance(app());
        servers.fetch();
        for (int i = 0; i < 300 && !servers.isReady(); i++) {
            Thread.sleep(100);
        }
        assertTrue(servers.isReady());
        return servers;
    }

    /** The test tab's screen, built by the Intent MainActivity gives the tab. */
    static TestSpeedActivity testScreen() {
        return Robolectric.buildActivity(TestSpeedActivity.class, new Intent(app(), TestSpeedActivity.class))
                .setup().get();
    }

    /** Lets the main looper run for ms of clock time, 100 ms at a time alongside real time. */
    static void idle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
