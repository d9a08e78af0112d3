/*
 * Base for the Robolectric tests: before each test it grants the Bluetooth and location
 * permissions, mounts external storage and turns Bluetooth on. Its helpers check started screens,
 * read the test preferences and today's history file, collect the text a view shows, and run the
 * main looper until a condition holds.
 */
package com.dalrevo.mHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A phone with its card in, Bluetooth on and the app's permissions granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Reports storage as mounted so history files can be written under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Checks that pFrom started pScreen. */
	protected Intent started(Activity pFrom, Class<? extends Activity> pScreen) {
		// getNextStartedActivity consumes the intent, so the next call sees the next started
		// screen.
		Intent vIntent = shadowOf(pFrom).getNextStartedActivity();
		assertEquals(pScreen.getName(), vIntent.getComponent().getClassName());
		return vIntent;
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("dalrevo_mHealth", Activity.MODE_PRIVATE);
	}

	/** Runs the main looper until pDone holds, for up to pMillis of real time; its clock goes on with it. */
	protected void idleUntil(BooleanSupplier pDone, long pMillis) throws InterruptedException {
		// Each pass advances the looper's clock by 10 ms, then sleeps 10 ms of real time so
		// background threads such as Bluetooth links can run. The condition is checked before the
		// deadline, so a condition met at the end still passes.
		long vEnd = System.currentTimeMillis() + pMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			if (pDone.getAsBoolean())
				return;
			if (System.currentTimeMillis() > vEnd)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	/** Checks that pFrom started pScreen, and starts it as Android would. */
	protected <T extends Activity> T follow(Activity pFrom, Class<T> pScreen) {
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(pScreen, started(pFrom, pScreen)).setup().get();
	}

	static File historyFolder() {
		return new File(Environment.getExternalStorageDirectory(), "mhealth/mhealth/his");
	}

	static String todaysHistory() throws Exception {
		// The file name carries today's date as two-digit year, month and day. A missing file
		// gives "", which tests read as nothing saved.
		File vFile = new File(historyFolder(), "user1_his_" + new SimpleDateFormat("yyMMdd").format(new Date()) + ".xml");
		return vFile.exists() ? new String(Files.readAllBytes(vFile.toPath()), "UTF-8") : "";
	}

	/** All the text a view shows. */
	static String texts(android.view.View pView) {
		// Walks the tree depth-first in child order, adding one line per TextView. Other leaf
		// views add nothing.
		if (pView instanceof TextView)
			return ((TextView) pView).getText() + "\n";
		String vTexts = "";
		if (pView instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) pView).getChildCount(); i++)
				vTexts += texts(((android.view.ViewGroup) pView).getChildAt(i));
		return vTexts;
	}
}
