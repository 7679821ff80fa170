// Stand-in for Google Analytics: sends nothing, keeps the tracking id it was given.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	public static String trackingId;
	private static GoogleAnalytics instance;

	public static GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String id) {
		trackingId = id;
		return new Tracker();
	}
}
