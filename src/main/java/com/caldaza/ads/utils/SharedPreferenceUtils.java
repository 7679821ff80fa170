/*
 * Reads and writes int and string values in one private preferences file named by PREFERENCE_NAME,
 * so every caller shares the same store. Saves use commit, which writes synchronously and returns
 * whether the write succeeded. A missing string reads as empty and a missing int as the given
 * default.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferenceUtils {

	private static final String PREFERENCE_NAME = "ads_caldaza";

	public static int getIntValue(Context context, String key, int defValue) {
		return getSharedPreferences(context).getInt(key, defValue);
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	public static String getStringValue(Context context, String key) {
		return getSharedPreferences(context).getString(key, "");
	}

	public static boolean saveIntValue(Context context, String key, int value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public static boolean saveStringValue(Context context, String key,
			String value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putString(key, value);
		return editor.commit();
	}
}
