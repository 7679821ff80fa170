/*
 * Callback with two outcomes: an exception, or the account ID and token.
 */
package com.caldaza.listeners;

/**
 * Told by CaldaZaSDK how a login ended.
 */
public interface OnLoginListener {
	void onLoginFailed(Exception e);

	void onLoginSuccessful(String accountID, String accessToken);
}
