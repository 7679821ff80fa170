// Stand-in for Google Play services' ConnectionResult: a resolution opens a placeholder
// account screen for result; a test answers it through onActivityResult.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;
	public static final String ACTION_RESOLVE = "com.google.android.gms.stub.RESOLVE";
	private final int errorCode;
	private final boolean resolution;

	public ConnectionResult(int errorCode, boolean hasResolution) {
		this.errorCode = errorCode;
		this.resolution = hasResolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return resolution;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!resolution) {
			throw new IntentSender.SendIntentException("No resolution");
		}
		try {
			// Starts a placeholder action, not Play services' resolution PendingIntent, so a
			// result comes back only if some activity answers that action.
			activity.startActivityForResult(new Intent(ACTION_RESOLVE).putExtra("error_code", errorCode), requestCode);
		} catch (ActivityNotFoundException e) {
			throw new IntentSender.SendIntentException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
