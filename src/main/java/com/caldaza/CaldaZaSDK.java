/*
 * Implements a singleton facade that a host game activity drives through its lifecycle callbacks.
 * It opens login, dashboard and payment screens in CaldaZaActivity, manages a popup ad, an offer
 * wall and a floating button, and routes login and payment results to listeners. Components talk
 * through local broadcasts on the action "com.caldaza.broadcast", with the kind of message in the
 * "category" extra. init must run first, since every other method uses the stored activity and ad
 * objects. Then onCreate registers the global receiver, and onResume requests game info when none
 * is stored. When the global receiver gets "getGameInfo" with non-empty info, it loads the ads and
 * sets isInitDone, which gates the user-facing entry points.
 */
package com.caldaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.caldaza.ads.AdListener;
import com.caldaza.ads.FullScreenAd;
import com.caldaza.ads.OfferWall;
import com.caldaza.exceptions.CaldaZaLoginException;
import com.caldaza.exceptions.CaldaZaPaymentException;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.js.CmdLogin;
import com.caldaza.js.CmdPayment;
import com.caldaza.listeners.OnLoginListener;
import com.caldaza.listeners.OnPayListener;
import com.caldaza.utils.Constants;
import com.caldaza.utils.LocaleUtils;
import com.caldaza.utils.NetUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class CaldaZaSDK {

	/**
	 * Created lazily by the first getInstance call and shared from then on.
	 */
	private static CaldaZaSDK INSTANCE = null;
	private static final String TAG = CaldaZaSDK.class.getSimpleName();
	/**
	 * Set true only in the global receiver's getGameInfo branch once game info is non-empty, and
	 * reset to false in onResume when stored info is empty. While false, login, dashboard and
	 * payment only show a loading dialog.
	 */
	private static boolean isInitDone = false;

	private OnLoginListener mOnLoginListener;
	private OnPayListener mOnPayListener;
	/**
	 * Static and package-visible, assigned by init. Every method uses it as its Context.
	 */
	static Activity activity;

	/**
	 * Both ad objects are built in init, but they get their ad unit id and start loading only
	 * after game info arrives.
	 */
	private FullScreenAd popupAd;
	private OfferWall offerWall;

	private CaldaZaSDK() {
	}

	/**
	 * The sensor fields are filled in onCreate. accelerometerPresent guards listener registration
	 * in onResume and onPause.
	 */
	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	private boolean accelerometerPresent;

	/**
	 * Applies the same gates as dashboard(), but passes the "items" array of data as the KEY_DATA
	 * string. It throws JSONException when "items" is missing or not an array; the message
	 * receiver catches that and falls back to dashboard().
	 */
	private void dashboard(JSONObject data) throws JSONException {
		Log.i(TAG, "dashboard:" + data.toString());
		if (!isInitDone) {
			Utils.showLoading(activity, "Please wait", "Connecting to server");
		} else if (!Utils.isDashboardEnabled(activity)) {
			Toast.makeText(activity, "This function is disabled",
					Toast.LENGTH_SHORT).show();
		} else if (!Utils.checkLoginLocal(activity)) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT)
					.show();
		} else {
			CaldaZaHelper.hideFloatButton();
			Intent sIntent = new Intent(activity, CaldaZaActivity.class);
			sIntent.putExtra(CaldaZaActivity.KEY_DATA, data.getJSONArray(
					"items").toString());
			activity.startActivity(sIntent);
			// Any open popup ad or offer wall is closed after the dashboard activity is started.
			if (popupAd.isShowing()) {
				popupAd.close();
			}
			if (offerWall.isShowing()) {
				offerWall.close();
			}
		}
	}

	public static CaldaZaSDK getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CaldaZaSDK();
		}
		return INSTANCE;
	}

	/**
	 * Reports stored account id and token when Utils.checkLoginRemote returns true. Otherwise it
	 * logs out first, so local login state is cleared before onLoginFailed runs. Called on the
	 * "login" broadcast and right after init completes for a locally logged-in user.
	 */
	private void handleLogin() {
		if (Utils.checkLoginRemote(activity)) {
			mOnLoginListener.onLoginSuccessful(Utils.getMobAccountId(activity),
					Utils.getMobAccessToken(activity));
		} else {
			logout();
			mOnLoginListener.onLoginFailed(new CaldaZaLoginException(
					"Unable to login to CaldaZa server"));
		}
	}

	/**
	 * Sends two broadcasts. This class's receivers ignore "dashboard_close". The "float_button"
	 * one reaches mMessageReceiver only between onResume and onPause, where it may show the button
	 * again.
	 */
	public void close() {
		Intent intent = new Intent("com.caldaza.broadcast");
		intent.putExtra("category", "dashboard_close");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

		Intent floatButton = new Intent("com.caldaza.broadcast");
		floatButton.putExtra("category", "float_button");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(floatButton);
	}

	/**
	 * Gates in order: init not done shows a loading dialog, a disabled dashboard shows a toast,
	 * and no local login shows a toast. Only when all pass does it hide the float button and open
	 * CaldaZaActivity, without KEY_DATA.
	 */
	public void dashboard() {
		Log.i(TAG, "dashboard");
		if (!isInitDone) {
			Utils.showLoading(activity, "Please wait", "Connecting to server");
		} else if (!Utils.isDashboardEnabled(activity)) {
			Toast.makeText(activity, "This function is disabled",
					Toast.LENGTH_SHORT).show();
		} else if (!Utils.checkLoginLocal(activity)) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT)
					.show();
		} else {
			CaldaZaHelper.hideFloatButton();
			Intent sIntent = new Intent(activity, CaldaZaActivity.class);
			activity.startActivity(sIntent);
			if (popupAd.isShowing()) {
				popupAd.close();
			}
			if (offerWall.isShowing()) {
				offerWall.close();
			}
		}
	}

	/**
	 * Default listeners are installed only when none is set, so a listener set before init is
	 * kept. Calling init again replaces both ad objects with new ones.
	 */
	public void init(Activity a, String gameKey) {
		Log.i(TAG, "CaldaZaSDK");
		activity = a;
		if (mOnLoginListener == null) {
			mOnLoginListener = mDefaultOnLoginListener;
		}
		if (mOnPayListener == null) {
			mOnPayListener = mDefaultOnPayListener;
		}
		Utils.setAppKey(activity, gameKey);
		popupAd = new FullScreenAd(activity);
		offerWall = new OfferWall(activity);
	}

	/**
	 * If the user is already logged in locally, nothing happens, because there is no branch for
	 * that case. KEY_DATA is a one-element, single-quoted JSON-like array whose action is
	 * Constants.URL_USER.
	 */
	public void login() {
		Log.i(TAG, "login");
		if (!isInitDone) {
			Utils.showLoading(activity, "Please wait", "Connecting to server");
		} else if (!Utils.checkLoginLocal(activity)) {
			CaldaZaHelper.hideFloatButton();
			Intent sIntent = new Intent(activity, CaldaZaActivity.class);
			sIntent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'"
					+ Constants.URL_USER + "'}]");
			sIntent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR,
					false);
			sIntent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
			activity.startActivity(sIntent);
			if (popupAd.isShowing()) {
				popupAd.close();
			}
			if (offerWall.isShowing()) {
				offerWall.close();
			}
		}
	}

	/**
	 * Listeners are not notified here. handleLogin reports the failure itself after calling this.
	 */
	public void logout() {
		Log.i(TAG, "logout");
		CmdLogin.getInstance().logout(activity);
		CaldaZaHelper.hideFloatButton();
	}

	/**
	 * Request codes 0 and 64206 go to CmdLogin, and codes 1, 2, 3 and 10001 go to CmdPayment.
	 * Other codes are ignored. Exceptions from either handler are printed and swallowed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult:requestCode=" + requestCode
				+ ";resultCode=" + resultCode);

		switch (requestCode) {
		case 0:
		case 64206:
			try {
				CmdLogin.getInstance().handleActivityResult(activity,
						requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 1:
		case 2:
		case 3:
		case 10001:
			try {
				CmdPayment.getInstance().handleResult(activity, requestCode,
						resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged");
	}

	/**
	 * The global receiver is registered here and removed only in onDestroy, so getGameInfo, login
	 * and payment broadcasts are handled even while the activity is paused.
	 */
	public void onCreate() {
		Log.i(TAG, "onCreate");
		LocalBroadcastManager.getInstance(activity.getApplicationContext())
				.registerReceiver(mGlobalMessageReceiver,
						new IntentFilter("com.caldaza.broadcast"));

		// The CookieSyncManager instance must exist before onResume and onPause call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(activity.getBaseContext());

		// Accelerometer
		sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);
		// Only the first accelerometer is used. With none, accelerometerPresent stays false and
		// the flip listener is never registered.
		List<Sensor> listOfSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (listOfSensors.size() > 0) {
			accelerometerPresent = true;
			accelerometerSensor = listOfSensors.get(0);
		}
		else {
			accelerometerPresent = false;
		}

		// Registrar para recibir mensajes remotos
		CaldaZaGCMIntentService.register(activity);

	}

	/**
	 * Clears session and persistent WebView cookies, ending any web login. All steps share one try
	 * block, so an exception from an earlier step skips the later ones.
	 */
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		try {
			Log.i(TAG, "removeAllCookie");
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();

			CaldaZaGCMIntentService.destroy(activity);
			LocalBroadcastManager.getInstance(activity.getApplicationContext())
					.unregisterReceiver(mGlobalMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes onResume: it stops cookie sync, unregisters the flip listener and removes
	 * mMessageReceiver, so float_button, gcm, dashboard and ad broadcasts are not handled while
	 * paused.
	 */
	public void onPause() {
		Log.i(TAG, "onPause");
		AppsFlyerLib.onActivityPause(activity);
		CookieSyncManager.getInstance().stopSync();
		CaldaZaHelper.hideFloatButton();
		if (accelerometerPresent)
		{
			sensorManager.unregisterListener(accelerometerListener);
		}
		LocalBroadcastManager.getInstance(activity.getApplicationContext())
				.unregisterReceiver(mMessageReceiver);
	}

	public void onResume() {
		Log.i(TAG, "onResume");
		// With empty stored game info, isInitDone drops to false until the global receiver's
		// getGameInfo branch sets it again.
		if (TextUtils.isEmpty(Utils.getGameInfo(activity))) {
			isInitDone = false;
			Utils.getGameInfoRemote(activity);
		}
		// Registered before the float_button broadcast below so that the broadcast can reach it.
		LocalBroadcastManager.getInstance(activity.getApplicationContext())
				.registerReceiver(mMessageReceiver,
						new IntentFilter("com.caldaza.broadcast"));

		CookieSyncManager.getInstance().startSync();

		Intent intent = new Intent("com.caldaza.broadcast");
		intent.putExtra("category", "float_button");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

		if (accelerometerPresent)
		{
			sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		AppsFlyerLib.onActivityResume(activity);
	}

	public void onStart() {
		Log.i(TAG, "onStart");
	}

	public void onStop() {
		Log.i(TAG, "onStop");
		CaldaZaHelper.hideFloatButton();
	}

	public void payment() {
		payment(null);
	}

	/**
	 * A non-empty state is appended as is. For example, state "abc" opens Constants.URL_PAYMENT +
	 * "?state=abc", while null or "" leaves the URL bare.
	 */
	public void payment(String state) {
		Log.i(TAG, "payment:" + state);
		if (!isInitDone) {
			Utils.showLoading(activity, "Please wait", "Connecting to server");
		} else if (!Utils.checkLoginLocal(activity)) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT)
					.show();
		} else {
			CaldaZaHelper.hideFloatButton();
			String url = Constants.URL_PAYMENT;
			if (!TextUtils.isEmpty(state)) {
				url += "?state=" + state;
			}
			Log.d(TAG, url);

			Intent sIntent = new Intent(activity, CaldaZaActivity.class);
			sIntent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + url
					+ "'}]");
			sIntent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR,
					false);
			sIntent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
			activity.startActivity(sIntent);
			if (popupAd.isShowing()) {
				popupAd.close();
			}
			if (offerWall.isShowing()) {
				offerWall.close();
			}
		}
	}

	/**
	 * Wraps the caller's listener so the default listener runs first. Each call replaces the
	 * previous wrapper rather than adding to it.
	 */
	public void setOnLoginListener(final OnLoginListener listener) {
		mOnLoginListener = new OnLoginListener() {

			@Override
			public void onLoginFailed(Exception e) {
				mDefaultOnLoginListener.onLoginFailed(e);
				listener.onLoginFailed(e);
			}

			@Override
			public void onLoginSuccessful(String accountID, String accessToken) {
				mDefaultOnLoginListener.onLoginSuccessful(accountID,
						accessToken);
				listener.onLoginSuccessful(accountID, accessToken);
			}

		};
	}

	/**
	 * Same wrapping as setOnLoginListener: the default pay listener, which tracks revenue and
	 * shows processing, runs before the caller's.
	 */
	public void setOnPayListener(final OnPayListener listener) {
		mOnPayListener = new OnPayListener() {

			@Override
			public void onPayFailed(Exception e) {
				mDefaultOnPayListener.onPayFailed(e);
				listener.onPayFailed(e);
			}

			@Override
			public void onPaySuccessful(String data_user_id,
					String data_order_id, String data_order_product,
					String data_order_info, String data_order_time,
					String data_platform_price, String data_game_price,
					String data_state, String data_game_role_id,
					String data_game_area_id, String data_is_sandbox) {
				mDefaultOnPayListener.onPaySuccessful(data_user_id,
						data_order_id, data_order_product, data_order_info,
						data_order_time, data_platform_price, data_game_price,
						data_state, data_game_role_id, data_game_area_id,
						data_is_sandbox);
				listener.onPaySuccessful(data_user_id, data_order_id,
						data_order_product, data_order_info, data_order_time,
						data_platform_price, data_game_price, data_state,
						data_game_role_id, data_game_area_id, data_is_sandbox);
			}

		};
	}

	/**
	 * All four values are saved even when empty. The character is posted to
	 * Constants.URL_SAVE_CHARACTER only when both area_id and role_id are non-empty.
	 */
	public void setUserConfig(String area_id, String area_name, String role_id,
			String role_name) {
		Log.i(TAG, "setUserConfig: area_id=" + area_id + ";role_id=" + role_id
				+ ";area_name=" + area_name + ";role_name=" + role_name);
		SharedPreferenceUtils.saveStringValue(activity, "areaid", area_id);
		SharedPreferenceUtils.saveStringValue(activity, "roleid", role_id);
		SharedPreferenceUtils.saveStringValue(activity, "areaname", area_name);
		SharedPreferenceUtils.saveStringValue(activity, "rolename", role_name);
		if (!TextUtils.isEmpty(area_id) && !TextUtils.isEmpty(role_id)) {
			try {
				NetUtils.postAsync(activity,
						Constants.URL_SAVE_CHARACTER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the wall at once if it is loaded. The listener set below also shows it from
	 * onAdLoaded, so a wall still loading opens when loading finishes. Closing it broadcasts
	 * float_button, and opening it hides the button.
	 */
	public void showOfferWall() {
		if (offerWall.isLoaded()) {
			offerWall.show();
			if (popupAd.isShowing()) {
				popupAd.close();
			}
		}
		offerWall.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "float_button");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						intent);
			}

			@Override
			public void onAdLoaded() {
				offerWall.show();
				if (popupAd.isShowing()) {
					popupAd.close();
				}
			}

			@Override
			public void onAdLoadedError(Exception e) {
			}

			@Override
			public void onAdOpened() {
				CaldaZaHelper.hideFloatButton();
			}
		});
	}

	/**
	 * Reads and then removes the "is_update_facebook" flag. When it is "UPDATE", only
	 * finish_facebook_upgrade is broadcast; otherwise close() runs. Either way it greets the user
	 * and refreshes the float button and its menu.
	 */
	OnLoginListener mDefaultOnLoginListener = new OnLoginListener() {
		@Override
		public void onLoginFailed(Exception e) {
			Log.i(TAG, "OnLoginListener::onLoginFailed", e);
		}

		@Override
		public void onLoginSuccessful(String accountID, String accessToken) {
			Log.i(TAG, "OnLoginListener::onLoginSuccessful");
			Log.i(TAG, "accountID = " + accountID);

			final String action = SharedPreferenceUtils.getStringValue(
					activity, "is_update_facebook");
			SharedPreferenceUtils.removeValue(activity, "is_update_facebook");
			if ("UPDATE".equals(action)) {
				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "finish_facebook_upgrade");
				LocalBroadcastManager.getInstance(activity)
						.sendBroadcast(intent);
			} else {
				close();
			}

			Utils.showHello(activity);

			Intent intent = new Intent("com.caldaza.broadcast");
			intent.putExtra("category", "float_button");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

			CaldaZaHelper.updateFloatButtonMenu();

			// With ads enabled, a popup that is already loaded is shown after 500 ms unless the
			// offer wall is showing. One that loads later broadcasts showPopupAd, which the
			// message receiver handles under the same rule. The dashboard opens when the popup
			// closes, if Utils.hasNtf is true and this is not an upgrade. Without ads, the same
			// check runs immediately.
			if (SharedPreferenceUtils.getBooleanValue(activity,
					"shared_pref_show_ads", false)) {
				if (popupAd.isLoaded()) {
					// new Handler() binds to the calling thread's Looper, so the delayed show runs
					// on that thread.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!offerWall.isShowing()) {
								popupAd.show();
							}
						}

					}, 500);
				}
				popupAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						if (Utils.hasNtf(activity)) {
							if (!"UPDATE".equals(action)) {
								dashboard();
							}
						}
					}

					@Override
					public void onAdLoadedError(Exception e) {
					}

					@Override
					public void onAdLoaded() {
						Intent intent = new Intent("com.caldaza.broadcast");
						intent.putExtra("category", "showPopupAd");
						LocalBroadcastManager.getInstance(activity)
								.sendBroadcast(intent);
					}

					@Override
					public void onAdOpened() {
					}
				});
			} else {
				if (Utils.hasNtf(activity)) {
					if (!"UPDATE".equals(action)) {
						dashboard();
					}
				}
			}

			// Registrar para recibir mensajes remotos
			CaldaZaGCMIntentService.register(activity);
		}
	};

	/**
	 * platform_price is read as hundredths: "199" becomes 1.99, reported to AppsFlyer as
	 * af_revenue in USD. Null or non-numeric prices throw inside the try and are ignored, so
	 * showProcessing still runs.
	 */
	OnPayListener mDefaultOnPayListener = new OnPayListener() {
		@Override
		public void onPayFailed(Exception e) {
			Log.i(TAG, "OnPayListener::onPayFailed", e);
		}

		@Override
		public void onPaySuccessful(String data_user_id,
				String data_order_id, String data_order_product,
				String data_order_info, String data_order_time,
				String data_platform_price, String data_game_price,
				String data_state, String data_game_role_id,
				String data_game_area_id, String data_is_sandbox) {
			Log.i(TAG, "OnPayListener::onPaySuccessful");
			try {
				double amount = 0.01 * Double.parseDouble(data_platform_price);
				HashMap<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("af_revenue", amount);
				eventValue.put("af_currency", "USD");
                AppsFlyerLib.trackEvent(activity.getBaseContext(), "af_purchase", eventValue);
            }
            catch (Exception ignore)
            {

            }
			Utils.showProcessing(activity);
		}
	};

	/**
	 * Handles UI-related categories, case-insensitively, only while the host is resumed. Intents
	 * without a category are dropped.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "BroadcastReceiver::onReceive");

			String category = intent.getStringExtra("category");
			if (category == null) {
				return;
			}

			// A "data" extra that is not valid JSON, or lacks an "items" array, falls back to the
			// plain dashboard.
			if ("dashboard".equalsIgnoreCase(category)) {
				try {
					JSONObject data = new JSONObject(
							intent.getStringExtra("data"));
					dashboard(data);
				} catch (JSONException e) {
					dashboard();
				}
			} else if ("float_button".equalsIgnoreCase(category)) {
				String message = intent.getStringExtra("message");
				// "hide" always hides. Any other message, including none, shows the button only if
				// init is done, the user is logged in locally, the offer wall is closed and the
				// dashboard is enabled.
				if ("hide".equalsIgnoreCase(message)) {
                    CaldaZaHelper.hideFloatButton();
                } else if (isInitDone
						&& Utils.checkLoginLocal(activity)
						&& !offerWall.isShowing()
						&& Utils.isDashboardEnabled(activity)) {
                    CaldaZaHelper.showFloatButton();
                }
			} else if ("gcm".equalsIgnoreCase(category)) {
				if (isInitDone && Utils.checkLoginLocal(activity)
						&& !offerWall.isShowing()
						&& Utils.isDashboardEnabled(activity)) {
					CaldaZaHelper.notifyFloatButton();
				}
			} else if ("mobOpenOfferWall".equalsIgnoreCase(category)) {
				showOfferWall();
			} else if ("showPopupAd".equalsIgnoreCase(category)) {
				if (popupAd.isLoaded() && !offerWall.isShowing()) {
					popupAd.show();
				}
			}
		}
	};

	/**
	 * Handles init, login and payment results. Because it is registered from onCreate to
	 * onDestroy, it also runs while the activity is paused.
	 */
	private BroadcastReceiver mGlobalMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "GlobalMessageReceiver::onReceive");
			String category = intent.getStringExtra("category");
			if (category == null) {
				return;
			}
			if ("getGameInfo".equalsIgnoreCase(category)) {
				String info = Utils.getGameInfo(activity);
				// A language is stored, taken from the device locale, only when none is saved yet.
				// This happens before the info check, so it runs even when the info is empty.
				if (TextUtils.isEmpty(Utils.getLang(activity))) {
					String lang = Locale.getDefault().getLanguage();
					Utils.setLang(activity, lang);
				}
				// Empty info leaves isInitDone false and shows a dialog that cannot be cancelled.
				// Its OK button opens Wi-Fi settings.
				if (TextUtils.isEmpty(info)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setCancelable(false);

					builder.setMessage(LocaleUtils.getString(activity,
							"str_error_connection_details"));
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									activity.startActivity(new Intent(
											Settings.ACTION_WIFI_SETTINGS));
								}
							});

					builder.show();
					Utils.hideLoading();
				} else {
					// Both ad objects get the same stored ad key and start loading before
					// isInitDone is set. A local login is then checked remotely through
					// handleLogin.
					CaldaZaHelper.initAppsFlyer(activity);
					CaldaZaHelper.initGoogleAnalytics(activity);
					CaldaZaHelper.initAdwords(activity);
					final String ads_key = SharedPreferenceUtils.getStringValue(
							activity, "shared_pref_ads_api_key");
					popupAd.setAdUnitId(ads_key);
					popupAd.loadAd();

					offerWall.setAdUnitId(ads_key);
					offerWall.loadAd();

					Utils.hideLoading();

					isInitDone = true;

					if (Utils.checkLoginLocal(activity)) {
						handleLogin();
					}
				}
			} else if ("login".equalsIgnoreCase(category)) {
				handleLogin();
			} else if ("payment".equalsIgnoreCase(category)) {
				// A missing "status" counts as failure. On success, the eleven extras are
				// forwarded as they are, so absent ones arrive as null. On failure, a non-empty
				// "message" becomes the exception text.
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					String data_user_id = intent.getStringExtra("user_id");
					String data_order_id = intent.getStringExtra("order_id");
					String data_order_product = intent
							.getStringExtra("order_product");
					String data_order_info = intent
							.getStringExtra("order_info");
					String data_order_time = intent
							.getStringExtra("order_time");
					String data_platform_price = intent
							.getStringExtra("platform_price");
					String data_game_price = intent
							.getStringExtra("game_price");
					String data_state = intent.getStringExtra("state");
					String data_game_role_id = intent
							.getStringExtra("game_role_id");
					String data_game_area_id = intent
							.getStringExtra("game_area_id");
					String data_is_sandbox = intent
							.getStringExtra("is_sandbox");

					mOnPayListener.onPaySuccessful(data_user_id,
							data_order_id, data_order_product, data_order_info,
							data_order_time, data_platform_price,
							data_game_price, data_state, data_game_role_id,
							data_game_area_id, data_is_sandbox);
				} else {
					String message = intent.getStringExtra("message");
					if (TextUtils.isEmpty(message)) {
						mOnPayListener
								.onPayFailed(new CaldaZaPaymentException());
					} else {
						mOnPayListener.onPayFailed(new CaldaZaPaymentException(
								message));
					}

				}

			}

		}
	};

    /**
     * Detects the device turning face down. A broadcast is sent only when z is negative now and
     * the previous z was positive, so their product is negative. Example: oldZ 9.5 and z -9.6 give
     * -91.2, which triggers float_button. oldZ starts at 0, so the first reading never triggers,
     * and turning face up never does either.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener()
    {
        private float oldZ;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            float z = event.values[2];
            if (z < 0.0f )
            {
                final float product = z * oldZ;
                if (product < 0.0f)
                {
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            }
            // Updated on every event, including those that do not trigger, so each check compares
            // consecutive readings.
            oldZ = z;
        }
    };
}
