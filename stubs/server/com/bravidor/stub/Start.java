/*
 * The start (not a test: its name is outside surefire's default includes). Run with
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * It brings up the stub server (StubServer), does the host's part (ShadowDeviceTrafficStats, the
 * device at a place of the stub's table, the services the program starts, the main screen's tabs
 * run as Android runs them: EmbeddedActivities), then starts the program
 * from its launcher activity the way a tap on its icon does, lets the splash run its 1.6 s, follows
 * the screen the splash opens, and writes a PNG of each screen under target/screens, printing
 * each path. No clicks.
 */
package com.bravidor.stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bravidor.speedtest.gui.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceTrafficStats.class, EmbeddedActivities.TabActivityShadow.class,
		EmbeddedActivities.TabHostShadow.class, EmbeddedActivities.TabSpecShadow.class,
		EmbeddedActivities.LocalActivityManagerShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The device's place, a row of stubs/server/data/places.tsv. */
	static final String PLACE = "beijing";

	@Test
	public void start() throws Exception {
		StubServer.start();
		Host.setDeviceLocation(PLACE);
		Host.runStartedServices();

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(200);
		screenshot(splash, "splash");

		// The splash's 1.6 s, in step with real time so the work it started on other threads runs too.
		idle(1700);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull("the splash opened no screen", next);
		Class<? extends Activity> mainClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
		idle(1000);
		screenshot(main, "main");
	}

	/** Lets the main looper run for ms of clock time, 100 ms at a time alongside real time. */
	static void idle(long ms) throws InterruptedException {
		for (long done = 0; done < ms; done += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			int w = activity.getResources().getDisplayMetrics().widthPixels;
			int h = activity.getResources().getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println(file);
	}
}
