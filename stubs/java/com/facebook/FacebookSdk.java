// Stand-in for the Facebook SDK's entry point: talks to no one.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	/**
	 * Empty body, where the SDK's call initializes the SDK.
	 */
	public static void sdkInitialize(Context context) {
	}

	public static void setApplicationId(String id) {
	}
}
