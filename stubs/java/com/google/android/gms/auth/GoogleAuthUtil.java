// Stand-in for Google's token service: an id token only for the signed-in account, naming the
// audience it was asked for.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public final class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException {
		if (accountName == null || !accountName.equals(GoogleApiClient.getSignedInAccount())) {
			throw new IOException("Account not signed in: " + accountName);
		}
		// A plain string, not the signed JWT that Google returns for an audience scope.
		return "idtoken:" + accountName + ":" + scope.substring(scope.lastIndexOf(':') + 1);
	}
}
