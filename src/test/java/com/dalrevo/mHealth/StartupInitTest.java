/*
 * Walks the StartupInit setup screen. Test devices are paired, each kind is listed in its own
 * spinner, and the chosen devices, recipients and location switch are checked against the saved
 * preferences. Each step shows its progress on two images: a dot whose drawable resource is read
 * back from its shadow, and a check mark whose tag holds a drawable ID. The first test goes from
 * the welcome screen through all four steps to Home, then reopens setup. The second test covers
 * the rules of each step and Cancel.
 */
package com.dalrevo.mHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dalrevo.devices.EcgRecorder;
import com.dalrevo.devices.Oximeter;
import com.dalrevo.devices.Thermometer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupInitTest extends AppTest {

	/**
	 * Shared device fixtures, paired by each test as needed. Their names and MACs reappear in the
	 * spinner items as "name(MAC)".
	 */
	private final Oximeter mOximeter = new Oximeter("HemOxi SPO2", "00:11:22:33:44:01");
	private final EcgRecorder mEcg = new EcgRecorder("Cardio dECG", "00:11:22:33:44:02");
	private final Thermometer mThermometer = new Thermometer("ETH dEAR", "00:11:22:33:44:03");

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the resource ID that the image view's current drawable was created from, as
	 * Robolectric's drawable shadow recorded it.
	 */
	private int drawn(Activity pScreen, int pImageId) {
		return shadowOf(((ImageView) pScreen.findViewById(pImageId)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The step check images keep their current drawable ID in their view tag. This compares that
	 * tag with the "on" image.
	 */
	private boolean marked(Activity pScreen, int pCheckId) {
		return ((Integer) pScreen.findViewById(pCheckId).getTag()) == R.drawable.img_nike_on;
	}

	private Spinner spinner(Activity pScreen, int pId) {
		return (Spinner) pScreen.findViewById(pId);
	}

	/**
	 * Idling after setSelection lets the spinner's selection callback run, and the saved
	 * preference is checked after that.
	 */
	private void choose(Activity pScreen, int pSpinnerId, int pPosition) {
		spinner(pScreen, pSpinnerId).setSelection(pPosition);
		idle();
	}

	@Test
	public void setupSavesChosenDevicesRecipientsAndLocationThenOpensHome() {
		MainActivity vWelcome = Robolectric.buildActivity(MainActivity.class).setup().get();
		vWelcome.findViewById(R.id.imgloginbuttom).performClick();
		// follow returns the StartupInit that the login button on the welcome screen started.
		StartupInit vSetup = follow(vWelcome, StartupInit.class);
		idle();
		assertEquals(R.drawable.img_icon_on, drawn(vSetup, R.id.imgStep1_dot));

		// step 1: the user pairs the devices in the Bluetooth settings
		vSetup.findViewById(R.id.btnGoSetting).performClick();
		// The settings intent is only recorded, never run. The devices are paired in the test
		// instead, and receiveResult plus onStart stand in for returning from the settings screen.
		Intent vSettings = shadowOf(vSetup).getNextStartedActivity();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, vSettings.getAction());
		mOximeter.pair();
		mEcg.pair();
		mThermometer.pair();
		shadowOf(vSetup).receiveResult(vSettings, Activity.RESULT_OK, null);
		// onStart is called by hand so the screen reloads the paired devices.
		vSetup.onStart();
		idle();
		assertTrue(marked(vSetup, R.id.imgStep1_check));
		assertEquals(R.drawable.img_icon_on, drawn(vSetup, R.id.imgStep2_dot));

		// step 2
		assertEquals(2, spinner(vSetup, R.id.spnBO).getCount());
		assertEquals("HemOxi SPO2(00:11:22:33:44:01)", spinner(vSetup, R.id.spnBO).getItemAtPosition(1));
		assertEquals("Cardio dECG(00:11:22:33:44:02)", spinner(vSetup, R.id.spnBE).getItemAtPosition(1));
		assertEquals("ETH dEAR(00:11:22:33:44:03)", spinner(vSetup, R.id.spnBT).getItemAtPosition(1));
		choose(vSetup, R.id.spnBO, 1);
		choose(vSetup, R.id.spnBE, 1);
		choose(vSetup, R.id.spnBT, 1);
		// Each choice is saved as the bare MAC, without the name and parentheses shown in the
		// spinner item.
		assertEquals("00:11:22:33:44:01", prefs().getString("BoMacAddress", null));
		assertEquals("00:11:22:33:44:02", prefs().getString("BeMacAddress", null));
		assertEquals("00:11:22:33:44:03", prefs().getString("BtMacAddress", null));
		assertTrue(marked(vSetup, R.id.imgStep2_check));
		assertEquals(R.drawable.img_icon_on, drawn(vSetup, R.id.imgStep3_dot));

		// step 3 and 4
		((EditText) vSetup.findViewById(R.id.etxEmailAddress1)).setText("doctor@example.com");
		((EditText) vSetup.findViewById(R.id.etxEmailAddress3)).setText("family@example.com");
		((CheckBox) vSetup.findViewById(R.id.cbxEmailAlwaysSend1)).setChecked(true);
		// Step 4's dot is checked after the step 3 recipients and the always-send box are filled
		// in.
		assertEquals(R.drawable.img_icon_on, drawn(vSetup, R.id.imgStep4_dot));
		((CheckBox) vSetup.findViewById(R.id.cbxAutoLocate)).setChecked(true);
		assertTrue(marked(vSetup, R.id.imgStep4_check));

		// On the first visit, Finish saves every field, closes setup and starts Home.
		vSetup.findViewById(R.id.btnFinish).performClick();
		assertTrue(vSetup.isFinishing());
		started(vSetup, Home.class);
		assertEquals("doctor@example.com", prefs().getString("EmailAddress1", null));
		// An empty recipient field is stored as "", not left out, and an unchecked always-send box
		// is stored as false. That is why the defaults passed here differ from what is expected.
		assertEquals("", prefs().getString("EmailAddress2", null));
		assertTrue(prefs().getBoolean("AlwaysSend1", false));
		assertFalse(prefs().getBoolean("AlwaysSend3", true));
		assertTrue(prefs().getBoolean("PositionEnable", false));
		assertTrue(prefs().getBoolean("havebeenStartup", false));

		// the next visit shows what was saved, and Finish only closes
		StartupInit vAgain = Robolectric.buildActivity(StartupInit.class).setup().get();
		idle();
		assertEquals(1, spinner(vAgain, R.id.spnBO).getSelectedItemPosition());
		assertEquals(1, spinner(vAgain, R.id.spnBT).getSelectedItemPosition());
		assertEquals("family@example.com", ((EditText) vAgain.findViewById(R.id.etxEmailAddress3)).getText().toString());
		assertTrue(((CheckBox) vAgain.findViewById(R.id.cbxEmailAlwaysSend1)).isChecked());
		assertTrue(((CheckBox) vAgain.findViewById(R.id.cbxAutoLocate)).isChecked());
		assertTrue(marked(vAgain, R.id.imgStep3_check));
		vAgain.findViewById(R.id.btnFinish).performClick();
		assertTrue(vAgain.isFinishing());
		assertEquals(null, shadowOf(vAgain).getNextStartedActivity());
	}

	@Test
	public void stepRules() {
		mOximeter.pair();
		mThermometer.pair();
		new Thermometer("ETH dEAR two", "00:11:22:33:44:04").pair();
		new BtDeviceNamed("Headset", "00:11:22:33:44:05").pair();
		// The saved thermometer is the second one paired, and the saved oximeter MAC belongs to no
		// paired device.
		prefs().edit().putString("BtMacAddress", "00:11:22:33:44:04").putString("BoMacAddress", "00:11:22:33:44:09").commit();
		StartupInit vSetup = Robolectric.buildActivity(StartupInit.class).setup().get();
		idle();
		// a saved device that is not paired now stays saved
		assertEquals("00:11:22:33:44:09", prefs().getString("BoMacAddress", null));

		// a saved MAC is chosen again; a device of no kind is left out
		Spinner vBt = spinner(vSetup, R.id.spnBT);
		// Three thermometer items: the blank entry plus the two paired thermometers. The headset
		// appears in no spinner, and the ECG spinner holds only the blank entry.
		assertEquals(3, vBt.getCount());
		assertTrue(((String) vBt.getSelectedItem()).endsWith("(00:11:22:33:44:04)"));
		assertEquals(2, spinner(vSetup, R.id.spnBO).getCount());
		assertEquals(1, spinner(vSetup, R.id.spnBE).getCount());
		assertTrue(marked(vSetup, R.id.imgStep2_check));

		// back to blank clears the mark only when the other two are blank too
		choose(vSetup, R.id.spnBO, 1);
		choose(vSetup, R.id.spnBT, 0);
		assertEquals("", prefs().getString("BtMacAddress", null));
		assertTrue(marked(vSetup, R.id.imgStep2_check));
		choose(vSetup, R.id.spnBO, 0);
		assertEquals("", prefs().getString("BoMacAddress", null));
		assertFalse(marked(vSetup, R.id.imgStep2_check));

		// step 3 stays marked while any recipient holds text
		EditText vMail1 = (EditText) vSetup.findViewById(R.id.etxEmailAddress1);
		EditText vMail2 = (EditText) vSetup.findViewById(R.id.etxEmailAddress2);
		vMail1.setText("a@example.com");
		vMail2.setText("b@example.com");
		// Clearing the second field while the first still holds text keeps step 3 marked.
		vMail2.setText("");
		assertTrue(marked(vSetup, R.id.imgStep3_check));
		vMail1.setText("");
		assertFalse(marked(vSetup, R.id.imgStep3_check));

		// location off resets the last position; Cancel saves nothing
		prefs().edit().putFloat("LastLatitude", 25.03f).putFloat("LastLongitudePosition", 121.56f).commit();
		vSetup.findViewById(R.id.btnFinish).performClick();
		assertEquals(0f, prefs().getFloat("LastLatitude", -1f), 0f);
		assertEquals(0f, prefs().getFloat("LastLongitudePosition", -1f), 0f);
		// A second screen edits recipient 1 and then cancels. The stored value stays the "" saved
		// by the Finish above.
		StartupInit vCancelled = Robolectric.buildActivity(StartupInit.class).setup().get();
		((EditText) vCancelled.findViewById(R.id.etxEmailAddress1)).setText("c@example.com");
		vCancelled.findViewById(R.id.btnCancel).performClick();
		assertTrue(vCancelled.isFinishing());
		assertEquals("", prefs().getString("EmailAddress1", null));
	}

	/** A paired device that is none of the app's kinds. */
	private static class BtDeviceNamed extends com.dalrevo.devices.BtDeviceStandIn {
		BtDeviceNamed(String pName, String pMac) {
			super(pName, pMac);
		}
	}
}
