/*
 * Static helpers over one private preferences file named "sp_caldaza". Each getter reads that file
 * and falls back to the caller's default, while strings fall back to "". Each save opens an
 * editor, writes one key, and commits synchronously, returning whether the commit succeeded.
 * PersistentConfig keeps its cookie value in this same file, so removing or clearing keys here
 * also affects that cookie.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;

public final class SharedPreferenceUtils {

	private static final String PREFERENCE_NAME = "sp_caldaza";

	/**
	 * This also removes the saved CALDAZA cookie.
	 */
	public static void cleanSharedPreference(Context context) {
		// clear() drops every key in the file, not only keys written by these helpers; commit()
		// writes to disk before returning.
		Editor editor = getSharedPreferences(context).edit();
		editor.clear();
		editor.commit();
	}

	public static boolean getBooleanValue(Context context, String key,
			boolean defaultVal) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(key, defaultVal);
	}

	public static float getFloatValue(Context context, String key,
			float defaultVal) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getFloat(key, defaultVal);
	}

	public static int getIntValue(Context context, String key, int defaultVal) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getInt(key, defaultVal);
	}

	/**
	 * Every accessor goes through this method, so all values share the one file opened in private
	 * mode.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	public static String getStringValue(Context context, String key) {
		SharedPreferences prefs = getSharedPreferences(context);
		// A missing key reads as "", which PersistentConfig treats through TextUtils.isEmpty as
		// having no saved cookie.
		return prefs.getString(key, "");
	}

	public static void removeValue(Context context, String key) {
		Editor editor = getSharedPreferences(context).edit();
		editor.remove(key);
		editor.commit();
	}

	public static boolean saveBooleanValue(Context context, String key,
			boolean value) {
		Editor editor = getSharedPreferences(context).edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean saveFloatValue(Context context, String key,
			float value) {
		Editor editor = getSharedPreferences(context).edit();
		editor.putFloat(key, value);
		return editor.commit();
	}

	public static boolean saveIntValue(Context context, String key, int value) {
		Editor editor = getSharedPreferences(context).edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public static boolean saveStringValue(Context context, String key,
			String value) {
		Editor editor = getSharedPreferences(context).edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public static boolean saveStringValues(Context context,
			HashMap<String, String> mapObject) {
		Editor editor = getSharedPreferences(context).edit();
		for (String key : mapObject.keySet()) {
			editor.putString(key, mapObject.get(key));
		}
		// All puts share one editor and are written by a single commit; an empty map still commits
		// and returns its result.
		return editor.commit();
	}

}
