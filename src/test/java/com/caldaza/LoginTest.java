/*
 * Robolectric tests of the SDK's login paths, driven through the dashboard page's JsHandler.
 * Results are checked against requests the StubServer records, the events the game listener
 * receives and the local broadcasts the SDK sends. Most tests call initDone first, then trigger a
 * login by calling JsHandler methods directly and feeding the page's loaded answer back as
 * mobLoginSuccess. Work that finishes on other threads, or later on the main looper, is awaited
 * with waitUntil or by idling the main looper before asserting.
 */
package com.caldaza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.gui.floatbutton.CaldaZaOverlayView;
import com.caldaza.js.JsHandler;
import com.caldaza.utils.Constants;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

public class LoginTest extends SdkTestBase {
	private WebView web;
	/**
	 * A new list for each test, since JUnit makes a fresh instance per test; the receiver
	 * registered in resetLogin appends every broadcast of the SDK's action.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void resetLogin() throws Exception {
		// Clears queued Google and Facebook answers and the current token, so one test's sign-in
		// state does not carry into the next.
		GoogleApiClient.answer(null);
		AccessToken.setCurrentAccessToken(null);
		LoginManager.getInstance().takePendingLogin();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("com.caldaza.broadcast"));
	}

	/** The login page as the dashboard shows it, and the JsHandler its scripts call. */
	private JsHandler page() {
		CaldaZaWebFragment f = CaldaZaWebFragment.newInstance(Constants.URL_USER);
		// commitNow attaches the fragment synchronously, so its view and WebView exist on the next
		// line.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		web = (WebView) ((ViewGroup) f.getView()).getChildAt(0);
		// Fetches the object registered under the JavaScript name JsHandler, so tests can call it
		// as the page's scripts would.
		return (JsHandler) shadowOf(web).getJavascriptInterface("JsHandler");
	}

	private String shownAnswer() {
		// The data last loaded into the WebView with a base URL, which tests use as the server's
		// answer the page received; page() must run first to set web.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private StubServer.Request last(String url) {
		List<StubServer.Request> r = StubServer.received(url.substring(url.indexOf('/', 8)));
		return r.isEmpty() ? null : r.get(r.size() - 1);
	}

	private boolean sent(String category) {
		for (Intent i : broadcasts) {
			if (category.equals(i.getStringExtra("category"))) {
				return true;
			}
		}
		return false;
	}

	private void loginWith(JsHandler js, String answer) throws Exception {
		// Counts events first because the success event arrives later, then waits until one more
		// has come in.
		final int before = events.size();
		js.mobAppSDKexecute("mobLoginSuccess", answer);
		waitUntil(() -> events.size() > before);
	}

