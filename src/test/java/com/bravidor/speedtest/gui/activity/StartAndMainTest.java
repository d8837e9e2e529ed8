/*
 * Runs the splash screen and the tabbed main screen under Robolectric, with shadows that let the
 * tab host create its embedded activities. Each test starts from a fresh database, client config
 * and server list, which freshSingletons clears. restoreLocale puts back the default locale that
 * restartUnder changes. The splash tests check when main is opened, the stored install record, the
 * background fetches and the first-launch event. The main tests walk the tabs, switch language
 * through the language screen and the language broadcast, and go through the exit dialog. Time
 * passes through idle, which sleeps in real time while advancing the main looper, so both
 * background work and posted callbacks can finish.
 */
package com.bravidor.speedtest.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravidor.friend.ClientConfigFetcher;
import com.bravidor.friend.ClientInfo;
import com.bravidor.friend.ServerListManager;
import com.bravidor.openudid.OpenUdidManager;
import com.bravidor.speedtest.R;
import com.bravidor.speedtest.bean.DaoUtil;
import com.bravidor.speedtest.bean.User;
import com.bravidor.stub.EmbeddedActivities;
import com.bravidor.stub.StubServer;
import com.bravidor.util.ApnProxyPrefs;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, the main screen and the language, run from the launcher and the main screen's tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EmbeddedActivities.TabActivityShadow.class, EmbeddedActivities.TabHostShadow.class,
		EmbeddedActivities.TabSpecShadow.class, EmbeddedActivities.LocalActivityManagerShadow.class})
public class StartAndMainTest {

	// JUnit makes a new instance for each test, so savedLocale holds the default locale as it was
	// just before that test ran.
	private final Application app = RuntimeEnvironment.getApplication();
	private final Locale savedLocale = Locale.getDefault();

	@Before
	public void freshSingletons() {
		// Clearing these static fields makes DaoUtil, ClientConfigFetcher and ServerListManager
		// open or fetch again, so no test sees another test's database or fetched lists.
		ReflectionHelpers.setStaticField(DaoUtil.class, "db", null);
		ReflectionHelpers.setStaticField(ClientConfigFetcher.class, "instance", null);
		ReflectionHelpers.setStaticField(ServerListManager.class, "instance", null);
	}

	@After
	public void restoreLocale() {
		// restartUnder changes the process-wide default Locale, which would otherwise leak into
		// later tests.
		Locale.setDefault(savedLocale);
	}

