// Stand-in for Facebook's LoginManager: a login opens a placeholder screen for result 64206;
// no one signs in until a test answers through answer(token) and onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public final class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
	public static final String EXTRA_TOKEN = "access_token";
	private static final LoginManager INSTANCE = new LoginManager();
	private FacebookCallback<LoginResult> callback;
	private boolean pendingLogin;

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
		callbackManager.registerLoginCallback(callback);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		pendingLogin = true;
		try {
			// Starts a placeholder action instead of the SDK's login screen, so a login ends in an
			// error unless some activity answers that action.
			activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("permissions",
					permissions.toArray(new String[0])), CallbackManager.LOGIN_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			pendingLogin = false;
			callback.onError(new FacebookException(e.getMessage()));
		}
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public boolean takePendingLogin() {
		boolean pending = pendingLogin;
		pendingLogin = false;
		return pending;
	}

	/**
	 * A test answers for the user: the result data of a login that gives this token.
	 */
	public static Intent answer(String token) {
		return new Intent().putExtra(EXTRA_TOKEN, token);
	}
}