	@Test
	public void initFetchesGameInfoThenActs() throws Exception {
		sdk.login();
		// Before init finishes, login shows a progress dialog and starts no activity.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		initDone();
		JSONObject info = new JSONObject(Utils.getGameInfo(activity));
		// The get_game request must carry the game key header, and the stored IDs must match what
		// that answer held.
		assertEquals(GAME_KEY, last(Constants.URL_GET_GAME_V2).headers.get("caldaza-appkey"));
		assertEquals(info.getString("fb_appid"), Utils.getFBID(activity));
		assertEquals(info.getJSONObject("google").getString("client_id"), Utils.getGGClientID(activity));
		assertEquals(info.getJSONObject("ads").getString("api_key"),
				SharedPreferenceUtils.getStringValue(activity, "shared_pref_ads_api_key"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void initWithServerDownOffersWifiSettings() throws Exception {
		StubServer.setAvailable(false);
		sdk.onResume();
		// ProgressDialog is itself an AlertDialog, so the wait skips it and stops only at the
		// error dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to connect to server", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before checking which activity was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse((Boolean) getStatic(CaldaZaSDK.class, "isInitDone"));
	}

	@Test
	public void loginOpensLoginScreen() throws Exception {
		initDone();
		sdk.login();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaldaZaActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Constants.URL_USER,
				new org.json.JSONArray(started.getStringExtra(CaldaZaActivity.KEY_DATA)).getJSONObject(0).getString("action"));
	}

	@Test
	public void guestLoginPostsDeviceIdAndKey() throws Exception {
		initDone();
		// Sets the device's ANDROID_ID so the guest request sends a known value.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
		JsHandler js = page();
		js.mobAppSDKexecute("mobLoginGuest", "");
		StubServer.Request r = last(Constants.URL_RECEIVE_MAC_ADDRESS);
		assertEquals("dev-42", r.form.get("mac_address"));
		// The key is the checksum of the device ID with "abc" appended.
		assertEquals(Utils.getSHACheckSum("dev-42abc"), r.form.get("key"));
		// The page's loaded answer is passed back as the login success, as the page itself would
		// do.
		loginWith(js, shownAnswer());
		assertEquals("loginOk:" + Utils.getMobAccountId(activity) + ":" + Utils.getMobAccessToken(activity), events.get(0));
	}

	@Test
	public void loginSuccessTellsGameAndSaysHello() throws Exception {
		initDone();
		login("acc-1", "alice");
		assertEquals("loginOk:acc-1:" + Utils.getMobAccessToken(activity), events.get(0));
		// A plain login closes the dashboard with a dashboard_close broadcast.
		assertTrue(sent("dashboard_close"));
		View hello = (View) getStatic(Utils.class, "processingView");
		assertSame(activity.findViewById(android.R.id.content), hello.getParent());
		assertEquals("Hello, alice", ((TextView) hello.findViewById(R.id.txt_status)).getText().toString());
		// Advancing the main looper's clock by four seconds runs the delayed removal of the
		// greeting view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(hello.getParent());
	}

	@Test
	public void unknownTokenFailsAndClearsLogin() throws Exception {
		initDone();
		// A JsHandler built with null as its second argument is enough here; org.json accepts the
		// single-quoted answer, whose token the server rejects.
		loginWith(new JsHandler(activity, null), "{'User':'{\"account_id\":\"x\"}','maccess_token':'nope','token_expire':'1'}");
		assertEquals("loginFailed:Unable to login to CaldaZa server", events.get(0));
		assertFalse(Utils.checkLoginLocal(activity));
		assertEquals("", Utils.getUserInfo(activity));
	}

	@Test
	public void facebookLoginPostsToken() throws Exception {
		initDone();
		page().mobAppSDKexecute("mobLoginStartFb", "");
		// The Facebook login is started for a result, and the same request code is then answered
		// through sdk.onActivityResult.
		assertEquals(64206, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		sdk.onActivityResult(64206, Activity.RESULT_OK, LoginManager.answer("fb-1"));
		assertEquals("fb-1", last(Constants.URL_RECEIVE_ACCESS_TOKEN).form.get("access_token"));
		// The server's answer to the token is loaded into the page.
		assertTrue(shownAnswer().contains("maccess_token"));
	}

	@Test
	public void facebookUpgradeFinishesUpgradeInsteadOfClosing() throws Exception {
		initDone();
		login("acc-2", "bob");
		// Cleared so the checks below see only the upgrade's broadcasts.
		broadcasts.clear();
		JsHandler js = page();
		js.mobAppSDKexecute("mobFacebookForUpdate", "");
		sdk.onActivityResult(64206, Activity.RESULT_OK, LoginManager.answer("fb-2"));
		assertEquals("fb-2", last(Constants.URL_UPDATE_FROM_FACEBOOK).form.get("token"));
		loginWith(js, shownAnswer());
		// Index 1, since events[0] is the first login.
		assertEquals("loginOk:acc-2:" + Utils.getMobAccessToken(activity), events.get(1));
		assertTrue(sent("finish_facebook_upgrade"));
		// An upgrade ends with finish_facebook_upgrade, not dashboard_close.
		assertFalse(sent("dashboard_close"));
	}

	@Test
	public void googlePlayLoginPostsEmail() throws Exception {
		initDone();
		GoogleApiClient.answer("player@example.com");
		page().mobAppSDKexecute("mobLoginGooglePlay", "");
		// The request is sent asynchronously, so the test waits for it to reach the server.
		waitUntil(() -> last(Constants.URL_LOGIN_GOOGLE_PLAY) != null);
		assertEquals("player@example.com", last(Constants.URL_LOGIN_GOOGLE_PLAY).form.get("emailGP"));
	}

	@Test
	public void googleAccountLoginResolvesThenPostsIdToken() throws Exception {
		initDone();
		page().mobAppSDKexecute("mobLoginStartGg", "");
		final IntentForResult[] picker = new IntentForResult[1];
		waitUntil(() -> (picker[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		// The account picker is started with request code 0, which the test answers below with
		// null data after queuing an account.
		assertEquals(0, picker[0].requestCode);
		GoogleApiClient.answer("gg@example.com");
		sdk.onActivityResult(0, Activity.RESULT_OK, null);
		waitUntil(() -> last(Constants.URL_LOGIN_GOOGLE_ACCOUNT) != null);
		// The ID token is built from the queued account and the client ID taken from the game
		// info.
		assertEquals("idtoken:gg@example.com:stub-client-1", last(Constants.URL_LOGIN_GOOGLE_ACCOUNT).form.get("id_token"));
	}

	@Test
	public void googleIdTokenFailureSendsOneFailedLogin() throws Exception {
		initDone();
		GoogleApiClient.answer("gg@example.com");
		// The account is gone by the time the token is asked for.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			GoogleApiClient.clearSignedInAccount();
			task.run();
		});
		page().mobAppSDKexecute("mobLoginStartGg", "");
		waitUntil(() -> sent("login"));
		// Lets any late broadcast arrive before counting, so a second failed-login broadcast would
		// be caught.
		shadowOf(Looper.getMainLooper()).idle();
		int failed = 0;
		for (Intent i : broadcasts) {
			if ("login".equals(i.getStringExtra("category"))) {
				failed++;
				assertTrue(i.getStringExtra("message").startsWith("Error retrieving Google ID token. Account not signed in"));
			}
		}
		assertEquals(1, failed);
		assertNull(last(Constants.URL_LOGIN_GOOGLE_ACCOUNT));
	}

	@Test
	public void googleFailureWithoutResolutionSendsFailedLogin() throws Exception {
		initDone();
		// A failure with no resolution: login fails at once, the code goes into the message and
		// nothing is posted.
		GoogleApiClient.answerFailure(9, false);
		page().mobAppSDKexecute("mobLoginGooglePlay", "");
		waitUntil(() -> sent("login"));
		Intent failed = broadcasts.get(broadcasts.size() - 1);
		assertFalse(failed.getBooleanExtra("status", true));
		assertTrue(failed.getStringExtra("message").endsWith("Error code: 9"));
		assertNull(last(Constants.URL_LOGIN_GOOGLE_PLAY));
	}

	@Test
	public void logoutClearsLoginAndSignsOut() throws Exception {
		initDone();
		GoogleApiClient.answer("player@example.com");
		JsHandler js = page();
		js.mobAppSDKexecute("mobLoginGooglePlay", "");
		waitUntil(() -> last(Constants.URL_LOGIN_GOOGLE_PLAY) != null);
		loginWith(js, shownAnswer());
		AccessToken.setCurrentAccessToken(new AccessToken("fb-3"));
		sdk.setUserConfig("s1", "Area 1", "r1", "Hero");
		// The floating button is read from CaldaZaHelper's static field.
		CaldaZaOverlayView button = (CaldaZaOverlayView) getStatic(CaldaZaHelper.class, "overlay");
		assertTrue(button.isShowing());
		// The server's session value is kept whole, its base64 padding too.
		assertTrue(SharedPreferenceUtils.getStringValue(activity, "shared_pref_cookie_caldaza").endsWith("=="));

		sdk.logout();
		assertFalse(Utils.checkLoginLocal(activity));
		// Each key is also the assertion message, so a failure names the key left behind.
		for (String key : new String[] { "caldaza_user_info", "roleid", "areaid", "shared_pref_cookie_caldaza" }) {
			assertEquals(key, "", SharedPreferenceUtils.getStringValue(activity, key));
		}
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(GoogleApiClient.getSignedInAccount());
		assertFalse(button.isShowing());
	}

	@Test
	public void characterIsSavedAndSentInHeaders() throws Exception {
		initDone();
		login("acc-3", "carol");
		// An empty role ID saves nothing: only one save_character request is expected, the one for
		// r9.
		sdk.setUserConfig("s1", "Area 1", "", "Nobody");
		sdk.setUserConfig("s1", "Area 1", "r9", "Hero");
		waitUntil(() -> last(Constants.URL_SAVE_CHARACTER) != null);
		assertEquals(1, StubServer.received("/api/save_character").size());
		StubServer.Request saved = last(Constants.URL_SAVE_CHARACTER);
		assertEquals("r9", saved.headers.get("caldaza-role-id"));
		assertEquals("Area 1", saved.headers.get("caldaza-area-name"));
		assertEquals("Hero", Utils.getRoleName(activity));

		// A login broadcast makes the SDK fetch info_after, whose headers must carry the saved
		// area ID and role name; the wait is for a second event.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.caldaza.broadcast").putExtra("category", "login"));
		waitUntil(() -> events.size() > 1);
		assertEquals("s1", last(Constants.URL_INFO_AFTER_V2).headers.get("caldaza-area-id"));
		assertEquals("Hero", last(Constants.URL_INFO_AFTER_V2).headers.get("caldaza-role-name"));
	}
}
