/*
 * Hosts a game screen that hooks into the CaldaZaSDK singleton. onCreate registers the login and
 * payment listeners, calls init with the game key and then the SDK's own onCreate, and builds a
 * column of buttons that each trigger one SDK call. Every lifecycle callback, configuration change
 * and activity result goes to the same singleton after the superclass call. Results reach the
 * screen only through show, which depends on log, and onCreate assigns log after init and the
 * buttons.
 */
package com.caldaza.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldaza.CaldaZaSDK;
import com.caldaza.listeners.OnLoginListener;
import com.caldaza.listeners.OnPayListener;

/** A game's host activity: it hands the SDK its lifecycle and shows what the listeners receive. */
public class ExampleGameActivity extends Activity {
	static final String GAME_KEY = "game-key-1";
	/**
	 * Last child of the button column; ExampleStart reaches the column through this view's parent.
	 */
	TextView log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final CaldaZaSDK sdk = CaldaZaSDK.getInstance();
		sdk.setOnLoginListener(new OnLoginListener() {
			@Override
			public void onLoginFailed(Exception e) {
				show("login failed: " + e.getMessage());
			}

			@Override
			public void onLoginSuccessful(String accountID, String accessToken) {
				show("login ok: account " + accountID);
			}
		});
		sdk.setOnPayListener(new OnPayListener() {
			@Override
			public void onPayFailed(Exception e) {
				show("pay failed: " + e.getMessage());
			}

			@Override
			public void onPaySuccessful(String userId, String orderId, String product, String info, String time,
					String platformPrice, String gamePrice, String state, String roleId, String areaId,
					String sandbox) {
				show("paid: order " + orderId + " " + product + " " + platformPrice);
			}
		});
		// init receives this activity and the key, and sdk.onCreate follows it, matching the
		// activity's own onCreate.
		sdk.init(this, GAME_KEY);
		sdk.onCreate();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// The order of these buttons matters: ExampleStart clicks child 0 and expects it to be
		// Login.
		addButton(root, "Login", v -> sdk.login());
		addButton(root, "Dashboard", v -> sdk.dashboard());
		addButton(root, "Payment", v -> sdk.payment());
		addButton(root, "Offer wall", v -> sdk.showOfferWall());
		// Sends fixed character details to setUserConfig on each tap.
		addButton(root, "Character", v -> sdk.setUserConfig("1", "Area 1", "7", "Knight"));
		addButton(root, "Logout", v -> sdk.logout());
		log = new TextView(this);
		root.addView(log);
		setContentView(root);
	}

	private void addButton(LinearLayout root, String text, View.OnClickListener listener) {
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(listener);
		root.addView(b);
	}

	/**
	 * Each call writes one line twice: to standard output with a "[game]" prefix, and to the
	 * on-screen log. ExampleStart also reports its progress through this method.
	 */
	void show(String line) {
		System.out.println("[game] " + line);
		log.append(line + "\n");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each lifecycle hook calls super first and then forwards the same event to the SDK
		// singleton.
		CaldaZaSDK.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CaldaZaSDK.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CaldaZaSDK.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		CaldaZaSDK.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CaldaZaSDK.getInstance().onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CaldaZaSDK.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
