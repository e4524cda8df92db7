package com.belsalix.keyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

public class My_Plugin {
	
	public static final String PREFS_NAME="com.belsalix.keyapp";
	
	
	/**
	 * Placeholder for setting up SharedPreferences backup; does nothing.
	 */
	public static void initSharedPreferencesBackup() {
	
	}
	
	static BackupManager backupManager;
	
	/**
	 * Lets backup know that there's stuff to save
	 * Backup services will come and read and store the prefs after this. it is asynchronous!
	 */
	public static void backup(Activity act) {
		Context ctx=act.getApplicationContext();
		
		if (backupManager == null) {
			// Created once from the application context, so the shared instance does not hold on
			// to the activity.
			backupManager= new BackupManager(ctx);
		}
		
		backupManager.dataChanged();
	}

	/**
	 * Returns true if the stored subscription expiry is later than the current epoch time.
	 * Make sure your system time is set using the internet, in case people try to change it.
	 */
	public static boolean hasValidSubscription(Activity act) {
		// Strictly greater: an expiry equal to the current millisecond already counts as expired.
		// Both values are milliseconds since the epoch.
		return (getExpiry(act) > getEpochTime());
	}
	
	
	/**
	 * Returns whether an application with this packagename (aka android appID) has a launch intent
	 */
	public static boolean isAppInstalled(Activity act, String packagename) {
		Context ctx=act.getApplicationContext();
		PackageManager pm = ctx.getPackageManager();
		// This is also null for an installed package that has no launcher activity, so such an app
		// counts as not installed.
		Intent launchIntent = pm.getLaunchIntentForPackage(packagename);
		
		return(launchIntent != null);
	}
	
		
	/**
	 *  Returns the device's language, ex. en_US
	 */
	public static String deviceLanguage() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * If the subscription is valid, returns true. Otherwise:
	 * 
	 	1. Is the key app installed?
			If No, open a popup.
			OK - opens the Google Play store at the key app's page.
			After launching, this app's process is killed so Unity doesn't think the game is still running.
			Cancel - goes back to the Unity game.
		2. If it is installed, the subscription is not valid; open a popup.
			OK - opens the key app, passing unityPackageName as an extra.
			After launching, this app's process is killed.
			Cancel - goes back to the Unity game.
	 *
	 * @param activity the current activity
	 * @param unityPackageName the packageName of the current Unity App. No way to get it in Java code directly, so must pass it in.
	 * @return true if valid, false if not and the popup has opened
	 */
	public static boolean unityValidateSubscription(final Activity activity, final String unityPackageName) {
		if (hasValidSubscription(activity)) {
			return true;
		} else {
			
			// PREFS_NAME doubles as the key app's package id, so this asks whether the key app can
			// be launched.
			if (!isAppInstalled(activity, PREFS_NAME)) {
								
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.NO_EL_KEY_ERROR_HEADER)
						.setMessage(R.string.NO_EL_KEY_ERROR_MESSAGE)
						.setPositiveButton(R.string.NO_EL_KEY_ERROR_BUTTON, new AlertDialog.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int id) {
								// The key app has no launch intent here, so launchApp opens its
								// store page and sends an empty extra.
								launchApp(activity, PREFS_NAME, "");
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.NO_SUBSCRIPTION_ERROR_HEADER)
						.setMessage(R.string.NO_SUBSCRIPTION_ERROR)
						.setPositiveButton(R.string.NO_SUBSCRIPTION_BUTTON, new AlertDialog.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int id) {
								launchApp(activity, PREFS_NAME, unityPackageName);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// show() does not block. The result is false right away and the button choice is
			// handled later in the listeners.
			return false;
		}
	}
		
	/**
	 * Returns the expiration time in milliseconds since Jan 1, 1970 midnight
	 * 
	 * @return the stored expiry, or 0 if it can't be parsed
	 */
	public static long getExpiry(Activity act) {
		long num = 0;
		String numString = getPreferenceString(act, "key");
		try {
			// An empty value (missing key) or an "Error: ..." string throws here and leaves num at
			// 0. Any current time is later than 0, so the subscription check fails.
			num = Long.parseLong(numString);
		} catch(NumberFormatException nfe) {
			System.out.println("NumberFormatException: " + nfe.getMessage());
		}
		
		return num;
	}
	
	
	/**
	 * Ends this game. Good for making sure you don't have two apps open.
	 */
	public static void finish(Activity act) {
		act.finish();
	}
	
	/**
	 * Returns epoch time in milliseconds since jan 1 1970 midnight.
	 * Make sure your system time is set using the internet, in case people try to change it.
	 * 
	 * @return current epoch time in milliseconds since midnight Jan 1 1970.
	 */
	public static long getEpochTime() {
		return System.currentTimeMillis();
	}
	
	
	/**
	 * Gets the Date the app was installed, falling back to the APK's modification time.
	 * @param pm The PackageManager of the device running the app
	 * @param packageName The package name of the app on the device
	 * @return Date that the app was installed, null if unknown
	 */
	@SuppressWarnings("unused")
	public static Date getInstallTime(PackageManager pm, String packageName) {
        // Install time is preferred. The APK file's modification time is used only when it is
        // null.
        return firstNonNull(installTimeFromPackageManager(pm, packageName),
        		apkUpdateTime(pm, packageName));
	}

	private static Date apkUpdateTime(PackageManager pm, String packageName) {
		Date apkDate = null;
		
		try {
	        ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
	        File file = new File(info.sourceDir);
	        if (file.exists()) {
	        	apkDate = new Date(file.lastModified());
	        }
		} catch (PackageManager.NameNotFoundException e) {}
		
		return apkDate;
	}

	private static Date installTimeFromPackageManager(PackageManager pm,
			String packageName) {
		Date packageDate = null;
		PackageInfo packageInfo;
		Field installTime;
		long dateMs;
		
	    try {
	        // Looked up by reflection, so a PackageInfo without this field gives
	        // NoSuchFieldException and a null result instead of a crash.
	        installTime = PackageInfo.class.getField("firstInstallTime");
	        packageInfo = pm.getPackageInfo(packageName, 0);
	        dateMs = installTime.getLong(packageInfo); 
	        packageDate = new Date(dateMs);
	    } catch (PackageManager.NameNotFoundException e) {
	    } catch (IllegalAccessException e) {
	    } catch (NoSuchFieldException e) {
	    } catch (IllegalArgumentException e) {
	    } catch (SecurityException e) {
	    }
		return packageDate;
	}

	
	/**
	 * Get the first non-null instance from an array.
	 * @param objects dates to check
	 * @return first non-null date in the array, null if none found
	 */
	private static Date firstNonNull(Date... objects)
	{
	    for (Date object : objects)
	    {
	        if (object != null) return object;
	    }
	    return null;
	}
	
	/**
	 * Launches the given app, or opens its store page if it isn't installed, then kills this process.
	 * 
	 * @param act
	 * @param appId package name of the app to launch
	 * @param additionalArg string to send to the app as an additional argument
	 */
	public static void launchApp(Activity act, String appId, String additionalArg) {
		
		Context ctx=act.getApplicationContext();
		PackageManager pm = ctx.getPackageManager();
		
		Intent appIntent = pm.getLaunchIntentForPackage(appId);
		
		if (appIntent == null) {
			// It's not installed!
			String campaign = act.getApplicationContext().getPackageName();
			
			// Checks are case-sensitive substrings of this app's package name, and the first match
			// wins. If nothing matches, the package name itself becomes the campaign.
			if (campaign.contains("keyapp")) {
				campaign="explorers-pass-app";
			} else if (campaign.contains("Homes")) {
				campaign="EL03-homes-app";
			} else if (campaign.contains("machines")) {
				campaign="EL04-simple-machines-app";
			} else if (campaign.contains("Earth")) {
				campaign="EL05-earth-app";
			} else if (campaign.contains("weather")) {
				campaign="EL06-weather-app";
			} else if (campaign.contains("Skyscrapers")) {
				campaign="EL07-skyscrapers-app";
			}
			
			// This is used if we need to open the APK in the store since we don't have it installed
			String apurl = "market://details?id=" + appId + "&referrer=utm_source%3D" + campaign + "%26utm_medium%3Dpop-up";
			appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apurl));
			
			System.out.println("URL: " + apurl);
			
		}
		
