/*
 * Drives the History_Trend and History_Trend_be screens on user1 readings written through
 * CpHistory.Add. openFromHome sets the same preferences each time, clicks a history button on
 * Home, and builds the activity Home started from that intent. tap scrolls the horizontal list to
 * a record and sends a touch to select it. The tests check the list text, the chart views and the
 * PNG files written for the selected record, deletion through the confirm dialog and the history
 * file, and the share intent. Screenshots are written to target.
 */
package com.dalrevo.mHealth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalrevo.carepalw.modules.CpCharting_BE_newView;
import com.dalrevo.carepalw.modules.CpHistory;
import com.dalrevo.carepalw.modules.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The trend screens as Home opens them, on history that CpHistory.Add wrote. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendTest extends AppTest {

	/**
	 * Builds each record's msDate attribute and, through png, the expected chart file names.
	 */
	private static final SimpleDateFormat MS_DATE = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private final CpHistory mHistory = new CpHistory("user1");

	/**
	 * Builds a local date from a number of days back and a time of day, with seconds and
	 * milliseconds at zero. For example, at(1, 8, 0) is yesterday at 08:00:00.
	 */
	private Date at(int pDaysAgo, int pHour, int pMinute) {
		Date vDay = new Date(System.currentTimeMillis() - pDaysAgo * 86400000L);
		return new Date(vDay.getYear(), vDay.getMonth(), vDay.getDate(), pHour, pMinute, 0);
	}

	/**
	 * The temperature goes in as double's string form, so 36.5 is written as "36.5".
	 */
	private void addTemperature(Date pDate, double pTemperature) {
		mHistory.Add("<rec type=\"bt\" msDate=\"" + MS_DATE.format(pDate) + "\" temp=\"" + pTemperature + "\" lat=\"\" lot=\"\"/>", pDate);
	}

	/**
	 * Builds pSamples values of a sine wave around 2048 with amplitude 1200, so each sample lies
	 * between 848 and 3248. The raw file name joins user, heart rate and the date in milliseconds,
	 * so the records here get different names.
	 */
	private void addEcg(Date pDate, String pHeartRate, String pLot, int pSamples) {
		ArrayList<Integer> vRaw = new ArrayList<Integer>();
		for (int i = 0; i < pSamples; i++)
			vRaw.add(2048 + (int) (1200 * Math.sin(i / 20.0)));
		String vName = "user1_ecg_" + pHeartRate + "_" + pDate.getTime();
		mHistory.Add("<rec type=\"be\" msDate=\"" + MS_DATE.format(pDate) + "\" hr=\"" + pHeartRate + "\" raw=\"" + vName
				+ "\" lat=\"\" lot=\"" + pLot + "\"/>", vRaw, vName + ".raw", pDate);
	}

	/** Opens the trend screen through Home's history button, as a person does. */
	private <T extends Activity> T openFromHome(int pButton, Class<T> pScreen) throws InterruptedException {
		// Every trend test starts from the same preferences: no device chosen and setup marked
		// done.
		prefs().edit().putString("BtMacAddress", "").putString("BoMacAddress", "").putString("BeMacAddress", "")
				.putBoolean("havebeenStartup", true).commit();
		Home vHome = Robolectric.buildActivity(Home.class).setup().get();
		// mInital is Home's own field, and the click waits until it is false.
		idleUntil(() -> !vHome.mInital, 5000);
		vHome.findViewById(pButton).performClick();
		// The test polls until Home has recorded a started activity. started then takes that
		// intent, and the screen is built from it so it gets whatever extras Home put in.
		idleUntil(() -> shadowOf(vHome).peekNextStartedActivity() != null, 15000);
		T vScreen = Robolectric.buildActivity(pScreen, started(vHome, pScreen)).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return vScreen;
	}

	private HorizontalListView list(Activity pScreen) {
		return (HorizontalListView) pScreen.findViewById(R.id.listview);
	}

	/** Swipes the list to the record, then taps it. */
	private void tap(Activity pScreen, int pPosition) {
		HorizontalListView vList = list(pScreen);
		// Scrolls by whole list widths, so position n comes to the left edge when each item is as
		// wide as the list. The measure and layout calls at the current size place the children
		// for the new scroll before the touch.
		vList.scrollTo(vList.getWidth() * pPosition);
		vList.measure(View.MeasureSpec.makeMeasureSpec(vList.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(vList.getHeight(), View.MeasureSpec.EXACTLY));
		vList.layout(vList.getLeft(), vList.getTop(), vList.getRight(), vList.getBottom());
		long vNow = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at (40, 30) form a tap on the item now at the left.
		vList.dispatchTouchEvent(MotionEvent.obtain(vNow, vNow, MotionEvent.ACTION_DOWN, 40, 30, 0));
		vList.dispatchTouchEvent(MotionEvent.obtain(vNow, vNow + 50, MotionEvent.ACTION_UP, 40, 30, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void confirm() {
		// Takes the latest alert dialog, checks that it asks about deleting, and presses the
		// positive button. The idle lets the work the deletion queued run.
		AlertDialog vAsk = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(vAsk.getWindow().getDecorView()).contains("Do you really want to delete this record?"));
		vAsk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent sharedMail(final Activity pScreen) throws InterruptedException {
		idleUntil(() -> shadowOf(pScreen).peekNextStartedActivity() != null, 5000);
		Intent vChooser = shadowOf(pScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, vChooser.getAction());
		Intent vMail = vChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, vMail.getAction());
		assertArrayEquals(new String[] { "doctor@example.com", "", "family@example.com" }, vMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(new File(vMail.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring("file://".length())).isFile());
		assertEquals("image/png", vMail.getType());
		return vMail;
	}

	private void recipients() {
		// Three recipients, the second one with always-send off.
		prefs().edit().putString("EmailAddress1", "doctor@example.com").putBoolean("AlwaysSend1", true)
				.putString("EmailAddress2", "nurse@example.com").putBoolean("AlwaysSend2", false)
				.putString("EmailAddress3", "family@example.com").putBoolean("AlwaysSend3", true).commit();
	}

	/** Saves what the screen shows, for a person to look at. */
	private void screenshot(Activity pScreen, String pName) throws Exception {
		// Draws the decor view into a bitmap of its size and writes target/<name>.png. The target
		// directory must already exist.
		View vDecor = pScreen.getWindow().getDecorView();
		Bitmap vShot = Bitmap.createBitmap(vDecor.getWidth(), vDecor.getHeight(), Bitmap.Config.ARGB_8888);
		vDecor.draw(new Canvas(vShot));
		try (FileOutputStream vOut = new FileOutputStream("target/" + pName + ".png")) {
			vShot.compress(Bitmap.CompressFormat.PNG, 100, vOut);
		}
	}

	private File png(String pMsDate) {
		// The expected chart file is the msDate with slashes, spaces and colons turned into
		// underscores, plus ".PNG", in the history folder. For example, "2026/12/12 09:30:00"
		// gives 2026_12_12_09_30_00.PNG.
		return new File(historyFolder(), pMsDate.replace("/", "_").replace(" ", "_").replace(":", "_") + ".PNG");
	}

	@Test
	public void temperatureTrendListsChartsDeletesAndShares() throws Exception {
		recipients();
		// Two readings today and one yesterday. The list is expected newest first: 38.4 at 09:30,
		// then the 07:00 reading at position 1, then yesterday's at position 2.
		Date vYesterday = at(1, 8, 0), vEarly = at(0, 7, 0), vLate = at(0, 9, 30);
		addTemperature(vYesterday, 36.5);
		addTemperature(vEarly, 37.1);
		addTemperature(vLate, 38.4);
		final History_Trend vTrend = openFromHome(R.id.imgBTHis, History_Trend.class);

		String vList = texts(list(vTrend));
		// The heading is year/month/day, the AM/PM marker and twelve-hour time, followed by the
		// factor name and the value with the °C sign.
		assertTrue(vList, vList.startsWith(new SimpleDateFormat("yyyy/MM/dd a hh:mm").format(vLate) + "\nTemperature\n38.4\u2103"));
		assertEquals(3, list(vTrend).getAdapter().getCount());
		FrameLayout vChart = (FrameLayout) vTrend.findViewById(R.id.layoutChart);
		assertTrue(vChart.getChildAt(0) instanceof GraphicalView);
		// Opening the screen writes the chart file for the newest record.
		idleUntil(() -> png(MS_DATE.format(vLate)).isFile(), 3000);
		screenshot(vTrend, "trend-bt");

		// Each tap writes the selected record's chart file: position 2 is yesterday's reading,
		// position 1 is the 07:00 one.
		tap(vTrend, 2);
		idleUntil(() -> png(MS_DATE.format(vYesterday)).isFile(), 3000);
		tap(vTrend, 1);
		idleUntil(() -> png(MS_DATE.format(vEarly)).isFile(), 3000);

		// Delete acts on the last tapped record, so only 37.1 leaves today's history while 38.4
		// stays.
		vTrend.findViewById(R.id.btnDeleteOther).performClick();
		confirm();
		assertEquals(2, list(vTrend).getAdapter().getCount());
		assertFalse(todaysHistory().contains("temp=\"37.1\""));
		assertTrue(todaysHistory().contains("temp=\"38.4\""));

		vTrend.findViewById(R.id.btnShareOther).performClick();
		Intent vMail = sharedMail(vTrend);
		// The subject matches the one the report mail service uses for temperature.
		assertEquals("[Notice]Body Temperature Record", vMail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void trendRules() throws Exception {
		// in °F, the list converts each reading
		app.getSharedPreferences("PREF_DEMO", 0).edit().putString("TempUnit", "F").commit();
		addTemperature(at(2, 10, 0), 36.6);
		addTemperature(at(1, 10, 0), 37.4);
		addTemperature(at(0, 10, 0), 39.1);
		History_Trend vTrend = openFromHome(R.id.imgBTHis, History_Trend.class);
		assertTrue(texts(list(vTrend)).contains("97.9\u2109"));

		// deleting the only record of a day keeps the other days' records listed
		tap(vTrend, 1);
		vTrend.findViewById(R.id.btnDeleteOther).performClick();
		confirm();
		assertFalse(vTrend.isFinishing());
		String vList = texts(list(vTrend));
		assertTrue(vList, vList.contains("102.4\u2109") && vList.contains("97.9\u2109") && !vList.contains("99.3\u2109"));

		// after deleting the last listed record, delete takes the newest, the last left: empty, and closes
		tap(vTrend, 1);
		vTrend.findViewById(R.id.btnDeleteOther).performClick();
		confirm();
		assertEquals(1, list(vTrend).getAdapter().getCount());
		vTrend.findViewById(R.id.btnDeleteOther).performClick();
		confirm();
		assertEquals("There is no record, the history is empty.", ShadowToast.getTextOfLatestToast());
		assertTrue(vTrend.isFinishing());
		// The last record left was today's 39.1, so today's history file ends up empty.
		assertEquals("", todaysHistory());

		// no record of the factor: the empty toast, and the screen closes
		Intent vNone = new Intent(app, History_Trend.class).putExtra("factor", "bt").putExtra("usr", "user1")
				.putExtra("isAutoEnterBo", "notAuto").putExtra("isAutoEnterBt", "notAuto");
		ShadowToast.reset();
		assertTrue(Robolectric.buildActivity(History_Trend.class, vNone).setup().get().isFinishing());
		assertEquals("There is no record, the history is empty.", ShadowToast.getTextOfLatestToast());

		// a SpO2 reading with a single sample cannot be charted
		long vNow = System.currentTimeMillis();
		// fetchtime holds one time, so this SpO2 record has only one sample.
		mHistory.Add("<rec type=\"bo\" msDate=\"" + MS_DATE.format(new Date(vNow)) + "\" oxy=\"97 \" hr=\"70 \" fetchtime=\"" + vNow
				+ " \" lat=\"\" lot=\"\"/>", new Date(vNow));
		// Copies vNone's extras and changes only the factor to bo.
		Intent vBo = new Intent(vNone).putExtra("factor", "bo");
		History_Trend vSingle = Robolectric.buildActivity(History_Trend.class, vBo).setup().get();
		assertEquals("This Data is not in correct format, opened Failed", ShadowToast.getTextOfLatestToast());

		// screen off closes
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(vSingle.isFinishing());

		// glucose before and after meals loads; sharing a weight record closes its spinner
		mHistory.Add("<rec type=\"bg\" msDate=\"" + MS_DATE.format(at(0, 7, 0)) + "\" glu=\"5.4\" meal=\"bf\" lat=\"\" lot=\"\"/>", at(0, 7, 0));
		mHistory.Add("<rec type=\"bg\" msDate=\"" + MS_DATE.format(at(0, 9, 0)) + "\" glu=\"7.9\" meal=\"af\" lat=\"\" lot=\"\"/>", at(0, 9, 0));
		// Only create runs for the glucose and weight screens. The glucose screen, with one
		// before-meal and one after-meal record, must stay open.
		assertFalse(Robolectric.buildActivity(History_Trend.class, new Intent(vNone).putExtra("factor", "bg")).create().get().isFinishing());
		mHistory.Add("<rec type=\"bw\" msDate=\"" + MS_DATE.format(at(0, 8, 0)) + "\" wei=\"71.5\" lat=\"\" lot=\"\"/>", at(0, 8, 0));
		History_Trend vWeight = Robolectric.buildActivity(History_Trend.class, new Intent(vNone).putExtra("factor", "bw")).create().get();
		// The dialog that the share shows must close by itself within the wait.
		vWeight.findViewById(R.id.btnShareOther).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
	}

	@Test
	public void spo2TrendChartsTheChosenReadingsCurves() throws Exception {
		long vStart = at(0, 8, 0).getTime();
		// Three samples a second apart. The msDate is the last sample's time, while the Date
		// passed to Add is the first sample's.
		mHistory.Add("<rec type=\"bo\" msDate=\"" + MS_DATE.format(new Date(vStart + 2000)) + "\" oxy=\"97 98 96 \" hr=\"72 75 80 \" fetchtime=\""
				+ vStart + " " + (vStart + 1000) + " " + (vStart + 2000) + " \" lat=\"\" lot=\"\"/>", new Date(vStart));
		long vSecond = at(1, 21, 0).getTime();
		// The second record has two samples, taken yesterday at 21:00.
		mHistory.Add("<rec type=\"bo\" msDate=\"" + MS_DATE.format(new Date(vSecond + 1000)) + "\" oxy=\"94 95 \" hr=\"66 68 \" fetchtime=\""
				+ vSecond + " " + (vSecond + 1000) + " \" lat=\"\" lot=\"\"/>", new Date(vSecond));
		History_Trend vTrend = openFromHome(R.id.imgBOHis, History_Trend.class);
		String vList = texts(list(vTrend));
		// The list shows a record's last sample, 80 bpm and 96, as doubles with one decimal.
		assertTrue(vList, vList.contains("Heart Rate\n80.0 bpm\nSpO2\n96.0%"));
		assertTrue(((FrameLayout) vTrend.findViewById(R.id.layoutChart)).getChildAt(0) instanceof GraphicalView);
		// The chart file is named by the msDate, the last sample's time, not by the Date given to
		// Add.
		idleUntil(() -> png(MS_DATE.format(new Date(vStart + 2000))).isFile(), 3000);
		screenshot(vTrend, "trend-bo");
		// Position 1 is yesterday's record, and its file is named by its own msDate.
		tap(vTrend, 1);
		idleUntil(() -> png(MS_DATE.format(new Date(vSecond + 1000))).isFile(), 3000);
	}

	@Test
	public void ecgTrendDrawsTheChosenRecordingAndDeletesAndShares() throws Exception {
		recipients();
		Date vFirst = at(0, 8, 0), vSecond = at(0, 9, 0);
		// 7680 and 3840 samples are 30 s and 15 s at the 256 samples a second implied by the 6.5 s
		// case below. The lot values match those lengths.
		addEcg(vFirst, "60", "30", 7680);
		addEcg(vSecond, "75", "15", 3840);
		final History_Trend_be vTrend = openFromHome(R.id.imgBEHis, History_Trend_be.class);
		assertEquals(2, list(vTrend).getAdapter().getCount());
		assertTrue(texts(list(vTrend)).contains("Heart Rate\n75.0 bpm"));
		final CpCharting_BE_newView vStrip = (CpCharting_BE_newView) vTrend.findViewById(R.id.cteEcgCharting);
		// ECG image files are named warning_ecg_ plus the record Date in milliseconds, not the
		// msDate.
		final File vNewest = new File(historyFolder(), "warning_ecg_" + vSecond.getTime() + ".png");
		idleUntil(() -> vNewest.isFile() && vStrip.mBitmap != null, 5000);
		int vWidth = vTrend.getResources().getDisplayMetrics().widthPixels;
		assertEquals(vWidth, vStrip.mBitmap.getWidth());
		// For the 15 s recording the strip is as wide as the screen and 0.7 of that width tall,
		// with one pixel allowed for rounding. The 30 s one tapped next gives 1.2 of the width.
		assertEquals((int) (vWidth * 0.7), vStrip.mBitmap.getHeight(), 1);
		screenshot(vTrend, "trend-be");

		tap(vTrend, 1);
		final File vOlder = new File(historyFolder(), "warning_ecg_" + vFirst.getTime() + ".png");
		idleUntil(() -> vOlder.isFile() && vStrip.mBitmap.getHeight() == (int) (vWidth * 1.2), 5000);

		vTrend.findViewById(R.id.btnShareECG).performClick();
		assertEquals("[Notice]ECG Record", sharedMail(vTrend).getStringExtra(Intent.EXTRA_SUBJECT));

		// Delete removes the tapped 60 bpm record, so the 75 bpm one stays in today's history.
		vTrend.findViewById(R.id.btnDeleteECG).performClick();
		confirm();
		assertEquals(1, list(vTrend).getAdapter().getCount());
		assertFalse(todaysHistory().contains("hr=\"60\""));
		assertTrue(todaysHistory().contains("hr=\"75\""));

		// the last listed record was deleted: delete now takes the newest, the last left
		vTrend.findViewById(R.id.btnDeleteECG).performClick();
		confirm();
		assertTrue(vTrend.isFinishing());
		assertEquals("", todaysHistory());

		// a record with an unreadable heart rate is left out, and a recording with a part second
		// over is drawn whole: 6.5 s take two rows of the strip
		Date vPart = at(0, 10, 0);
		addEcg(vPart, "70", "15", 1664);
		// This 11:00 record would be the newest if it were listed. The test waits for the 10:00
		// record's file instead, so the record with heart rate "x" must have been dropped.
		addEcg(at(0, 11, 0), "x", "30", 7680);
		// Built straight away with only factor and user, and setup alone draws the newest record.
		Robolectric.buildActivity(History_Trend_be.class, new Intent(app, History_Trend_be.class).putExtra("factor", "be").putExtra("usr", "user1")).setup();
		File vPartPng = new File(historyFolder(), "warning_ecg_" + vPart.getTime() + ".png");
		idleUntil(() -> vPartPng.isFile(), 5000);
		BitmapFactory.Options vSize = new BitmapFactory.Options();
		vSize.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(vPartPng.getPath(), vSize);
		// Only the image bounds are decoded. 1664 samples at 256 a second are 6.5 s, and the
		// expected height 820 is two rows of 400 plus 20.
		assertEquals(2 * 400 + 20, vSize.outHeight);
	}
}
