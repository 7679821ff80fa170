/*
 * Static helpers that read display metrics, configuration, system settings and build fields on
 * every call, with nothing cached. Screen sizes are in pixels of the current configuration, so
 * width and height swap when the device turns.
 */
package com.caldaza.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Facts about the device and its screen, sent in the CaldaZa headers and used for layout.
 */
public class DeviceUtils {

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightInPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name; when the identifier is not
	 * found (0), returns 0 instead of throwing.
	 */
	public static int getStatusBarHeightInPixels(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
	 */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width first: a 1080 by 1920 screen held upright gives "1080x1920", and turned sideways
		// gives "1920x1080".
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String getUniqueDeviceID(Context context) {
		// The system's ANDROID_ID setting, read through the content resolver.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDevice() {
		// Manufacturer and model joined by a single space.
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getOSInfo() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getSDKVersion() {
		return Utils.getSDKVersion(null);
	}

	public static String getAdvertisingID(Context context) {
		return com.caldaza.ads.utils.Utils.getAdvertisingID(context);
	}
}
