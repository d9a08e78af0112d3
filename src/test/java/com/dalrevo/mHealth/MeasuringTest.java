/*
 * Drives Home against device objects that talk over Robolectric's Bluetooth. Each test seeds the
 * MAC preferences, starts Home and waits for its startup flag. It then lets a device announce
 * itself until Home shows it connected and feeds it readings. Finally it checks the started screen
 * and its extras, the toast, today's history XML and, for ECG, the raw file. Timing rests on
 * idleUntil, which advances the main looper while real threads run.
 */
package com.dalrevo.mHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dalrevo.devices.BtDeviceStandIn;
import com.dalrevo.devices.EcgRecorder;
import com.dalrevo.devices.Oximeter;
import com.dalrevo.devices.Thermometer;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Home with prefs as setup leaves them, reading the stand-in devices through the app's service. */
public class MeasuringTest extends AppTest {

	/**
	 * startHome stores these under BtMacAddress, BoMacAddress and BeMacAddress; the tests pass ""
	 * for the kinds they don't use.
	 */
	static final String THERMOMETER = "00:11:22:33:44:03", OXIMETER = "00:11:22:33:44:01", ECG = "00:11:22:33:44:02";

	/**
	 * JUnit makes a new test instance for each test method, so each test gets fresh device
	 * objects.
	 */
	private final Thermometer mThermometer = new Thermometer("ETH dEAR", THERMOMETER);
	private final Oximeter mOximeter = new Oximeter("HemOxi SPO2", OXIMETER);
	private final EcgRecorder mEcg = new EcgRecorder("Cardio dECG", ECG);

	/**
	 * This holds the latest Home, so closeHome and recordEcg can pause or tear down whichever Home
	 * is current.
	 */
	private ActivityController<Home> mHome;

	private Home startHome(String pBt, String pBo, String pBe, boolean pLocation) throws InterruptedException {
		// commit writes synchronously, so Home reads these values when it is created.
		prefs().edit().putString("BtMacAddress", pBt).putString("BoMacAddress", pBo).putString("BeMacAddress", pBe)
				.putBoolean("PositionEnable", pLocation).putBoolean("havebeenStartup", true).commit();
		mHome = Robolectric.buildActivity(Home.class).setup();
		final Home vHome = mHome.get();
		// Waits up to 5 s for Home's mInital flag to turn false before the test goes on.
		idleUntil(() -> !vHome.mInital, 5000);
		return vHome;
	}

