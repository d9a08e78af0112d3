/*
 * Checks the welcome screen's start image: before setup has finished it opens StartupInit, and
 * after the Finish tap it opens Home.
 */
package com.dalrevo.mHealth;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void startImageOpensSetupUntilItWasFinishedThenHome() {
		MainActivity vWelcome = Robolectric.buildActivity(MainActivity.class).setup().get();
		vWelcome.findViewById(R.id.imgloginbuttom).performClick();
		StartupInit vSetup = follow(vWelcome, StartupInit.class);

		vSetup.findViewById(R.id.btnFinish).performClick();
		// Finish stores havebeenStartup as true in the shared preferences.
		assertTrue(prefs().getBoolean("havebeenStartup", false));

		vWelcome.findViewById(R.id.imgloginbuttom).performClick();
		started(vWelcome, Home.class);
	}
}
