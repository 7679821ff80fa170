/*
 * Runnable that builds and shows a message dialog when run; the activity and message are fixed at
 * construction, and the OK button uses DismissClickListener.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows msg in an AlertDialog with an OK button that closes it; run it on the UI thread.
 */
class AlertRunnable implements Runnable {
	private final Activity activity;
	private final String msg;

	AlertRunnable(Activity activity, String msg) {
		this.activity = activity;
		this.msg = msg;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(activity).setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DismissClickListener()).show();
	}
}
