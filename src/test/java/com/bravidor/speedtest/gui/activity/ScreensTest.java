/*
 * Runs MainActivity under shadows for the tab classes, so the test tab's TestSpeedActivity can be
 * reached through the LocalActivityManager. The tests cover six areas. With no network, the issue
 * bar leads to NetWorkActivity and then to the wireless settings. Connectivity broadcasts reach
 * both the observers and the test screen's icon. A recreated screen leaves just one observer
 * behind. The account button signs in and out. The exit dialog's two buttons give their results
 * and the dialog unbinds the ads service. The ad service loads by the online switch. freshStatics
 * clears the static observers, QQ client and database before each test. setNetwork idles the main
 * looper after every broadcast, so the asserts see the change.
 */
package com.bravidor.speedtest.gui.activity;

import static com.bravidor.speedtest.gui.activity.StartAndMainTest.idle;
import static com.bravidor.speedtest.gui.activity.StartAndMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.Record;
import com.bravidor.speedtest.core.SpeedTestService;
import com.bravidor.speedtest.gui.activity.observer.SystemBroadcastReceiver;
import com.bravidor.speedtest.gui.activity.share.TencentShareProvider;
import com.bravidor.stub.EmbeddedActivities;
import com.bravidor.stub.StubServer;
import com.bravidor.util.ApnProxyPrefs;
import com.tencent.tauth.Tencent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * No network, the QQ account, the exit dialog, the network watch and the ads service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EmbeddedActivities.TabActivityShadow.class, EmbeddedActivities.TabHostShadow.class,
		EmbeddedActivities.TabSpecShadow.class, EmbeddedActivities.LocalActivityManagerShadow.class})
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The network observers, the QQ session and the database outlive a test: each starts without them. */
	@Before
	public void freshStatics() {
		// If earlier tests left observers registered, the counts and the list of received values
		// below would be off.
		SystemBroadcastReceiver.getObservable().deleteObservers();
		ReflectionHelpers.setStaticField(TencentShareProvider.class, "tencent", null);
		ReflectionHelpers.setStaticField(DaoUtil.class, "db", null);
	}

	@Test
	public void withoutNetworkTheIssueBarLeadsToTheWirelessSettings() {
		// The network is set before the screen is built, so the test screen starts with no network
		// at all.
		setNetwork(-1);
		TestSpeedActivity test = testTab();
		assertEquals(View.VISIBLE, test.findViewById(R.id.ts_network_issue_layout).getVisibility());
		assertEquals(View.GONE, test.findViewById(R.id.ts_button).getVisibility());
		test.findViewById(R.id.ts_network_issue_button).performClick();
		Intent network = shadowOf(app).getNextStartedActivity();
		assertEquals(NetWorkActivity.class.getName(), network.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(NetWorkActivity.class, network).setup().get();
		screen.findViewById(R.id.network_setting_button).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void aConnectivityChangeReachesTheObserversAndTheTestScreen() throws Exception {
		TestSpeedActivity test = testTab();
		ImageView icon = (ImageView) test.findViewById(R.id.ts_network_status);
		// With the network still as the test environment starts, the icon is the GPRS one.
		assertEquals(R.drawable.ic_gprs, shadowOf(icon.getDrawable()).getCreatedFromResId());
		final List<Object> types = new ArrayList<Object>();
		SystemBroadcastReceiver.getObservable().addObserver(new Observer() {
			public void update(Observable o, Object type) {
				types.add(type);
			}
		});

		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(R.drawable.ic_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());
		setNetwork(-1);
		assertEquals(View.VISIBLE, test.findViewById(R.id.ts_network_issue_layout).getVisibility());
		assertEquals(View.GONE, test.findViewById(R.id.ts_button).getVisibility());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(R.drawable.ic_gprs, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, test.findViewById(R.id.ts_network_issue_layout).getVisibility());
		assertEquals(View.VISIBLE, test.findViewById(R.id.ts_button).getVisibility());
		// Observers receive the receiver's own codes, not the ConnectivityManager constants. Wifi
		// (TYPE_WIFI is 1) arrived as 2, no network as 0, and mobile (TYPE_MOBILE is 0) as 1.
		assertEquals("[2, 0, 1]", types.toString());
	}

	@Test
	public void aRecreatedTestScreenIsTheOnlyOneWatchingTheNetwork() {
		// A recreated screen must add exactly one observer. That means the destroyed instance
		// removed its own observer.
		int before = SystemBroadcastReceiver.getObservable().countObservers();
		Robolectric.buildActivity(TestSpeedActivity.class).setup().recreate();
		assertEquals(before + 1, SystemBroadcastReceiver.getObservable().countObservers());
	}

	@Test
	public void theAccountButtonLogsInAndOut() {
		Activity account = Robolectric.buildActivity(ShareComponentAccountActivity.class).setup().get();
		Button button = (Button) account.findViewById(R.id.switchBtn);
		// The account starts unlinked because freshStatics cleared the static QQ client. The
		// button's tag mirrors its text.
		assertEquals("Not linked", button.getText().toString());
		assertEquals("unopen", button.getTag());

		button.performClick();
		assertEquals("Linked", button.getText().toString());
		assertEquals("opened", button.getTag());
		assertEquals(Tencent.LOCAL_OPENID, ApnProxyPrefs.getString(app, "openid"));
		assertEquals(Tencent.LOCAL_OPENID, DaoUtil.getDao(app).getUserDao().loadAll().get(0).getSnsUid());

		button.performClick();
		assertEquals("Not linked", button.getText().toString());
		// Signing out leaves the stored access_token empty.
		assertEquals("", ApnProxyPrefs.getString(app, "access_token"));
	}

	@Test
	public void theExitDialogAnswersCancelAndConfirm() throws Exception {
		// The two arrays run in parallel: cancel must give RESULT_CANCELED and confirm must give
		// RESULT_OK.
		int[] buttons = {R.id.cancelBtn, R.id.confirmBtn};
		int[] results = {Activity.RESULT_CANCELED, Activity.RESULT_OK};
		for (int i = 0; i < buttons.length; i++) {
			// Each round builds a new dialog screen, so the second button is not tested on a
			// screen the first round already finished.
			ActivityController<ExitNativeAdActivity> controller = Robolectric.buildActivity(ExitNativeAdActivity.class).setup();
			Activity exit = controller.get();
			// 1.5 s of looper time passes first, and even then no big ad is shown.
			idle(1500);
			assertEquals(View.GONE, exit.findViewById(R.id.big_ad).getVisibility());
			exit.findViewById(buttons[i]).performClick();
			assertTrue(exit.isFinishing());
			assertEquals(results[i], shadowOf(exit).getResultCode());
			// finished, it is destroyed: its binding to the ads service goes with it
			controller.pause().stop().destroy();
			// Only after the full pause, stop and destroy must the application hold no bound
			// service connections.
			assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		}
	}

	@Test
	public void theAdServiceLoadsByTheOnlineSwitchAndTheScreensShowNoAd() throws Exception {
		StubServer.start();
		// The test waits until the stub's "ad_switch" parameter has arrived, because
		// loadAdsByConfig reads it.
		OnlineConfigAgent.getInstance().updateOnlineConfig(app);
		waitFor(new StartAndMainTest.Check() {
			public boolean done() {
				return !OnlineConfigAgent.getInstance().getConfigParams(app, "ad_switch").isEmpty();
			}
		});
		final TestSpeedActivity test = testTab();
		waitFor(new StartAndMainTest.Check() {
			public boolean done() {
				// adManager is set asynchronously after the tab starts.
				return test.adManager != null;
			}
		});
		SpeedTestService ads = test.adManager;
		// the stub's switch (GDTUnion, exit): the exit dialog's native ad, no interstitial
		ads.loadAdsByConfig(test);
		idle(2500);
		// With the stub's switch, a popup native ad object exists but has no data, and no load
		// failure is logged.
		assertNotNull(ReflectionHelpers.getField(ads, "popupNativeAd"));
		assertNull(ads.getPopupAdData());
		assertEquals(0, events("event admod_event label ad_failed_to_load"));
		Activity exit = Robolectric.buildActivity(ExitNativeAdActivity.class).setup().get();
		idle(1000);
		assertEquals(View.GONE, exit.findViewById(R.id.big_ad).getVisibility());

		// another platform: the interstitial, which has nothing to show
		app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
				.putString("ad_switch", "{\"platform\":\"AdMob\"}").commit();
		ads.loadAdsByConfig(test);
		assertEquals(1, events("event admod_event label ad_failed_to_load"));
		assertFalse(ads.showInterstitial(null));

		// the result screen, opened as the test screen opens it: no native ad, the pop ad has no data
		Record record = new Record(null, null, null, new Date(), 20f, 500f, 1500f, null, null, null,
				(short) 1, 0, null, null, null);
		Intent result = new Intent(test, TestSpeedResultActivity.class).putExtra("record", record)
				.putExtra("is_show_native_ad", ads.getNativeAd() != null);
		Activity shown = Robolectric.buildActivity(TestSpeedResultActivity.class, result).setup().get();
		assertNull(shown.findViewById(R.id.big_ad));
		assertEquals(1, events("event pop_ad_no_data"));
		// its rank upload runs on another thread: let it end within this test
		waitFor(new StartAndMainTest.Check() {
			public boolean done() {
				// All broadcasts so far are scanned, and any action of "RecordChangeReceiver"
				// means the upload has ended.
				for (Intent sent : shadowOf(app).getBroadcastIntents()) {
					if ("RecordChangeReceiver".equals(sent.getAction())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private TestSpeedActivity testTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// After setup, the local activity manager's current activity is the test tab, which the
		// cast relies on.
		return (TestSpeedActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Sets the active network (-1: none) and, once a screen runs, sends the change as the system does. */
	private void setNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A type below zero clears the active network. Any other type sets a connected NetworkInfo
		// of that type.
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		// The system broadcast is sent by hand, and idling the looper afterwards lets the
		// receivers and observers run before the caller asserts.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int events(String message) {
		int count = 0;
		// Only MobclickAgent log lines whose text equals the message exactly are counted, so an
		// event with a different label is not included.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			if (item.msg.equals(message)) {
				count++;
			}
		}
		return count;
	}
}