	@Test
	public void splashSavesTheInstallFetchesAndOpensMainAfterItsTime() throws Exception {
		StubServer.start();
		ApnProxyPrefs.putInt(app, "language", 1);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(R.drawable.splash_cn, shownResource(splash));
		// The two idles bracket the switch: nothing has started after 1500 ms, but by 1800 ms
		// MainActivity has been started and the splash is finishing.
		idle(1500);
		assertNull("opened before 1.6 s", shadowOf(app).getNextStartedActivity());
		idle(300);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		List<User> users = DaoUtil.getDao(app).getUserDao().loadAll();
		assertFalse(users.isEmpty());
		// The first stored user carries this device's OpenUDID, so the splash saved the install to
		// the fresh database.
		assertEquals(OpenUdidManager.getUdid(app), users.get(0).getOpenudid());
		// The fetches run in the background, so waitFor polls until the client config has the
		// stub's latitude, at least 100 servers are listed and the speedtest_resource parameter
		// has arrived.
		waitFor(new Check() {
			public boolean done() {
				ClientInfo client = ClientConfigFetcher.getInstance(app).getClientInfo();
				return client != null && "39.9042".equals(client.getLat())
						&& ServerListManager.getInstance(app).getServers().size() >= 100
						&& !OnlineConfigAgent.getInstance().getConfigParams(app, "speedtest_resource").isEmpty();
			}
		});

		// the next launch, in English: the English splash, and no second first-launch event
		ApnProxyPrefs.putInt(app, "language", 2);
		// This second splash runs without clearing the singletons or the database, so it sees what
		// the first launch stored.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(R.drawable.splash_en, shownResource(again));
		idle(1700);
		// ShadowLog still holds the log lines of both launches, so exactly one first_launch_app
		// event means the second splash logged none.
		int firstLaunchEvents = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			if (item.msg.equals("event first_launch_app")) {
				firstLaunchEvents++;
			}
		}
		assertEquals(1, firstLaunchEvents);
	}

	@Test
	public void backOnTheSplashClosesItWithoutOpeningMain() throws Exception {
		StubServer.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(500);
		// Back is pressed at 500 ms, well before the switch time seen above, and the splash
		// finishes at once; idling past the switch time then shows that main was never started.
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		idle(1500);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "zh")
	public void mainHasItsTabsStopsTheTestWhenLeftFollowsTheLanguageAndAsksBeforeExit() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		// The main screen publishes its tab host through the static App.mTabHost, which is checked
		// here by identity.
		assertTrue(App.mTabHost == tabs);
		String[] tags = {"test", "history", "map", "language"};
		Class<?>[] screens = {TestSpeedActivity.class, TestSpeedHistoryActivity.class, LocationActivity.class,
				ChooseLanguageActivity.class};
		// Each tab is selected in turn and given 100 ms, after which the current embedded activity
		// must be that tab's screen.
		for (int i = 0; i < tags.length; i++) {
			tabs.setCurrentTabByTag(tags[i]);
			idle(100);
			assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
		}
		// leaving the test tab, and only that tab, sends the stop broadcast
		assertEquals(1, broadcasts(TestSpeedActivity.StopTestReceiver.ACTION_NAME));
		assertEquals("测速", tabLabel(tabs, 0));

		// Storing language 2 and sending the receiver broadcast must relabel the tabs in English
		// on the running main screen, without a restart.
		ApnProxyPrefs.putInt(app, "language", 2);
		app.sendBroadcast(new Intent("com.bravidor.speedtest.receiver"));
		idle(100);
		assertEquals("Speed test", tabLabel(tabs, 0));
		assertEquals("Language", tabLabel(tabs, 3));

		// Back asks through the exit dialog; its confirm closes the app
		main.onBackPressed();
		// The first Back starts the exit screen instead of finishing, and a cancelled result
		// leaves main open.
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(ExitNativeAdActivity.class.getName(), ask.getComponent().getClassName());
		shadowOf((Activity) main).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		// The second Back starts the exit screen again; it is built from that Intent so its
		// confirm button's result code can be handed back to main, which then finishes.
		Activity exit = Robolectric.buildActivity(ExitNativeAdActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		exit.findViewById(R.id.confirmBtn).performClick();
		shadowOf((Activity) main).receiveResult(ask, shadowOf(exit).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void choosingEnglishStoresItBroadcastsItAndTheScreensKeepItAfterARestart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTabByTag("language");
		Activity language = main.getLocalActivityManager().getCurrentActivity();
		// Under the zh qualifier and with no stored choice, the language screen marks Chinese.
		assertEquals(View.VISIBLE, language.findViewById(R.id.checkmark_chinese).getVisibility());

		language.findViewById(R.id.english_layout).performClick();
		idle(100);
		// Reading with a default of -1 tells a stored 2 apart from an unset key.
		assertEquals(2, ApnProxyPrefs.getIntWithDefault(app, "language", -1));
		assertEquals(1, broadcasts("com.bravidor.speedtest.receiver"));
		assertEquals(View.VISIBLE, language.findViewById(R.id.checkmark_english).getVisibility());
		assertEquals(View.INVISIBLE, language.findViewById(R.id.checkmark_chinese).getVisibility());
		// The history tab, opened only after the choice, already shows English text.
		assertEquals("Clear", screenText(main, "history", R.id.his_delete));

		// a new start keeps the choice against the system's language: English on Chinese, then Chinese on English
		MainActivity english = restartUnder("zh");
		assertEquals("Speed test", tabLabel(english.getTabHost(), 0));
		assertEquals("Clear", screenText(english, "history", R.id.his_delete));
		english.getTabHost().setCurrentTabByTag("language");
		// Choosing Chinese here stores it before the next restart under an English system.
		english.getLocalActivityManager().getCurrentActivity().findViewById(R.id.chinese_layout).performClick();
		MainActivity chinese = restartUnder("en");
		assertEquals("测速", tabLabel(chinese.getTabHost(), 0));
		assertEquals("清空", screenText(chinese, "history", R.id.his_delete));
	}

	// Setting both the default Locale and the resource qualifiers makes the new main screen start
	// as on a device in that system language, so the stored choice must win over it.
	private static MainActivity restartUnder(String systemLanguage) {
		Locale.setDefault(new Locale(systemLanguage));
		RuntimeEnvironment.setQualifiers(systemLanguage);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Switching to the tab first makes its embedded activity current, so findViewById searches
	// that screen.
	private static String screenText(MainActivity main, String tab, int id) {
		main.getTabHost().setCurrentTabByTag(tab);
		return ((TextView) main.getLocalActivityManager().getCurrentActivity().findViewById(id)).getText().toString();
	}

	// Counts every broadcast the application's shadow has recorded so far in this test with the
	// given action.
	private int broadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	private static String tabLabel(TabHost tabs, int index) {
		return ((TextView) tabs.getTabWidget().getChildTabViewAt(index)).getText().toString();
	}

	private static int shownResource(Activity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.splash_title);
		assertNotNull(image.getDrawable());
		// Returns the resource id the drawable was created from, so it can be compared with
		// R.drawable values; the assert before it makes a missing image fail clearly.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	interface Check {
		boolean done();
	}

	/** Idles in real time until the check holds, failing after 10 s. */
	static void waitFor(Check check) throws InterruptedException {
		// Checks before each of up to 300 rounds of idle(100); the final check after the loop
		// turns running out of rounds into a failure with a message.
		for (int i = 0; i < 300 && !check.done(); i++) {
			idle(100);
		}
		assertTrue("not done within 10 s", check.done());
	}

	/** Lets the main looper run for ms of clock time, 100 ms at a time alongside real time. */
	static void idle(long ms) throws InterruptedException {
		// Each round sleeps 100 ms for background threads, then advances the paused main looper by
		// the same 100 ms. ms is rounded up to whole rounds, so idle(150) runs two rounds, 200 ms.
		for (long done = 0; done < ms; done += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
