/*
 * Keeps one float-button overlay tied to whichever activity CaldaZaSDK.activity holds, along with
 * one-shot starters for the AppsFlyer, Google Analytics and AdWords trackers. getOverlay creates
 * the overlay lazily and replaces it when the activity changes. The show, notify and update
 * methods go through getOverlay, while hideFloatButton works only on an overlay that already
 * exists. The button's position is kept in shared preferences between a hide and the next show.
 * Each tracker reads its settings from stored preferences and does nothing when they are absent or
 * not valid JSON.
 */
package com.caldaza;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.caldaza.gui.floatbutton.CaldaZaOverlayView;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;

/**
 * The float button of the game's activity (one overlay at a time) and the trackers started at init.
 */
public class CaldaZaHelper {
	private static final String TAG = CaldaZaHelper.class.getSimpleName();
	/**
	 * The overlay and the activity it was built for always change together in getOverlay.
	 */
	private static CaldaZaOverlayView overlay;
	private static Activity overlayActivity;

	/**
	 * Returns null while no activity is set, so every caller checks for null.
	 */
	private static CaldaZaOverlayView getOverlay() {
		Activity activity = CaldaZaSDK.activity;
		if (activity == null) {
			return null;
		}
		// The overlay belongs to one activity: a new init gets a new one.
		if (overlay == null || overlayActivity != activity) {
			if (overlay != null) {
				overlay.dismiss();
			}
			overlay = new CaldaZaOverlayView(activity);
			overlayActivity = activity;
		}
		return overlay;
	}

	public static void showFloatButton() {
		CaldaZaOverlayView view = getOverlay();
		if (view != null && !view.isShowing()) {
			Activity activity = overlayActivity;
			// With no saved position the button goes to the right edge at half the screen height;
			// on a 1080x1920 screen that is show(1080, 960).
			view.show(SharedPreferenceUtils.getIntValue(activity, "shared_pref_float_button_x",
					DeviceUtils.getScreenWidthInPixels(activity)),
					SharedPreferenceUtils.getIntValue(activity, "shared_pref_float_button_y",
							DeviceUtils.getScreenHeightInPixels(activity) / 2));
		}
	}

	public static void hideFloatButton() {
		if (overlay != null) {
			// Where the button was is where it shows again; a dismissed one keeps the spot it saved.
			if (overlay.isShowing() && overlayActivity == CaldaZaSDK.activity) {
				SharedPreferenceUtils.saveIntValue(overlayActivity, "shared_pref_float_button_x", overlay.getFloatButtonX());
				SharedPreferenceUtils.saveIntValue(overlayActivity, "shared_pref_float_button_y", overlay.getFloatButtonY());
			}
			overlay.hide();
		}
	}

	public static void notifyFloatButton() {
		CaldaZaOverlayView view = getOverlay();
		if (view != null) {
			view.updateMenu();
			// Refreshes the menu, then vibrates. Unlike showFloatButton, this builds an overlay
			// even when none is showing.
			view.viberate();
		}
	}

	public static void updateFloatButtonMenu() {
		CaldaZaOverlayView view = getOverlay();
		if (view != null) {
			view.updateMenu();
		}
	}

	/** shared_pref_af_info: {"dev_key":..} */
	public static void initAppsFlyer(Context context) {
		try {
			String info = SharedPreferenceUtils.getStringValue(context, "shared_pref_af_info");
			if (Utils.isJSONValid(info)) {
				// getString throws when dev_key is missing; the catch logs the error and no
				// tracking is sent.
				AppsFlyerLib.setAppsFlyerKey(new JSONObject(info).getString("dev_key"));
				AppsFlyerLib.sendTracking(context.getApplicationContext());
			}
		} catch (Exception e) {
			Log.e(TAG, "initAppsFlyer", e);
		}
	}

	public static void initGoogleAnalytics(Context context) {
		String gaId = Utils.getGAID(context);
		if (!TextUtils.isEmpty(gaId)) {
			// Only a non-empty GA id creates a tracker, and automatic activity tracking is
			// switched on for it.
			GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(gaId)
					.enableAutoActivityTracking(true);
		}
	}

	/** shared_pref_adwords_info: {"conversion_id":..,"label":..,"value":..} */
	public static void initAdwords(Context context) {
		try {
			String info = SharedPreferenceUtils.getStringValue(context, "shared_pref_adwords_info");
			if (Utils.isJSONValid(info)) {
				JSONObject json = new JSONObject(info);
				// conversion_id and label are required, and value defaults to "0". The final false
				// is the repeatable flag of the report.
				AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(),
						json.getString("conversion_id"), json.getString("label"),
						json.optString("value", "0"), false);
			}
		} catch (Exception e) {
			Log.e(TAG, "initAdwords", e);
		}
	}
}
