// Stand-in for the GCM client library's registrar: no push service here, it keeps who registered.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	public static Context registered;

	public static void register(Context context, String... senderIds) {
		registered = context;
	}

	public static void onDestroy(Context context) {
		registered = null;
	}
}
