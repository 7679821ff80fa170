/*
 * Handles push messages from GCM. onMessage parses the "id" extra as an integer and records it
 * through Utils.addNtf. It then sends a local broadcast with category "gcm" on the
 * "com.caldaza.broadcast" action. register and destroy wrap GCMRegistrar using the application
 * context.
 */
package com.caldaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.caldaza.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Receives the game's push messages: a message's notification id ("id") is kept as pending and
 * the "gcm" broadcast tells the SDK to badge and shake the float button.
 */
public class CaldaZaGCMIntentService extends GCMBaseIntentService {
	private static final String TAG = CaldaZaGCMIntentService.class.getSimpleName();

	public static void register(Activity activity) {
		GCMRegistrar.register(activity.getApplicationContext());
	}

	public static void destroy(Activity activity) {
		GCMRegistrar.onDestroy(activity.getApplicationContext());
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String id = intent.getStringExtra("id");
		Log.i(TAG, "onMessage: id=" + id);
		try {
			// A missing or non-numeric id only skips the record; the broadcast below is still
			// sent.
			Utils.addNtf(context, Integer.parseInt(id));
		} catch (NumberFormatException e) {
			Log.w(TAG, "no notification id");
		}
		Intent gcm = new Intent("com.caldaza.broadcast");
		gcm.putExtra("category", "gcm");
		LocalBroadcastManager.getInstance(context).sendBroadcast(gcm);
	}
}
