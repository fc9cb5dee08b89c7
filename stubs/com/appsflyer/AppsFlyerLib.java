/*
 * Stand-in for the AppsFlyer ad-tracking SDK: nothing is sent anywhere, each call is logged.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	public static final String TAG = "AppsFlyer";
	private static String sKey;

	public static void setAppsFlyerKey(String key) {
		sKey = key;
		Log.i(TAG, "key " + key);
	}

	/**
	 * Only logs, with the key last set by setAppsFlyerKey (null before any), where the real SDK
	 * reports the launch to AppsFlyer's servers.
	 */
	public static void sendTracking(Context context) {
		Log.i(TAG, "tracking " + context.getPackageName() + " key " + sKey);
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i(TAG, "event " + eventName + " " + eventValue);
	}

	public static void onActivityResume(Activity activity) {
		Log.i(TAG, "resume " + activity.getLocalClassName());
	}

	public static void onActivityPause(Activity activity) {
		Log.i(TAG, "pause " + activity.getLocalClassName());
	}
}
