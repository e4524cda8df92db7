package com.belsalix.keyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Stand-in for a Unity game, which calls the plug-in at start with its current activity.
 * Robolectric stands in for the Android device. Run: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void startGame() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Called once at start with the current activity; false means a pop-up is now showing.
		boolean valid = My_Plugin.unityValidateSubscription(activity, "com.belsalix.Homes");
		System.out.println("unityValidateSubscription: " + valid);

		// The pop-up is only looked up when the gate refused.
		if (!valid) {
			AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("Pop-up title: " + shadowOf(popup).getTitle());
			System.out.println("Pop-up message: " + shadowOf(popup).getMessage());
		}
	}
}
