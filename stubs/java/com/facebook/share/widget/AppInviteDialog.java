// Stand-in for Facebook's app invite dialog: keeps the last content shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {
	private static AppInviteContent lastShown;

	public static boolean canShow() {
		// Always true, where the SDK checks whether the dialog can be shown.
		return true;
	}

	public static void show(Activity activity, AppInviteContent content) {
		lastShown = content;
	}

	public static AppInviteContent getLastShown() {
		return lastShown;
	}
}
