/*
 * Starts the app the way the launcher would. It reads the package's launch intent, loads the
 * activity class that intent's component names, and builds it through create, start, resume and
 * visible so it has a window. After the main looper runs its queued work, the decor view is drawn
 * into an ARGB bitmap of the view's size. The bitmap is written as a full-quality PNG, and the
 * absolute path is printed.
 */
package com.dalrevo.mHealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the manifest's launcher activity in Robolectric, as Android does,
 * and saves what the screen shows as target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent vLaunch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the launch intent, so whichever activity the launcher entry names
		// is the one started. asSubclass throws ClassCastException if that class is not an
		// Activity.
		Class<? extends Activity> vScreen = Class.forName(vLaunch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity vActivity = Robolectric.buildActivity(vScreen, vLaunch).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		View vDecor = vActivity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the view must already be laid out by the
		// time this runs.
		Bitmap vScreenshot = Bitmap.createBitmap(vDecor.getWidth(), vDecor.getHeight(), Bitmap.Config.ARGB_8888);
		vDecor.draw(new Canvas(vScreenshot));
		File vFile = new File("target/screen.png");
		try (FileOutputStream vOut = new FileOutputStream(vFile)) {
			vScreenshot.compress(Bitmap.CompressFormat.PNG, 100, vOut);
		}
		System.out.println("Screen saved to " + vFile.getAbsolutePath());
	}
}
