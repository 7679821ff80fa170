// Stand-in for Google+ sign-in: the account is the one a test signed in through GoogleApiClient.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
	public static final Object API = new Object();
	public static final Account AccountApi = new Account();

	public static final class Account {
		public String getAccountName(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient must be connected.");
			}
			return GoogleApiClient.getSignedInAccount();
		}

		public void clearDefaultAccount(GoogleApiClient client) {
			GoogleApiClient.clearSignedInAccount();
		}
	}
}
