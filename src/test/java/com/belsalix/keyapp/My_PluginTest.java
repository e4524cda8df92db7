/*
 * Checks My_Plugin's subscription gate and helpers under Robolectric, with a fresh activity for
 * each test. The gate returns false and opens a pop-up. Without the key app, the pop-up offers the
 * store page and ends the process on OK. With the key app installed, OK launches that app and
 * passes it the game's package name. Helpers register launcher activities, check and press
 * pop-ups, read the next started intent and store the expiry preference that the validity checks
 * read.
 */
package com.belsalix.keyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class My_PluginTest {

	static final String STORE_PAGE = "market://details?id=com.belsalix.keyapp"
			+ "&referrer=utm_source%3Dexplorers-pass-app%26utm_medium%3Dpop-up";

	/**
	 * JUnit builds a new test instance for each test method, so no test shares this activity with
	 * another.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Installs an app with a launcher activity, as the device would. */
	ComponentName install(String packageName) {
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The activity plus a MAIN/LAUNCHER filter is what makes isAppInstalled report the package
		// and lets launchApp start it, as the later tests rely on.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		return main;
	}

	/** The pop-up that the gate opened, checked against strings.xml; presses OK when asked. */
	AlertDialog popup(int title, int message, boolean pressOk) {
		// Only the newest dialog is checked, so call this right after the action that opens it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		if (pressOk) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the click posted before the test asserts on its
			// effects.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dialog;
	}

	Intent nextStarted() {
		// Each call removes the intent it returns; null means nothing else was started.
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	void storeKey(String key) {
		// commit writes synchronously, so getExpiry sees the value at once; the expiry is kept
		// under "key".
		activity.getSharedPreferences(My_Plugin.PREFS_NAME, Activity.MODE_PRIVATE).edit().putString("key", key).commit();
	}

	@Test
	public void withoutKeyAppTheGateOffersTheStorePage() {
		assertFalse(My_Plugin.unityValidateSubscription(activity, "com.belsalix.Homes"));

		AlertDialog dialog = popup(R.string.NO_EL_KEY_ERROR_HEADER, R.string.NO_EL_KEY_ERROR_MESSAGE, true);
		assertEquals(activity.getString(R.string.NO_EL_KEY_ERROR_BUTTON),
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE, store.getDataString());
		// Pressing OK on this pop-up also kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void withKeyAppTheGateLaunchesItWithTheGamesPackage() {
		// The key app's package name is the same string as PREFS_NAME.
		ComponentName keyApp = install(My_Plugin.PREFS_NAME);
		assertFalse(My_Plugin.unityValidateSubscription(activity, "com.belsalix.Homes"));

		popup(R.string.NO_SUBSCRIPTION_ERROR_HEADER, R.string.NO_SUBSCRIPTION_ERROR, true);
		Intent launched = nextStarted();
		assertEquals(keyApp, launched.getComponent());
		assertEquals("com.belsalix.Homes", launched.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cancellingThePopupGoesBackToTheGame() {
		assertFalse(My_Plugin.unityValidateSubscription(activity, "com.belsalix.Homes"));

		AlertDialog dialog = popup(R.string.NO_EL_KEY_ERROR_HEADER, R.string.NO_EL_KEY_ERROR_MESSAGE, false);
		// Cancelling instead of pressing OK starts nothing and leaves the game running.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(nextStarted());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pastOrUnparsableExpiryIsNotValid() {
		// Set 60000 below getEpochTime, so it has already passed: getExpiry returns the stored
		// number unchanged, yet the subscription is not valid.
		long past = My_Plugin.getEpochTime() - 60000;
		storeKey(String.valueOf(past));
		assertEquals(past, My_Plugin.getExpiry(activity));
		assertFalse(My_Plugin.hasValidSubscription(activity));

		storeKey("next year");
		// A value that does not parse as a number reads as expiry 0, which is also not valid.
		assertEquals(0, My_Plugin.getExpiry(activity));
		assertFalse(My_Plugin.hasValidSubscription(activity));
	}

	@Test
	public void launchAppStartsTheAppOrItsStorePage() {
		assertFalse(My_Plugin.isAppInstalled(activity, My_Plugin.PREFS_NAME));
		// Not installed, so launchApp falls back to the store page.
		My_Plugin.launchApp(activity, My_Plugin.PREFS_NAME, "");
		assertEquals(STORE_PAGE, nextStarted().getDataString());

		ComponentName homes = install("com.belsalix.Homes");
		assertTrue(My_Plugin.isAppInstalled(activity, "com.belsalix.Homes"));
		My_Plugin.launchApp(activity, "com.belsalix.Homes", "level 2");
		Intent launched = nextStarted();
		assertEquals(homes, launched.getComponent());
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// the launched app reads the string it was passed
		Activity homesActivity = Robolectric.buildActivity(Activity.class, launched).setup().get();
		// getArgument reads back, from the launched activity's intent, the string given to
		// launchApp.
		assertEquals("level 2", My_Plugin.getArgument(homesActivity));
	}

	@Test
	public void installTimeOfKnownAndUnknownPackages() throws Exception {
		PackageInfo homes = new PackageInfo();
		homes.packageName = "com.belsalix.Homes";
		// Epoch milliseconds, the unit Date's constructor takes, so getInstallTime returns
		// firstInstallTime as a Date.
		homes.firstInstallTime = 1500000000000L;
		homes.applicationInfo = new ApplicationInfo();
		homes.applicationInfo.packageName = homes.packageName;
		File apk = File.createTempFile("homes", ".apk");
		apk.deleteOnExit();
		homes.applicationInfo.sourceDir = apk.getPath();
		PackageManager pm = activity.getPackageManager();
		shadowOf(pm).installPackage(homes);

		assertEquals(new Date(1500000000000L), My_Plugin.getInstallTime(pm, "com.belsalix.Homes"));
		// An unknown package gives null rather than an exception.
		assertNull(My_Plugin.getInstallTime(pm, "com.belsalix.unknown"));
	}

	@Test
	public void deviceLanguageIsTheDefaultLocale() {
		Locale.setDefault(Locale.CANADA_FRENCH);
		// The result has Locale.toString's form, with language and country joined by an
		// underscore.
		assertEquals("fr_CA", My_Plugin.deviceLanguage());
	}

	@Test
	public void backupTellsBackupManagerDataChanged() {
		My_Plugin.backup(activity);
		// backup goes through the static backupManager field, which is checked here through its
		// shadow.
		assertTrue(shadowOf(My_Plugin.backupManager).isDataChanged());
	}

	@Test
	public void finishEndsTheGame() {
		My_Plugin.finish(activity);
		assertTrue(activity.isFinishing());
	}
}