		// Needed because the activity is started from the application context, not from an
		// activity.
		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Set on both the launch intent and the store intent. The receiving app reads it the way
		// getArgument does.
		appIntent.putExtra(Intent.EXTRA_TEXT, additionalArg);
		
		ctx.startActivity(appIntent);
		int myPid = android.os.Process.myPid();
		// Ends this process right after startActivity, so every caller's own code stops here too.
		android.os.Process.killProcess(myPid);
	}
	
	/**
	 * Returns the string argument
	 */
	public static String getArgument(Activity act) {
		return act.getIntent().getStringExtra(Intent.EXTRA_TEXT);
	}

	public static String getPreferenceString(Activity act, String codeKey) {
		String result="";
		try {
			Context sharedContext = getSharedContext(act);
			SharedPreferences prefs = sharedContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			
			result=prefs.getString(codeKey, "");
		} catch (PackageManager.NameNotFoundException e) {
			// This text never parses as a long, so getExpiry falls back to 0 and the subscription
			// counts as invalid.
			result="Error: "+e.toString();
		}
		return result;
	}

	static Context getSharedContext(Activity act) throws PackageManager.NameNotFoundException {
		Context ctx=act.getApplicationContext();
		// Reads the key app's package context so its preferences file can be opened. Throws
		// NameNotFoundException when that package is absent.
		return ctx.createPackageContext(PREFS_NAME, Context.CONTEXT_INCLUDE_CODE);
	}

}
