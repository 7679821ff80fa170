// Stand-in for a Google Analytics tracker: keeps whether screens are tracked.
package com.google.android.gms.analytics;

public class Tracker {
	public static boolean autoActivityTracking;

	public void enableAutoActivityTracking(boolean enabled) {
		autoActivityTracking = enabled;
	}
}