	/** Closes Home as Android would, and waits out a service restart still under way (its flag is shared). */
	@After
	public void closeHome() throws Exception {
		if (mHome != null)
			mHome.pause().stop().destroy();
		// The flag is a private static field, so reflection reads it, and getBoolean(null) takes
		// no instance.
		java.lang.reflect.Field vRestarting = com.dalrevo.carepalw.modules.CpHwCtrl_modify.class.getDeclaredField("isTdDelayAndRestartRunning");
		vRestarting.setAccessible(true);
		idleUntil(() -> {
			try {
				return !vRestarting.getBoolean(null);
			} catch (IllegalAccessException e) {
				// BooleanSupplier can't throw checked exceptions, so the access error is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}, 20000);
	}

	static String state(Home pHome) {
		return ((TextView) pHome.findViewById(R.id.tvwDeviceTitle)).getText().toString();
	}

	/** Lets the device answer the service's scan until Home shows it connected. */
	private void connect(final Home pHome, final BtDeviceStandIn pDevice) throws InterruptedException {
		// The device announces on every pass until Home shows it connected, because Home's scan
		// may start after the loop does. Announcing stops once connected, with 8 s allowed.
		idleUntil(() -> {
			if (!state(pHome).equals("Please take a measurement"))
				pDevice.announce(pHome);
			return state(pHome).equals("Please take a measurement");
		}, 8000);
	}

	private Intent nextScreen(final Home pHome) throws InterruptedException {
		// peek leaves the intent in place, and the following get consumes it; 15 s are allowed.
		idleUntil(() -> shadowOf(pHome).peekNextStartedActivity() != null, 15000);
		return shadowOf(pHome).getNextStartedActivity();
	}



	private String tempUnit() {
		// The temperature unit lives in the separate "PREF_DEMO" preferences and is null until
		// written.
		return app.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).getString("TempUnit", null);
	}

	@Test
	public void homeShowsTheDeviceStates() throws Exception {
		// a phone without Bluetooth: Home opens and closes, and its service with it
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// finally restores Bluetooth support for later tests even if this step throws. Passing
		// here means only that the lifecycle ran without an exception.
		try {
			prefs().edit().putString("BtMacAddress", THERMOMETER).putString("BoMacAddress", "").putString("BeMacAddress", "").commit();
			Robolectric.buildActivity(Home.class).setup().pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		}

		Home vHome = startHome(THERMOMETER, "", "", false);
		// the phone's link to the thermometer (Robolectric hands out one socket) holds the connect
		android.bluetooth.BluetoothSocket vLink = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(THERMOMETER)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// blockConnect holds the link's connect call, so Home must show "Connecting..." before the
		// test lets it go.
		shadowOf(vLink).blockConnect();
		idleUntil(() -> {
			mThermometer.announce(vHome);
			return state(vHome).equals("Connecting...");
		}, 8000);
		// Once connect returns, Home should reach "Please take a measurement" within 5 s.
		shadowOf(vLink).unblockConnect();
		idleUntil(() -> state(vHome).equals("Please take a measurement"), 5000);
		// The device image must be the body-temperature drawable.
		assertEquals(R.drawable.img_body_temp, shadowOf(((android.widget.ImageView) vHome.findViewById(R.id.imgDevice)).getDrawable()).getCreatedFromResId());
		// A dropped link sends Home back to "Please turn on your device.", with 15 s allowed.
		mThermometer.dropLink();
		idleUntil(() -> state(vHome).equals("Please turn on your device."), 15000);
	}

	@Test
	public void aTemperatureReadingIsSavedAndItsTrendOpens() throws Exception {
		Home vHome = startHome(THERMOMETER, "", "", false);
		connect(vHome, mThermometer);
		mThermometer.measure(36.6, "C");
		Intent vTrend = nextScreen(vHome);
		assertEquals(History_Trend.class.getName(), vTrend.getComponent().getClassName());
		assertEquals("bt", vTrend.getStringExtra("factor"));
		assertEquals("isAuto", vTrend.getStringExtra("isAutoEnterBt"));
		assertEquals("Temperature saved", ShadowToast.getTextOfLatestToast());
		// lat and lot are empty because startHome passed false for location.
		assertTrue(todaysHistory().contains("temp=\"36.6\" lat=\"\" lot=\"\"/>"));
		assertEquals("C", tempUnit());

		// a second run: the trend screen has covered Home, and the device links anew
		mHome.pause().stop();
		// Clears the Bluetooth device shadows so the second Home gets a new link.
		ShadowBluetoothDevice.reset();
		Home vAgain = startHome(THERMOMETER, "", "", false);
		connect(vAgain, mThermometer);
		// a thermometer set to °F: the record holds °C, and the trend lists every reading in °F
		mThermometer.measure(100.9, "F");
		// Waits without consuming the intent, because follow checks and consumes it itself.
		idleUntil(() -> shadowOf(vAgain).peekNextStartedActivity() != null, 15000);
		History_Trend vTrendInF = follow(vAgain, History_Trend.class);
		String vHistory = todaysHistory();
		// lastIndexOf picks the newest record, and the 6 skips the six characters of temp=".
		int vAt = vHistory.lastIndexOf("temp=\"") + 6;
		// (100.9 − 32) / 1.8 = 68.9 / 1.8 ≈ 38.277, which matches 38.28 within 0.01.
		assertEquals(38.28, Double.parseDouble(vHistory.substring(vAt, vHistory.indexOf('"', vAt))), 0.01);
		assertEquals("F", tempUnit());
		String vList = texts(vTrendInF.findViewById(R.id.listview));
		// The list shows each reading with the Fahrenheit sign. 97.9 is the earlier 36.6 °C, since
		// 36.6 × 1.8 + 32 = 97.88.
		assertTrue(vList, vList.contains("100.9\u2109") && vList.contains("97.9\u2109"));
	}

	@Test
	public void spo2SamplesBecomeOneRecordWhenTheOximeterDisconnects() throws Exception {
		Location vFix = new Location(LocationManager.GPS_PROVIDER);
		vFix.setLatitude(25.03);
		vFix.setLongitude(121.56);
		LocationManager vLocations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on here; the location test shows that with GPS off Home first asks to open the
		// settings.
		shadowOf(vLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// switched off before a finger goes in: nothing is saved, and Home waits for the device
		Home vEarly = startHome("", OXIMETER, "", true);
		connect(vEarly, mOximeter);
		// The link drops before any sample, so no record or screen may follow.
		mOximeter.dropLink();
		idleUntil(() -> state(vEarly).equals("Please turn on your device."), 15000);
		assertEquals("", todaysHistory());
		assertNull(shadowOf(vEarly).getNextStartedActivity());
		// Called mid-test to tear down the first Home and wait out the restart flag before the
		// second Home starts. @After calls it again for the second Home.
		closeHome();
		ShadowBluetoothDevice.reset();

		Home vHome = startHome("", OXIMETER, "", true);
		// The fix is simulated before connecting, so the record can carry it.
		shadowOf(vLocations).simulateLocation(vFix);
		connect(vHome, mOximeter);
		mOximeter.sample(97, 72);
		mOximeter.sample(98, 75);
		mOximeter.sample(96, 80);
		// The dialog counts the samples as they arrive, yet nothing is saved while the link stays
		// up.
		idleUntil(() -> dialogText().contains("(3 data received)"), 5000);
		assertEquals("", todaysHistory());
		mOximeter.dropLink();
		Intent vTrend = nextScreen(vHome);
		assertEquals("bo", vTrend.getStringExtra("factor"));
		assertEquals("isAuto", vTrend.getStringExtra("isAutoEnterBo"));
		String vHistory = todaysHistory();
		// SpO2 and heart-rate values are kept in arrival order, each followed by a space.
		assertTrue(vHistory, vHistory.contains("oxy=\"97 98 96 \" hr=\"72 75 80 \" fetchtime=\""));
		assertTrue(vHistory, vHistory.contains("lat=\"25.03\" lot=\"121.56\"/>"));
		// Splitting on type="bo" gives one more piece than there are matches, so 2 pieces mean
		// exactly one record.
		assertEquals(1, vHistory.split("type=\"bo\"").length - 1);
		assertEquals("SpO2 saved", ShadowToast.getTextOfLatestToast());
	}

	/** What the latest dialog shows. */
	private static String dialogText() {
		android.app.Dialog vDialog = ShadowAlertDialog.getLatestDialog();
		// Returns "" when no dialog has been shown.
		return vDialog == null ? "" : texts(vDialog.getWindow().getDecorView());
	}



	private static int[] ecgSamples(int pCount) {
		int[] vSamples = new int[pCount];
		for (int i = 0; i < pCount; i++)
			vSamples[i] = 2048 + (int) (1500 * Math.sin(i / 20.0));
		return vSamples;
	}

	private void recordEcg(int pSeconds, int pHeartRate, int[] pSamples) throws Exception {
		// Any earlier Home is paused and stopped first, so only the new Home takes the ECG link.
		if (mHome != null)
			mHome.pause().stop();
		ShadowBluetoothDevice.reset();
		Home vHome = startHome("", "", ECG, false);
		connect(vHome, mEcg);
		mEcg.record(pSeconds, pHeartRate, pSamples);
	}

	@Test
	public void ecgRecordingsAreSavedWithTheirRawFile() throws Exception {
		// 3840 samples are 15 s at 256 samples a second.
		int[] vSamples = ecgSamples(3840);
		recordEcg(15, 72, vSamples);
		// saved: the loading dialog shows at once, and the toast and trend follow
		idleUntil(() -> dialogText().contains("Loading..."), 8000);
		// The toast must not be there yet while Loading... shows, which checks that it comes
		// after.
		assertFalse(ShadowToast.showedToast("ECG saved"));
		Intent vTrend = nextScreen(mHome.get());
		assertEquals(History_Trend_be.class.getName(), vTrend.getComponent().getClassName());
		assertEquals("be", vTrend.getStringExtra("factor"));
		assertEquals("ECG saved", ShadowToast.getTextOfLatestToast());
		String vHistory = todaysHistory();
		assertTrue(vHistory, vHistory.contains("hr=\"72\" raw=\"user1_ecg_72_"));
		// lot holds the recording's length in seconds, because location is off.
		assertTrue(vHistory, vHistory.contains("lot=\"15\"/>"));
		// The file name sits between raw=" (5 characters, skipped by the + 5) and " lat=.
		String vRawName = vHistory.substring(vHistory.indexOf("raw=\"") + 5, vHistory.indexOf("\" lat="));
		String vRaw = new String(Files.readAllBytes(new File(historyFolder(), vRawName + ".raw").toPath()), "US-ASCII");
		// Each sample takes three characters: 3840 × 3 = 11520.
		assertEquals(3840 * 3, vRaw.length());
		// Samples are written as three zero-padded lowercase hex digits. Sample 0 is 2048, giving
		// "800". Sample 1 is 2048 + (int)(1500 × sin 0.05) = 2048 + 74 = 2122, giving "84a".
		assertEquals(String.format("%03x", vSamples[0]) + String.format("%03x", vSamples[1]), vRaw.substring(0, 6));

		// 7680 samples are 30 s at 256 a second, and this recording's record must carry lot="30".
		recordEcg(30, 64, ecgSamples(7680));
		nextScreen(mHome.get());
		assertTrue(todaysHistory().contains("hr=\"64\""));
		assertTrue(todaysHistory().contains("lot=\"30\"/>"));

		// a short recording is a format error, and nothing is saved
		String vBefore = todaysHistory();
		int vFiles = historyFolder().list().length;
		// 1000 samples announced as a 15 s recording fall short of 3840.
		recordEcg(15, 80, ecgSamples(1000));
		// Waits until a dialog has been shown and closed again.
		idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null && !ShadowAlertDialog.getLatestDialog().isShowing(), 5000);
		assertEquals(vBefore, todaysHistory());
		assertEquals(vFiles, historyFolder().list().length);
		assertNull(shadowOf(mHome.get()).getNextStartedActivity());
	}

	@Test
	public void locationIsWrittenIntoRecordsAndGpsOffAsksForTheSettings() throws Exception {
		LocationManager vLocations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(vLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Home vHome = startHome(THERMOMETER, "", "", true);
		// With GPS off and location on, Home opens an ask dialog at once.
		android.app.AlertDialog vAsk = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(vAsk.isShowing());
		// The positive button must start the system location settings.
		vAsk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(vHome).getNextStartedActivity().getAction());
		mHome.pause().stop();

		startHome(THERMOMETER, "", "", true);
		// The negative button turns PositionEnable off in the preferences.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().getBoolean("PositionEnable", true));
		mHome.pause().stop();

		shadowOf(vLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowBluetoothDevice.reset();
		Home vLocated = startHome(THERMOMETER, "", "", true);
		Location vFix = new Location(LocationManager.GPS_PROVIDER);
		vFix.setLatitude(-33.87);
		vFix.setLongitude(151.21);
		shadowOf(vLocations).simulateLocation(vFix);
		shadowOf(Looper.getMainLooper()).idle();
		// The fix is kept as a float, hence the float compare with a tolerance.
		assertEquals(-33.87f, prefs().getFloat("LastLatitude", 0f), 0.0001f);
		connect(vLocated, mThermometer);
		mThermometer.measure(37.2, "C");
		nextScreen(vLocated);
		// The record carries the fix's latitude and longitude.
		assertTrue(todaysHistory(), todaysHistory().contains("temp=\"37.2\" lat=\"-33.87\" lot=\"151.21\"/>"));
	}

	private Intent clickAndWait(Home pHome, int pButton) throws InterruptedException {
		pHome.findViewById(pButton).performClick();
		// nextScreen consumes the intent, so the next click is checked against its own screen.
		return nextScreen(pHome);
	}

	@Test
	public void homeButtonsOpenHistoriesAndSettingsAndLogoutAsksFirst() throws Exception {
		// setup tapped, and Home left, before its service has bound: nothing happens
		prefs().edit().putString("BtMacAddress", THERMOMETER).putString("BoMacAddress", "").putString("BeMacAddress", "").commit();
		// create().start() leaves Home unresumed with its service not yet bound, so the settings
		// click must start nothing.
		ActivityController<Home> vUnbound = Robolectric.buildActivity(Home.class).create().start();
		vUnbound.get().findViewById(R.id.imgSetting).performClick();
		vUnbound.stop().destroy();
		assertNull(shadowOf(vUnbound.get()).getNextStartedActivity());

		Home vHome = startHome(THERMOMETER, OXIMETER, ECG, false);
		Intent vBo = clickAndWait(vHome, R.id.imgBOHis);
		assertEquals(History_Trend.class.getName(), vBo.getComponent().getClassName());
		assertEquals("bo", vBo.getStringExtra("factor"));
		// Screens opened from Home's buttons carry notAuto, unlike those opened after a
		// measurement.
		assertEquals("notAuto", vBo.getStringExtra("isAutoEnterBo"));
		Intent vBt = clickAndWait(vHome, R.id.imgBTHis);
		assertEquals("bt", vBt.getStringExtra("factor"));
		assertEquals(History_Trend_be.class.getName(), clickAndWait(vHome, R.id.imgBEHis).getComponent().getClassName());
		assertEquals(StartupInit.class.getName(), clickAndWait(vHome, R.id.imgSetting).getComponent().getClassName());

		// logout asks; Cancel stays, Yes exits the app
		vHome.findViewById(R.id.imgCancel).performClick();
		android.app.AlertDialog vAsk = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(vAsk.getWindow().getDecorView()).contains("Do you want to log out?"));
		vAsk.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(vAsk.isShowing());
		// After Cancel, a back key press must leave Home open.
		vHome.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		vHome.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertFalse(vHome.isFinishing());
		// A one-element array lets the anonymous class and the lambda record the exit status.
		final int[] vExit = { -1 };
		SecurityManager vBefore = System.getSecurityManager();
		// This manager allows every permission but traps the exit: it records the status and
		// throws, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission pPermission) {
			}

			@Override
			public void checkExit(int pStatus) {
				vExit[0] = pStatus;
				throw new SecurityException("exit trapped");
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Yes must end in an exit with status 0, with 10 s allowed.
			idleUntil(() -> vExit[0] == 0, 10000);
		} finally {
			// Restores the previous security manager even when the wait fails.
			System.setSecurityManager(vBefore);
		}
	}
}
