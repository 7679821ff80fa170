/*
 * Static helpers for one app session. Settings are kept through SharedPreferenceUtils under fixed
 * keys, and remote calls through NetUtils fill those keys for the getters to read back.
 * checkLoginRemote stores user, menu, dashboard, notification and ads settings from the login-info
 * reply. getGameInfoRemote stores app ids and the language, then sends a local broadcast. One
 * preference holds a JSON array of notification ids, edited by addNtf, removeNtf and
 * checkLoginRemote and read by getNtfs. The overlay and loading-dialog methods share static view,
 * flag and dialog fields, and each new overlay or dialog replaces the one held there.
 */
package com.caldaza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldaza.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Milliseconds before showHello and showProcessing hide the overlay when no duration is given.
	 */
	private static final int DEFAULT_DIALOG_TIMEOUT = 3000;
	/**
	 * Overlay added by showHello and showProcessing; package-private so
	 * ProcessingAnimationListener removes the same instance.
	 */
	static View processingView;
	/**
	 * Set true once an overlay is added; showHello and showProcessing check it to remove the
	 * previous overlay first, and ProcessingAnimationListener clears it.
	 */
	static boolean isShowingProcessingView;
	private static String TAG = Utils.class.getSimpleName();
	/**
	 * The loading dialog that hideLoading dismisses; it stays referenced after dismissal, which is
	 * how the dot loop in showLoading sees that it stopped showing.
	 */
	private static ProgressDialog progressDialog;
	private static Runnable progressRunnable;
	/**
	 * Tick count for the dot animation; showLoading resets it to 0, and its value modulo 4 picks
	 * how many dots follow the message.
	 */
	private static int progressCounter;
	/**
	 * Raw text of the last valid getGameInfoRemote reply, held in memory only, so it is null again
	 * after the process restarts.
	 */
	private static String GAME_INFO;

	public static void addNtf(Context context, int id) {
		// The id is appended with no duplicate check, so adding 7 twice stores [7,7]; if the
		// stored text does not parse as an array, the exception is swallowed and nothing is saved.
		try {
			JSONArray ntfs = new JSONArray(SharedPreferenceUtils.getStringValue(context, "shared_pref_notificatons"));
			ntfs.put(id);
			SharedPreferenceUtils.saveStringValue(context, "shared_pref_notificatons", ntfs.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void alert(Activity activity, String msg) {
		// Runs the alert on the UI thread, so this can be called from any thread.
		activity.runOnUiThread(new AlertRunnable(activity, msg));
	}

	public static boolean checkLoginLocal(Context context) {
		String access_token = getMobAccessToken(context);
		// Only checks that a token is stored; it does not ask the server whether the token is
		// still valid.
		return !TextUtils.isEmpty(access_token);
	}

	/**
	 * Returns true only when the reply's saveLogin is "true" or "1"; any exception, from the
	 * request or from parsing, yields false, but settings saved before the failing step stay
	 * saved.
	 */
	public static boolean checkLoginRemote(Context context) {
		boolean result = false;
		try {
			Log.i(Utils.TAG, "checkLoginRemote");
			String sresult = NetUtils.postAwait(context, Constants.URL_INFO_AFTER_V2);
			Log.i(Utils.TAG, "result:" + sresult);
			JSONObject results = new JSONObject(sresult);
			String saveLogin = "";
			if (results.has("saveLogin")) {
				saveLogin = results.getString("saveLogin");
			}
			Log.i(Utils.TAG, "saveLogin:" + saveLogin);
			// A missing saveLogin stays "", so nothing is stored and false is returned.
			if (saveLogin.equals("true") || saveLogin.equals("1")) {

				if (results.has("userInfo")) {
					String userInfo = results.getString("userInfo");
					Log.i(Utils.TAG, "userInfo:" + userInfo);
					JSONObject oUserInfo = new JSONObject(userInfo);
					JSONObject oInfor = oUserInfo.getJSONObject("user");
					Log.i(TAG, "userInfor username : " + oInfor);
					// Copies user_name into a username key because showHello reads "username" from
					// the saved user info.
					oInfor.put("username", oInfor.get("user_name"));
					SharedPreferenceUtils.saveStringValue(context, "caldaza_user_info", oInfor.toString());
				}

				if (results.has("menu")) {
					String menu = results.getString("menu");
					SharedPreferenceUtils.saveStringValue(context, "shared_pref_db_menu", menu);
				}

				if (results.has("enable_dashboard")) {
					boolean enableDB = results.getBoolean("enable_dashboard");
					SharedPreferenceUtils.saveBooleanValue(context, "shared_pref_db_enabled", enableDB);
				}
				if (results.has("ntf")) {
					// ntf holds objects such as {"id":3,"noti":true}; only ids with noti true are
					// kept, entries lacking either key are skipped, and the result replaces the
					// stored list rather than merging with it.
					JSONArray jArrays = new JSONArray(results.getString("ntf"));

					JSONArray enabledIds = new JSONArray();
					JSONObject jObject;
					for (int i = 0; i < jArrays.length(); i++) {
						jObject = jArrays.getJSONObject(i);
						if (jObject.has("id") && jObject.has("noti")) {
							if (jObject.getBoolean("noti")) {
								enabledIds.put(jObject.getInt("id"));
							}
						}
					}
					SharedPreferenceUtils.saveStringValue(context, "shared_pref_notificatons", enabledIds.toString());
				}

				if (results.has("show_ads")) {
					int show_ads = results.getInt("show_ads");
					// Any non-zero number turns ads on, e.g. 2 stores true and 0 stores false.
					SharedPreferenceUtils.saveBooleanValue(context, "shared_pref_show_ads", show_ads != 0);
				}

				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new ARGB_8888
	 * bitmap at its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {

			int width = drawable.getIntrinsicWidth();
			// Intrinsic sizes can be -1, as for a plain color drawable, and createBitmap rejects
			// sizes below 1, so each side is clamped to at least 1 pixel.
			width = width > 0 ? width : 1;
			int height = drawable.getIntrinsicHeight();
			height = height > 0 ? height : 1;

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;

	}

	public static String getAppKey(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_appkey");
	}

	public static String getAreaId(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "areaid");
	}

	public static String getAreaName(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "areaname");
	}

	/**
	 * Returns the distributor id saved by {@link #setDistributor(Context, String)}.
	 */
	public static String getDistributor(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_distributor");
	}

	/**
	 * Returns the Facebook application id saved by
	 * {@link #getGameInfoRemote(Context)}.
	 */
	public static String getFBID(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_fb_id");
	}

	public static String getGAID(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_ga_id");
	}

	/**
	 * Returns the Google client id saved by {@link #getGameInfoRemote(Context)}.
	 */
	public static String getGGClientID(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_gg_client_id");
	}

	/**
	 * Returns the raw game info JSON cached by the last successful
	 * {@link #getGameInfoRemote(Context)} call, or null if there was none.
	 */
	public static String getGameInfo(Context context) {
		Log.i(Utils.TAG, "getGameInfoRemote");
		return GAME_INFO;
	}

	/**
	 * Always ends with a local "com.caldaza.broadcast" whose category is "getGameInfo". That
	 * happens after a valid reply, an invalid one, a parse error, or a failure to start the
	 * request. Receivers should read the stored values, not assume they changed.
	 */
	public static void getGameInfoRemote(final Context context) {
		Log.i(Utils.TAG, "getGameInfoRemote");

		String packageName;
		// Package details are read only for logging; a lookup failure is printed and the request
		// still goes out.
		try {
			packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			Log.i(TAG, "packageName: " + packageName);
			Log.i(TAG, "versionName: " + info.versionName);
			Log.i(TAG, "versionCode: " + info.versionCode);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			NetUtils.ResultListener resListener = new NetUtils.ResultListener() {
				@Override
				public void onPostExecute(String jsonResult) {
					// Each value defaults to "", so a key absent from a valid reply overwrites any
					// earlier stored value with an empty string.
					String app_gaid = "";
					String fb_appid = "";
					String google_client_id = "";
					String ads_api_key = "";
					String paypal_info = "";
					String google_iab = "";
					String appsflyer = "";
					String adwords = "";
					try {
						Log.i(Utils.TAG, "jsonResult: " + jsonResult);
						// An empty or invalid reply skips all saving and leaves GAME_INFO as it
						// was, but the broadcast below is still sent.
						if (!TextUtils.isEmpty(jsonResult) && Utils.isJSONValid(jsonResult)) {
							// The raw text is cached before the fields are read, so if a later
							// getString throws, getGameInfo still returns this reply while none of
							// the preferences below are updated.
							GAME_INFO = jsonResult;
							JSONObject json = new JSONObject(jsonResult);

							if (json.has("app_gaid")) {
								app_gaid = json.getString("app_gaid");
							}
							if (json.has("fb_appid")) {
								fb_appid = json.getString("fb_appid");
							}
							if (json.has("google")) {
								JSONObject sub = json.getJSONObject("google");
								// client_id is required once a google object exists; if it is
								// missing, the JSONException jumps to the catch, which only
								// broadcasts. The same holds for api_key under ads.
								google_client_id = sub.getString("client_id");
							}
							if (json.has("ads")) {
								JSONObject sub = json.getJSONObject("ads");
								ads_api_key = sub.getString("api_key");
							}
							if (json.has("paypal")) {
								paypal_info = json.getString("paypal");
							}
							if (json.has("google_iab")) {
								google_iab = json.getString("google_iab");
							}
							if (json.has("appsflyer")) {
								appsflyer = json.getString("appsflyer");
							}
							if (json.has("adwords")) {
								adwords = json.getString("adwords");
							}
							if (json.has("language_default")) {
								String language_default = json.getString("language_default");
								// setLang normalises the code, e.g. "EN" becomes "eng", and
								// ignores codes it does not know.
								Utils.setLang(context, language_default);
							}

							Log.i(TAG, "app_gaid:" + app_gaid);
							Log.i(TAG, "fb_appid:" + fb_appid);
							Log.i(TAG, "google_client_id:" + google_client_id);
							Log.i(TAG, "ads_api_key set:" + !TextUtils.isEmpty(ads_api_key));
							Log.i(TAG, "paypal:" + paypal_info);
							Log.i(TAG, "google_iab:" + google_iab);
							String conversionsId = "";
							String conversionStatus = "";
							Log.i(TAG, "conversionsId:" + conversionsId + "; conversionStatus:" + conversionStatus);

							// All eight keys are written together here, and only after every field
							// above was read without error.
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_ga_id", app_gaid);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_fb_id", fb_appid);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_gg_client_id", google_client_id);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_ads_api_key", ads_api_key);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_paypal_info", paypal_info);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_iab_info", google_iab);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_af_info", appsflyer);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_adwords_info", adwords);

						}
						Intent intent = new Intent("com.caldaza.broadcast");
						intent.putExtra("category", "getGameInfo");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					} catch (JSONException e) {
						e.printStackTrace();
						Intent intent = new Intent("com.caldaza.broadcast");
						intent.putExtra("category", "getGameInfo");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				}
			};
			NetUtils.getAsync(context, Constants.URL_GET_GAME_V2, resListener);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent("com.caldaza.broadcast");
			intent.putExtra("category", "getGameInfo");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	public static String getGameVersion(Context context) {
		String version = null;
		// get version
		PackageManager manager = context.getPackageManager();
		// Returns null when the package manager is absent or the package lookup fails.
		if (manager != null) {
			try {
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return version;
	}

	public static String getGameVersionCode(Context context) {
		String version = null;
		PackageManager manager = context.getPackageManager();
		if (manager != null) {
			try {
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				// Appending "" turns the int code into its decimal string, e.g. 42 becomes "42";
				// null on the same failures as getGameVersion.
				version = info.versionCode + "";
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return version;
	}

	public static String getLang(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_lang");
	}

	public static String getMobAccessToken(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "caldaza_maccess_token");
	}

	public static String getMobAccountId(Context context) {
		String results = null;
		try {
			// Returns null if the saved user info does not parse or has no account_id.
			JSONObject json = new JSONObject(getUserInfo(context));
			results = json.getString("account_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	public static int getMobCoin(Context context) {
		int results = 0;
		try {
			JSONObject json = new JSONObject(getUserInfo(context));
			// A JSON parse or lookup failure leaves 0, but only JSONException is caught, so text
			// that is not an integer makes parseInt throw to the caller.
			results = Integer.parseInt(json.getString("mobpoint_total"));
		} catch (JSONException e) {
		}
		return results;
	}

	public static String getNetwork(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		String result = "";
		if (info != null) {
			// Gives the type name of the first active network, such as "WIFI" or "MOBILE", or ""
			// when none is active.
			result = info.getTypeName();
		}
		return result;
	}

	public static NetworkInfo getNetworkInfo(Context context) {
		NetworkInfo result = null;
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] networks = connManager.getAllNetworkInfo();
			// Takes the first entry, in the order getAllNetworkInfo lists them, that is connected
			// or connecting; null when none is, or when the lookup throws.
			for (NetworkInfo networkInfo : networks) {
				if (networkInfo.isConnectedOrConnecting()) {
					result = networkInfo;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ArrayList<Integer> getNtfs(Context context) {
		ArrayList<Integer> ids;
		try {
			JSONArray ntfs = new JSONArray(SharedPreferenceUtils.getStringValue(context, "shared_pref_notificatons"));
			ids = new ArrayList<Integer>();
			// Reads back to front, so the last id added by addNtf comes first, e.g. stored [3,5]
			// yields [5,3]; text that does not parse gives an empty list.
			for (int i = ntfs.length() - 1; i >= 0; i--) {
				ids.add(ntfs.getInt(i));
			}
		} catch (JSONException e) {
			ids = new ArrayList<Integer>();
		}
		return ids;
	}

	public static String getRoleId(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "roleid");
	}

	public static String getRoleName(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "rolename");
	}

	/**
	 * Fixed string; the context is not used.
	 */
	public static String getSDKVersion(Context context) {
		return "2.0.10b";
	}

	public static String getSHACheckSum(String input) {
		String generatedSHA1CheckSum = null;
		try {

			MessageDigest mdSha1 = MessageDigest.getInstance("SHA1");
			// getBytes uses the platform default charset, so the hash of non-ASCII input depends
			// on it.
			mdSha1.update(input.getBytes());

			byte[] sha1Hash = mdSha1.digest();

			StringBuffer strSha1 = new StringBuffer();
			for (int i = 0; i < sha1Hash.length; i++) {

				// Each byte becomes two lowercase hex digits: adding 0x100 forces three digits and
				// substring(1) drops the leading 1, e.g. 0x0a gives 266, then "10a", then "0a".
				strSha1.append(Integer.toString((sha1Hash[i] & 0xff) + 0x100, 16).substring(1));

			}

			generatedSHA1CheckSum = strSha1.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		}

		return generatedSHA1CheckSum;
	}

	public static String getUserInfo(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "caldaza_user_info");
	}

	public static boolean hasNtf(Context context) {
		return !getNtfs(context).isEmpty();
	}

	public static boolean hasNtf(Context context, int id) {
		// The int is boxed, so contains compares by value.
		return getNtfs(context).contains(id);
	}

	public static void hideLoading() {
		// The field is not cleared, so the loop in showLoading stops through its isShowing check.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public static void hideProcessing(Activity activity, boolean immediate) {
		// immediate hands removal to HideProcessingTask on the UI thread; otherwise the view is
		// removed on the calling thread, errors are ignored and isShowingProcessingView is left as
		// it is.
		if (immediate) {
			activity.runOnUiThread(new HideProcessingTask(activity));
		} else {
			try {
				ViewGroup android_content = (ViewGroup) activity.findViewById(android.R.id.content);
				android_content.removeView(Utils.processingView);
			} catch (Exception e) {

			}
		}
	}

	public static boolean isDashboardEnabled(Context context) {
		return SharedPreferenceUtils.getBooleanValue(context, "shared_pref_db_enabled", false);
	}

	/**
	 * Only JSON object text passes: "{}" returns true, while an array such as "[1]" or an empty
	 * string returns false.
	 */
	public static boolean isJSONValid(String test) {
		boolean result = false;
		if (!TextUtils.isEmpty(test)) {
			try {
				new JSONObject(test);
				result = true;
			} catch (JSONException ex) {

			}
		}
		return result;
	}

	public static void removeNtf(Context context, int id) {
		Log.d(TAG, "removeNotificationId" + id);
		try {
			JSONArray ntfs = new JSONArray(SharedPreferenceUtils.getStringValue(context, "shared_pref_notificatons"));
			JSONArray newNtfs = new JSONArray();
			// Drops every occurrence of the id, so a duplicate stored by addNtf goes away in one
			// call.
			for (int i = 0; i < ntfs.length(); i++) {
				if (id != ntfs.getInt(i)) {
					newNtfs.put(ntfs.getInt(i));
				}
			}
			Log.d(TAG, "left removeNotificationId" + newNtfs);
			SharedPreferenceUtils.saveStringValue(context, "shared_pref_notificatons", newNtfs.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void setAppKey(Context context, String appKey) {
		SharedPreferenceUtils.saveStringValue(context, "shared_pref_appkey", appKey);
	}

	public static void setDistributor(Context context, String distributor) {
		SharedPreferenceUtils.saveStringValue(context, "shared_pref_distributor", distributor);
	}

	public static void setLang(Context context, String lang) {
		// Aliases map case-insensitively to one stored code each, e.g. "zh_tw" is stored as
		// "zh_cn" and "TH" as "tha"; null or any other value leaves the stored language unchanged.
		if ("vie".equalsIgnoreCase(lang) || "vi".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(context, "shared_pref_lang", "vie");
		} else if ("eng".equalsIgnoreCase(lang) || "en".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(context, "shared_pref_lang", "eng");
		} else if ("es_es".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(context, "shared_pref_lang", "es_es");
		} else if ("zh".equalsIgnoreCase(lang) || "zh_cn".equalsIgnoreCase(lang) || "zh_tw".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(context, "shared_pref_lang", "zh_cn");
		} else if ("th".equalsIgnoreCase(lang) || "tha".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(context, "shared_pref_lang", "tha");
		}
	}

	public static void showHello(final Activity activity) {
		Utils.showHello(activity, DEFAULT_DIALOG_TIMEOUT);
	}

	/**
	 * The username is read on the calling thread before anything is shown; if the user info does
	 * not parse or lacks username, the exception is caught and neither the overlay nor the hide
	 * timer is set up.
	 */
	public static void showHello(final Activity activity, long duration) {
		final String username;
		try {
			// hide current processing layout
			if (Utils.isShowingProcessingView) {
				hideProcessing(activity, false);
			}

			JSONObject json = new JSONObject(SharedPreferenceUtils.getStringValue(activity, "caldaza_user_info"));
			username = json.getString("username");
			Log.i(TAG, "showHello:" + username);

			activity.runOnUiThread(new Runnable() {
				@SuppressLint("InflateParams")
				@Override
				public void run() {

					ViewGroup android_content = (ViewGroup) activity.findViewById(android.R.id.content);
					Utils.processingView = LayoutInflater.from(activity).inflate(R.layout.layout_processing, null);
					ImageView logo = (ImageView) Utils.processingView.findViewById(R.id.imv_loading);
					logo.setImageDrawable(LocaleUtils.getDrawable(activity, "img_logo_sm"));
					TextView status = (TextView) Utils.processingView.findViewById(R.id.txt_status);
					String strHello = LocaleUtils.getString(activity, "str_hello") + ", " + username;
					status.setText(strHello);
					try {
						// The daily-login record is removed only after it parses, so the coin row
						// appears at most once per record; a record that does not parse stays
						// stored.
						JSONObject mobcoin = new JSONObject(SharedPreferenceUtils.getStringValue(activity, "caldaza_login_daily"));
						SharedPreferenceUtils.removeValue(activity, "caldaza_login_daily");
						String mobcoin_activity = mobcoin.getString("title");
						int mobcoin_value = mobcoin.getInt("coin");
						// A positive coin value shows the row as, e.g., "+5"; zero or less hides
						// it.
						if (mobcoin_value > 0) {
							Utils.processingView.findViewById(R.id.layout_mobcoin).setVisibility(View.VISIBLE);
							TextView txt_mobcoin_activity = (TextView) Utils.processingView.findViewById(R.id.txt_mobcoin_activity);
							txt_mobcoin_activity.setText(mobcoin_activity);
							TextView txt_mobcoin_value = (TextView) Utils.processingView.findViewById(R.id.txt_mobcoin_value);
							txt_mobcoin_value.setText("+" + mobcoin_value);
						} else {
							Utils.processingView.findViewById(R.id.layout_mobcoin).setVisibility(View.GONE);
						}
					} catch (JSONException e) {
					}
					android_content.addView(Utils.processingView);
					Utils.processingView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_in));
					Utils.isShowingProcessingView = true;
				}
			});

			// new Handler() binds to the calling thread's looper, so this needs a thread with a
			// Looper; after duration ms the overlay is hidden through the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// hide current processing layout
					hideProcessing(activity, true);
				}
			}, duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showLoading(final Activity activity, String title, final String message) {
		hideLoading();
		// Trailing spaces pad the message so every dot stage has the same length, e.g. "Wait" + ".
		// " and "Wait" + "...  " are both five characters longer than "Wait".
		progressDialog = ProgressDialog.show(activity, title, message + "    ");
		progressDialog.setIndeterminateDrawable(null);
		progressCounter = 0;
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				// A later showLoading replaces this loop with its own.
				if (progressRunnable == this && progressDialog != null && progressDialog.isShowing()) {
					progressCounter++;
					// On the first run the counter goes from 0 to 1, so the first message shown
					// has one dot, then two, three, none, repeating.
					if (progressCounter % 4 == 0) {
						progressDialog.setMessage(message + "     ");
					} else if (progressCounter % 4 == 1) {
						progressDialog.setMessage(message + ".    ");
					} else if (progressCounter % 4 == 2) {
						progressDialog.setMessage(message + "..   ");
					} else if (progressCounter % 4 == 3) {
						progressDialog.setMessage(message + "...  ");
					}
					// Reschedules every 330 ms on the calling thread's looper; the chain ends once
					// the dialog is dismissed.
					new Handler().postDelayed(progressRunnable, 330);
				}
			}
		};
		// Running once now sets the first dotted message and starts the timer chain.
		progressRunnable.run();

		progressDialog.show();
	}

	public static void showProcessing(Activity activity) {
		showProcessing(activity, DEFAULT_DIALOG_TIMEOUT);
	}

	public static void showProcessing(final Activity activity, long duration) {
		activity.runOnUiThread(new Runnable() {
			@SuppressLint("InflateParams")
			@Override
			public void run() {

				// A previous overlay still marked as shown is removed first so two overlays are
				// not stacked.
				if (Utils.isShowingProcessingView) {
					hideProcessing(activity, false);
				}

				ViewGroup android_content = (ViewGroup) activity.findViewById(android.R.id.content);
				Utils.processingView = LayoutInflater.from(activity).inflate(R.layout.layout_processing, null);
				Drawable draw = LocaleUtils.getDrawable(activity, "img_logo_sm");
				ImageView logo = (ImageView) Utils.processingView.findViewById(R.id.imv_loading);
				logo.setImageDrawable(draw);
				Utils.processingView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_in));
				android_content.addView(Utils.processingView);
				Utils.isShowingProcessingView = true;
			}
		});

		// The hide timer is scheduled whether or not the runnable above has run yet, and it uses
		// the calling thread's looper as in showHello.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// hide current processing layout
				hideProcessing(activity, true);
			}
		}, duration);
	}

	public static void toast(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shown with LENGTH_LONG on the UI thread, so callers on any thread can use it.
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
