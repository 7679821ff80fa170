// Stand-in for Facebook's CallbackManager: hands the login screen's result (request code 64206)
// to the callback that LoginManager registered.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public final class CallbackManager {
	public static final int LOGIN_REQUEST_CODE = 64206;
	private FacebookCallback<LoginResult> loginCallback;

	private CallbackManager() {
	}

	public static final class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		loginCallback = callback;
	}

	/**
	 * Only a login that LoginManager started is answered: RESULT_OK with a token is a success,
	 * RESULT_OK without one an error, anything else a cancel.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null
				|| !LoginManager.getInstance().takePendingLogin()) {
			return false;
		}
		String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
		if (resultCode != Activity.RESULT_OK) {
			loginCallback.onCancel();
		} else if (token == null) {
			loginCallback.onError(new FacebookException("No access token"));
		} else {
			AccessToken accessToken = new AccessToken(token);
			AccessToken.setCurrentAccessToken(accessToken);
			loginCallback.onSuccess(new LoginResult(accessToken));
		}
		return true;
	}
}
