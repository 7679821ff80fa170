// Stand-in for the GCM client library's base service: a RECEIVE intent started on it is a message.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only message intents are handled; registration intents, which the library's service also
		// handles, are dropped.
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(getApplicationContext(), intent);
		}
	}
}
