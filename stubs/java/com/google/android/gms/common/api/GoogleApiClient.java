// Stand-in for Google Play services' GoogleApiClient: connect() answers on the main thread,
// connected only when a test has signed an account in (answer); otherwise it fails, by default
// with SIGN_IN_REQUIRED and a resolution, or as a test set with answerFailure.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {
	private static String signedInAccount;
	private static ConnectionResult failure;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connected;

	GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/** A test signs this account in (null: no one); connects then succeed. */
	public static void answer(String account) {
		signedInAccount = account;
		failure = null;
	}

	/** A test makes the next connects fail so. */
	public static void answerFailure(int errorCode, boolean hasResolution) {
		failure = new ConnectionResult(errorCode, hasResolution);
	}

	public static String getSignedInAccount() {
		return signedInAccount;
	}

	public static void clearSignedInAccount() {
		signedInAccount = null;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (failure == null && signedInAccount != null) {
					connected = true;
					// Only onConnected or onConnectionFailed is ever called; onConnectionSuspended
					// never is, though Play services calls it when its service connection drops.
					callbacks.onConnected(new Bundle());
				} else {
					failedListener.onConnectionFailed(failure != null ? failure
							: new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, true));
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle bundle);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private ConnectionCallbacks callbacks;
		private OnConnectionFailedListener failedListener;

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			this.failedListener = listener;
			return this;
		}

		/**
		 * Ignored, as the context and addScope are, where Play services connects only the APIs
		 * added and asks consent for the scopes added.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks, failedListener);
		}
	}
}
