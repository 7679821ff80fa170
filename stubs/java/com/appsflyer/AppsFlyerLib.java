// Stand-in for the AppsFlyer tracking library: sends nothing, keeps what it was given.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
	public static String devKey;
	public static Context trackingContext;
	public static Activity resumed;
	public static String lastEvent;
	public static Map<String, Object> lastEventValues;

	public static void setAppsFlyerKey(String key) {
		devKey = key;
	}

	public static void sendTracking(Context context) {
		trackingContext = context;
	}

	public static void onActivityResume(Activity activity) {
		resumed = activity;
	}

	public static void onActivityPause(Activity activity) {
		resumed = null;
	}

	/**
	 * Only keeps the latest name and values, each call overwriting them; the real library sends
	 * the event to AppsFlyer.
	 */
	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		lastEvent = eventName;
		lastEventValues = eventValues;
	}
}
