/*
 * Tests the dashboard activity, CaldaZaActivity. The tests cover when dashboard, login and payment
 * open it and how its pages, tabs, header and side menu behave. They also cover what its
 * JavaScript bridge commands start and how it reacts to SDK broadcasts and to being recreated.
 * Robolectric doesn't launch started activities, so open takes the intent the previous activity
 * started, builds the dashboard from it, and keeps its controller in front. Pages are WebViews
 * found in the pager by their index as tag, and commands go through the JsHandler that page 0
 * exposes to JavaScript.
 */
package com.caldaza.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.caldaza.CaldaZaHelper;
import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.SdkTestBase;
import com.caldaza.ads.OfferWall;
import com.caldaza.gui.floatbutton.CaldaZaOverlayView;
import com.caldaza.js.JsHandler;
import com.caldaza.utils.Constants;
import com.caldaza.utils.LocaleUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;
import com.facebook.share.widget.AppInviteDialog;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends SdkTestBase {
	/**
	 * Page addresses used as menu items; tests check that the WebViews loaded exactly these.
	 */
	private static final String NEWS = "https://sdk.gameportal.example/news";
	private static final String GIFTS = "https://sdk.gameportal.example/gifts";

	/** The controller of the dashboard that open() took last. */
	private ActivityController<CaldaZaActivity> front;

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dashboard that `from` started last, created and shown. */
	private CaldaZaActivity open(Activity from) {
		// Idling first lets a start posted by a broadcast or click happen. getNextStartedActivity
		// consumes the intent, so each start is opened once.
		idle();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(CaldaZaActivity.class.getName(), i.getComponent().getClassName());
		// setup creates, starts and resumes the dashboard; the idle that follows runs its posted
		// work, such as page loads.
		front = Robolectric.buildActivity(CaldaZaActivity.class, i).setup();
		idle();
		return front.get();
	}

	private static WebView page(Activity d, int index) {
		// Each page's WebView carries its index as a string tag inside the pager.
		return (WebView) d.findViewById(R.id.pager).findViewWithTag(String.valueOf(index));
	}

	private static ViewGroup tabs(Activity d) {
		// The title strip's first child holds one view per tab.
		return (ViewGroup) ((ViewGroup) d.findViewById(R.id.pager_title_strip)).getChildAt(0);
	}

	private void broadcast(String category, String data) {
		Intent intent = new Intent("com.caldaza.broadcast").putExtra("category", category).putExtra("data", data);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		idle();
	}

	private static JsHandler js(Activity d) {
		// The object registered on page 0 under the name JsHandler, which the page's JavaScript
		// calls.
		return (JsHandler) shadowOf(page(d, 0)).getJavascriptInterface("JsHandler");
	}

	private static Intent run(Activity d, String command, String params) {
		js(d).mobAppSDKexecute(command, params);
		// The next intent the dashboard started, or null if the command started none.
		return shadowOf(d).getNextStartedActivity();
	}

	@Test
	public void dashboardOpensOnlyWhenEnabledAndLoggedIn() throws Exception {
		initDone();
		// The flag is read at each dashboard call, so setting it between calls changes the result.
		SharedPreferenceUtils.saveBooleanValue(activity, "shared_pref_db_enabled", true);
		sdk.dashboard();
		// Without an account the login message appears even though the dashboard is enabled.
		assertEquals("You must login first", ShadowToast.getTextOfLatestToast());
		login("100001", "alice");
		SharedPreferenceUtils.saveBooleanValue(activity, "shared_pref_db_enabled", false);
		sdk.dashboard();
		assertEquals("This function is disabled", ShadowToast.getTextOfLatestToast());
		SharedPreferenceUtils.saveBooleanValue(activity, "shared_pref_db_enabled", true);

		sdk.dashboard();
		CaldaZaActivity d = open(activity);
		// With no items given it opens the stored menu's entry whose page has a notification.
		assertEquals(2, tabs(d).getChildCount());
		assertEquals(NEWS, shadowOf(page(d, 0)).getLastLoadedUrl());
		// Opening that page clears its notification, id 21.
		assertFalse(Utils.hasNtf(activity, 21));
		// The header hides while the page is scrolled down.
		page(d, 0).scrollTo(0, 200);
		assertEquals(View.GONE, d.findViewById(R.id.layout_header).getVisibility());
		page(d, 0).scrollTo(0, 0);
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_header).getVisibility());
		// The side menu lists the menu's page entries (not the offer wall command) and opens one.
		ViewGroup menu = (ViewGroup) d.findViewById(R.id.layout_side_menu);
		assertEquals(3, menu.getChildCount());
		menu.getChildAt(0).performClick();
		// Choosing an entry finishes this dashboard and starts a new one on that entry's page; the
		// first entry is the user page.
		assertTrue(d.isFinishing());
		CaldaZaActivity home = open(d);
		assertEquals(Constants.URL_USER, shadowOf(page(home, 0)).getLastLoadedUrl());
	}

	@Test
	public void dashboardBroadcastOpensOnePagePerItemWithTabsAndCookie() throws Exception {
		initDone();
		login("100001", "alice");
		// Item 22 gets a notification so the test can see that opening its tab clears it.
		Utils.addNtf(activity, 22);
		// The stored value is set as the CALDAZA cookie for each page's URL.
		SharedPreferenceUtils.saveStringValue(activity, "shared_pref_cookie_caldaza", "c0ffee");
		// A dashboard broadcast with items opens one page per item, each titled by
		// horizontal_title and loading action.
		broadcast("dashboard", "{\"items\":[{\"id\":21,\"horizontal_title\":\"News\",\"action\":\"" + NEWS
				+ "\"},{\"id\":22,\"horizontal_title\":\"Gifts\",\"action\":\"" + GIFTS + "\"}]}");
		CaldaZaActivity d = open(activity);

		assertEquals("News", ((TextView) tabs(d).getChildAt(0)).getText().toString());
		assertEquals("Gifts", ((TextView) tabs(d).getChildAt(1)).getText().toString());
		// With two pages the tab strip sits at y 0; a single page moves it up by its own height.
		assertEquals(0f, d.findViewById(R.id.pager_title_strip).getY(), 0f);
		WebView news = page(d, 0);
		assertEquals(NEWS, shadowOf(news).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(NEWS).contains("CALDAZA=c0ffee"));
		assertTrue(js(d) != null);

		// Tapping a tab switches the pager, loads that page and clears its notification.
		tabs(d).getChildAt(1).performClick();
		idle();
		assertEquals(1, ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(GIFTS, shadowOf(page(d, 1)).getLastLoadedUrl());
		assertFalse(Utils.hasNtf(activity, 22));
		// Recreated by the system (as after a change of language): it shows its pages again.
		front.recreate();
		idle();
		// After recreate, the newest pager view is the last child of layout_pager, and it must
		// still hold both pages.
		ViewGroup pagers = (ViewGroup) front.get().findViewById(R.id.layout_pager);
		View shown = pagers.getChildAt(pagers.getChildCount() - 1);
		assertEquals(2, ((ViewPager) shown.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void failedLoadShowsReloadViewThatLoadsAgain() throws Exception {
		initDone();
		// Before login, login() opens the dashboard on the user page.
		sdk.login();
		CaldaZaActivity d = open(activity);
		WebView web = page(d, 0);
		// Calls the client's error callback directly, as a failed host lookup for the user page.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "down",
				Constants.URL_USER);
		View error = d.findViewById(R.id.layout_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		// The page goes INVISIBLE, keeping its place, while the error view shows.
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(LocaleUtils.getString(d, "str_connection_lost"),
				((TextView) d.findViewById(R.id.txt_error_title)).getText().toString());
		TextView reload = (TextView) d.findViewById(R.id.btn_reload);
		assertEquals(LocaleUtils.getString(d, "str_reload"), reload.getText().toString());

		// Reload hides the error view as GONE, shows the page again and reloads it exactly once.
		reload.performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void loginAndPaymentPagesHaveNoSideMenuNorAutohide() throws Exception {
		initDone();
		sdk.login();
		CaldaZaActivity d = open(activity);
		Intent i = d.getIntent();
		// Both extras default to true here, so false means the intent switched both off.
		assertFalse(i.getBooleanExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, true));
		assertFalse(i.getBooleanExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, true));
		assertEquals(Constants.URL_USER, shadowOf(page(d, 0)).getLastLoadedUrl());
		assertEquals(View.GONE, d.findViewById(R.id.btn_menu).getVisibility());

		login("100001", "alice");
		// The argument to payment is passed on as the state query parameter.
		sdk.payment("abc");
		d = open(activity);
		i = d.getIntent();
		assertFalse(i.getBooleanExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, true));
		assertFalse(i.getBooleanExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, true));
		assertEquals(Constants.URL_PAYMENT + "?state=abc", shadowOf(page(d, 0)).getLastLoadedUrl());
		assertEquals(View.GONE, d.findViewById(R.id.btn_menu).getVisibility());
		// The coin text is the localized prefix followed by the account's amount, 100.
		assertEquals(LocaleUtils.getString(d, "str_you_have") + " 100",
				((TextView) d.findViewById(R.id.txt_coin)).getText().toString());
		// One page: the tab strip is moved out of sight.
		View strip = d.findViewById(R.id.pager_title_strip);
		assertEquals(-strip.getHeight(), strip.getY(), 0f);
		// Autohide is off, so scrolling down leaves the header shown, unlike on the dashboard.
		page(d, 0).scrollTo(0, 200);
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_header).getVisibility());
	}

	@Test
	public void closeAndFacebookUpgradeReachTheDashboard() throws Exception {
		initDone();
		login("100001", "alice");
		sdk.dashboard();
		CaldaZaActivity d = open(activity);
		// finish_facebook_upgrade makes the open page reload.
		broadcast("finish_facebook_upgrade", null);
		assertEquals(1, shadowOf(page(d, 0)).getReloadInvocations());

		// close finishes the dashboard and shows the float overlay again.
		sdk.close();
		idle();
		assertTrue(d.isFinishing());
		assertTrue(((CaldaZaOverlayView) getStatic(CaldaZaHelper.class, "overlay")).isShowing());

		sdk.dashboard();
		d = open(activity);
		// The header's close button finishes the dashboard too.
		d.findViewById(R.id.btn_close).performClick();
		idle();
		assertTrue(d.isFinishing());
	}

	@Test
	public void webCommandsStartWhatTheyName() throws Exception {
		initDone();
		login("100001", "alice");
		sdk.dashboard();
		CaldaZaActivity d = open(activity);

		Intent i = run(d, "mobOpenBrowser", "{\"url\":\"https://example.org/a\"}");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://example.org/a", i.getDataString());
		assertEquals("mailto:help@gameportal.example",
				run(d, "mobOpenContact", "{\"support_email\":\"help@gameportal.example\"}").getDataString());
		// Email goes out as a chooser whose EXTRA_INTENT is the SEND intent, with an empty
		// recipient list.
		i = run(d, "mobSendEmail", "{\"subject\":\"Hi\",\"body\":\"<b>Come</b>\"}");
		Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[0], send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		i = run(d, "mobSendSMS", "{\"body\":\"Join me\"}");
		// The SMS intent carries no action checked here, only its type and the sms_body extra.
		assertEquals("vnd.android-dir/mms-sms", i.getType());
		assertEquals("Join me", i.getStringExtra("sms_body"));
		i = run(d, "mobMakePhoneCall", "{\"number\":\"5551234\"}");
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:5551234", i.getDataString());

		// Facebook pages open in the browser, or in the Facebook app once it is installed.
		assertEquals("https://m.facebook.com/profile.php?id=42",
				run(d, "mobOpenFanPage", "{\"pageid\":\"42\"}").getDataString());
		assertEquals("https://facebook.com/groups/7", run(d, "mobOpenGroup", "{\"groupid\":\"7\"}").getDataString());
		PackageInfo fb = new PackageInfo();
		fb.packageName = "com.facebook.katana";
		shadowOf(d.getPackageManager()).installPackage(fb);
		// Once com.facebook.katana is installed, the same commands use fb: links.
		assertEquals("fb://page/42", run(d, "mobOpenFanPage", "{\"pageid\":\"42\"}").getDataString());
		assertEquals("fb://group/7", run(d, "mobOpenGroup", "{\"groupid\":\"7\"}").getDataString());
		// A command that the bridge doesn't know is ignored.
		assertEquals(null, run(d, "mobNoSuchCommand", "{}"));
		// A null command name is ignored as well, without throwing.
		assertEquals(null, run(d, null, "{}"));
	}

	@Test
	public void modalOfferWallAndInviteCommands() throws Exception {
		initDone();
		login("100001", "alice");
		sdk.dashboard();
		final CaldaZaActivity d = open(activity);
		// The dashboard is in front: Android pauses and stops the game, and the game tells the SDK.
		host.pause().stop();
		sdk.onPause();
		sdk.onStop();

		js(d).mobAppSDKexecute("mobAppInvite",
				"{\"applinkurl\":\"https://sdk.gameportal.example/app\",\"previewimageurl\":\"https://sdk.gameportal.example/i.png\"}");
		// The test reads the link and preview URL back from the invite dialog last shown.
		assertEquals("https://sdk.gameportal.example/app", AppInviteDialog.getLastShown().getApplinkUrl());
		assertEquals("https://sdk.gameportal.example/i.png", AppInviteDialog.getLastShown().getPreviewImageUrl());

		// mobOpenModal starts another dashboard over this one; its data is a one-item JSON array
		// whose action is the URL.
		js(d).mobAppSDKexecute("mobOpenModal", "{\"url\":\"https://sdk.gameportal.example/modal\"}");
		ActivityController<CaldaZaActivity> behind = front;
		CaldaZaActivity modal = open(d);
		// The dashboard behind is paused and stopped, as Android does when the modal covers it.
		behind.pause().stop();
		assertEquals("https://sdk.gameportal.example/modal",
				new JSONArray(modal.getIntent().getStringExtra(CaldaZaActivity.KEY_DATA)).getJSONObject(0)
						.getString("action"));
		assertEquals("https://sdk.gameportal.example/modal", shadowOf(page(modal, 0)).getLastLoadedUrl());

		js(modal).mobAppSDKexecute("mobOpenOfferWall", "{}");
		// offerWall is a private field of the SDK, read by reflection so the test can watch the
		// wall.
		Field f = CaldaZaSDK.class.getDeclaredField("offerWall");
		f.setAccessible(true);
		final OfferWall wall = (OfferWall) f.get(sdk);
		waitUntil(() -> wall.isShowing());
		// Showing the wall finished both the dashboard and the modal.
		assertTrue(d.isFinishing() && modal.isFinishing());
		// The game comes back under the wall; the float button stays hidden while the wall shows.
		host.start().resume();
		sdk.onResume();
		idle();
		assertTrue(wall.isShowing());
		assertFalse(((CaldaZaOverlayView) getStatic(CaldaZaHelper.class, "overlay")).isShowing());
	}

	@Test
	public void commandsToastWhenNoAppTakesTheIntent() throws Exception {
		initDone();
		login("100001", "alice");
		sdk.dashboard();
		CaldaZaActivity d = open(activity);
		// With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
		// resolves the intent, so each command falls back to a toast.
		shadowOf(d.getApplication()).checkActivities(true);

		run(d, "mobOpenBrowser", "{\"url\":\"https://example.org/a\"}");
		assertEquals("No browser client installed.", ShadowToast.getTextOfLatestToast());
		run(d, "mobOpenContact", "{\"support_email\":\"help@gameportal.example\"}");
		assertEquals("No email client installed.", ShadowToast.getTextOfLatestToast());
		run(d, "mobSendSMS", "{\"body\":\"Join me\"}");
		// SMS has its own failure text.
		assertEquals("Your sms has failed...", ShadowToast.getTextOfLatestToast());
		run(d, "mobOpenFanPage", "{\"pageid\":\"42\"}");
		assertEquals("No browser client installed.", ShadowToast.getTextOfLatestToast());
		// The dial command starts nothing here, so run returns null.
		assertEquals(null, run(d, "mobMakePhoneCall", "{\"number\":\"5551234\"}"));
	}
}
