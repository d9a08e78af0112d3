package com.dalrevo.mHealth;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Android refuses GpsStatus listeners only to apps that target R or later; Robolectric's location
 * manager refuses them on every app from API 31. This one lets an older target add and remove them,
 * as a phone does (no GPS status events are simulated).
 */
@Implements(LocationManager.class)
public class GpsStatusOnOldTargets extends ShadowLocationManager {

	private static boolean oldTarget() {
		// R itself still counts as an old target.
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R;
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener pListener) {
		// An old target's listener is accepted without being registered, so it is never called
		// back.
		return oldTarget() || super.addGpsStatusListener(pListener);
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener pListener) {
		// Nothing was registered for old targets, so there is nothing to remove.
		if (!oldTarget())
			super.removeGpsStatusListener(pListener);
	}
}
