/*
 * Robolectric tests for the payment commands that the web layer sends through JsHandler. For
 * Google Play purchases, the billing bind intent is routed to a StandInBillingService. The buy
 * screen is requested with code 10001, and answers reach the SDK through onActivityResult, as the
 * game would pass them. Purchases are signed with the key from the keystore, and receipts the SDK
 * posts are read back from StubServer. Results the game receives are read from events.
 * setUpPayment resets static singletons so that state from one test does not leak into the next.
 */
package com.caldaza.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInBuyActivity;
import com.appsflyer.AppsFlyerLib;
import com.caldaza.CaldaZaHelper;
import com.caldaza.SdkTestBase;
import com.caldaza.utils.Utils;
import com.caldaza.utils.iab.IabHelper;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

public class PaymentTest extends SdkTestBase {
	private static final String RECEIPT = "/api/receive_iab_receipt", PAYPAL = "/api/receive_paypal_receipt";
	/**
	 * The exact JSON the billing service returns. The signature covers this whole string, and the
	 * receipt must carry it back unchanged.
	 */
	private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.caldaza\",\"productId\":\"gems_100\","
			+ "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"tok-1\"}";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> categories = new ArrayList<String>();
	/**
	 * Created anew for each test, so owned purchases never carry over.
	 */
	private StandInBillingService billing;

	@Before
	public void setUpPayment() throws Exception {
		// These statics live for the whole JVM. Clearing them makes each test build its own
		// payment command and overlay.
		setStatic(CmdPayment.class, "INSTANCE", null);
		setStatic(CaldaZaHelper.class, "overlay", null);
		setStatic(CaldaZaHelper.class, "overlayActivity", null);
		AppsFlyerLib.resumed = null;
		AppsFlyerLib.lastEvent = null;
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				categories.add(intent.getStringExtra("category"));
			}
		}, new IntentFilter("com.caldaza.broadcast"));
		billing = new StandInBillingService(app);
		// Any bind to the billing action on the vending package gets billing in-process, so
		// IabHelper talks to it directly.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE),
				new ComponentName(IabHelper.VENDING_PACKAGE, "InAppBillingService"), billing);
	}

	private void run(String command, String params) {
		// Idles the main looper, so work the command posts there has run before the caller
		// asserts.
		new JsHandler(activity, null).mobAppSDKexecute(command, params);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logged in, asks for gems_100 and waits until the buy screen is asked for (request code 10001). */
	private void startIap() throws Exception {
		initDone();
		login("acc-1", "neo");
		run("mobPaymentStartIAP", "{\"product_id\":\"gems_100\"}");
		waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	/** Runs the screen last started (buy or PayPal) and gives its answer to the SDK as the game does. */
	private void answer(int requestCode) throws Exception {
		// Needs a started activity waiting in the queue. Building and setting it up runs its
		// onCreate, which sets the result that is then forwarded.
		Intent started = shadowOf(app).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		ShadowActivity s = shadowOf(Robolectric.buildActivity(screen, started).setup().get());
		sdk.onActivityResult(requestCode, s.getResultCode(), s.getResultIntent());
	}

	private static String sign(PrivateKey key, String data) throws Exception {
		// A SHA1withRSA signature over the UTF-8 bytes, Base64-encoded: the form in which Play
		// billing signs purchase data.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(key);
		sig.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(sig.sign());
	}

	/** The key whose public half game info gives as google_iab.hashkey (the stand-in server's). */
	private static PrivateKey gameKey() throws Exception {
		char[] pass = "changeit".toCharArray();
		// KeyStore.getInstance(File, char[]) detects the store type. The first alias holds the
		// game's private key.
		KeyStore ks = KeyStore.getInstance(new File(System.getProperty("stubserver.keystore")), pass);
		return (PrivateKey) ks.getKey(ks.aliases().nextElement(), pass);
	}

	private void settle() throws Exception {
		// About 300 ms of real time with the looper idled between sleeps, so background threads
		// and what they post have finished. Tests use it before asserting that nothing happened.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}

	@Test
	public void iapWithoutKeyDoesNoSetup() throws Exception {
		// Game info for this app key has no billing key, so the SDK never binds to billing and
		// never asks for a buy screen.
		Utils.setAppKey(activity, "game-no-iab");
		initDone();
		login("acc-1", "neo");
		run("mobPaymentStartIAP", "{\"product_id\":\"gems_100\"}");
		settle();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void iapWithUnpaidBillingBuysAndSendsNothing() throws Exception {
		startIap();
		// The buy screen is started but never answered, so nothing is owned, no receipt is sent,
		// and events keeps only its earlier entry.
		assertEquals(StandInBuyActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		settle();
		assertEquals(0, billing.ownedCount());
		assertTrue(StubServer.received(RECEIPT).isEmpty());
		assertEquals(1, events.size());
	}

	@Test
	public void iapPurchaseIsConsumedAndItsOrderReachesTheGame() throws Exception {
		billing.setPurchase(PURCHASE, sign(gameKey(), PURCHASE));
		startIap();
		answer(10001);
		waitUntil(() -> events.size() == 2);
		// The purchaseTime of 1700000000000 ms appears in seconds as 1700000000. The purchase is
		// consumed, so owned drops back to 0.
		assertEquals("payOk:acc-1|CZ100001|gems_100|100 gems|1700000000|99|100||||0", events.get(1));
		assertEquals(0, billing.ownedCount());
		// The receipt is sent as JSON holding the original purchase data and the item type inapp.
		JSONObject receipt = new JSONObject(StubServer.received(RECEIPT).get(0).form.get("transaction_receipt"));
		assertEquals(PURCHASE, receipt.getString("data"));
		assertEquals("inapp", receipt.getString("itemType"));
		assertTrue(categories.contains("dashboard_close"));
	}

	@Test
	public void iapCancelledBuySendsNothing() throws Exception {
		startIap();
		// With no purchase set, the buy screen answers without a purchase, and the SDK treats that
		// as a cancel.
		answer(10001);
		settle();
		assertEquals(1, events.size());
		assertTrue(StubServer.received(RECEIPT).isEmpty());
	}

	@Test
	public void iapOtherFailureTellsTheGame() throws Exception {
		startIap();
		// Response code 6 is passed to the game in IabHelper's error wording.
		sdk.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		waitUntil(() -> events.size() == 2);
		assertEquals("payFailed:Error IAB purchasing: IabResult: Problem purchasing item. (response: 6)", events.get(1));
	}

	@Test
	public void iapPurchaseWithSignatureNotOfTheKeyIsRefused() throws Exception {
		// A fresh key pair whose public half is not the game's, so verification fails with -1003.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		billing.setPurchase(PURCHASE, sign(gen.generateKeyPair().getPrivate(), PURCHASE));
		startIap();
		answer(10001);
		waitUntil(() -> events.size() == 2);
		assertEquals("payFailed:Error IAB purchasing: IabResult: Signature verification failed. (response: -1003)", events.get(1));
		settle();
		// A refused purchase is not consumed, so it stays owned and no receipt is posted.
		assertEquals(1, billing.ownedCount());
		assertTrue(StubServer.received(RECEIPT).isEmpty());
	}

	@Test
	public void paypalStartsWithGameInfoAndSendsTheConfirmation() throws Exception {
		initDone();
		login("acc-1", "neo");
		// Area a7 and role r9 set here later show up both in payOk and in the PayPal form.
		sdk.setUserConfig("a7", "Area 7", "r9", "Hero");
		run("mobPaymentStartPayPal", "{\"amount\":0.99,\"currency\":\"USD\",\"description\":\"100 gems\",\"accept_credit_cards\":true}");
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PayPalService.class.getName(), service.getComponent().getClassName());
		// The configuration comes from game info plus the accept_credit_cards flag from the
		// command.
		assertEquals("environment=live;clientId=paypal-live-1;merchantName=CaldaZa Games;privacy=https://sdk.gameportal.example/privacy;"
				+ "agreement=https://sdk.gameportal.example/agreement;acceptCreditCards=true",
				service.getSerializableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION).toString());
		ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, pay.requestCode);
		assertEquals(PaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
		// The amount of 0.99 appears as 99 in payOk, and create_time is passed through as the time
		// field.
		JSONObject confirm = new JSONObject("{\"client\":{\"environment\":\"live\"},\"response\":{\"id\":\"PAY-1\",\"state\":\"approved\","
				+ "\"create_time\":\"1700000001\"},\"payment\":{\"amount\":\"0.99\",\"currency_code\":\"USD\",\"short_description\":\"100 gems\"}}");
		sdk.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(confirm)));
		waitUntil(() -> events.size() == 2);
		assertEquals("payOk:acc-1|CZ100001|gems_100|100 gems|1700000001|99|100||r9|a7|0", events.get(1));
		StubServer.Request r = StubServer.received(PAYPAL).get(0);
		assertEquals("a7", r.form.get("game_area_id"));
		assertEquals("r9", r.form.get("game_role_id"));
		assertTrue(categories.contains("dashboard_close"));
	}

	@Test
	public void paypalCancelSendsNothing() throws Exception {
		initDone();
		login("acc-1", "neo");
		run("mobPaymentStartPayPal", "{\"amount\":0.99,\"currency\":\"USD\",\"description\":\"100 gems\",\"accept_credit_cards\":true}");
		// PaymentActivity answers with no confirmation, so neither the game nor the server hears
		// anything.
		answer(1);
		settle();
		assertEquals(1, events.size());
		assertTrue(StubServer.received(PAYPAL).isEmpty());
	}

	@Test
	public void paymentSuccessTellsTheGameTracksAndShowsProcessing() throws Exception {
		initDone();
		// Status "0" yields payOk, with the fields joined by "|" in the order the asserts show.
		run("mobPaymentSuccess", "{\"status\":\"0\",\"user_id\":\"u1\",\"order_id\":\"o2\",\"order_product\":\"p3\",\"details\":\"d4\",\"time\":\"t5\","
				+ "\"platform_price\":\"199\",\"game_price\":\"g7\",\"state\":\"s8\",\"game_role_id\":\"r9\",\"game_area_id\":\"a10\",\"is_sandbox\":\"1\"}");
		assertEquals("[payOk:u1|o2|p3|d4|t5|199|g7|s8|r9|a10|1]", events.toString());
		assertEquals("af_purchase", AppsFlyerLib.lastEvent);
		// A platform_price of 199 becomes an af_revenue of 1.99 USD.
		assertEquals(1.99, (Double) AppsFlyerLib.lastEventValues.get("af_revenue"), 1e-9);
		assertEquals("USD", AppsFlyerLib.lastEventValues.get("af_currency"));
		// The processing overlay sits on the content view and is removed within 5 seconds.
		View overlay = (View) getStatic(Utils.class, "processingView");
		assertSame(activity.findViewById(android.R.id.content), overlay.getParent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(overlay.getParent());
		assertTrue(categories.contains("dashboard_close"));
	}

	@Test
	public void paymentOtherStatusFails() throws Exception {
		// Any status other than "0" fails with a fixed message. This holds even without init.
		run("mobPaymentSuccess", "{\"status\":\"1\"}");
		assertEquals("[payFailed:Error purchasing]", events.toString());
	}

	@Test
	public void paymentBadJsonFailsWithTheParserMessage() throws Exception {
		// The parser's own message is read first, so the test does not depend on its exact
		// wording.
		String message = null;
		try {
			new JSONObject("not json");
		} catch (JSONException e) {
			message = e.getMessage();
		}
		run("mobPaymentSuccess", "not json");
		assertEquals("[payFailed:" + message + "]", events.toString());
	}

	@Test
	public void pauseAndResumeReportToAppsFlyer() throws Exception {
		initDone();
		// Init reports this activity as resumed, and pausing clears it.
		assertSame(activity, AppsFlyerLib.resumed);
		sdk.onPause();
		assertNull(AppsFlyerLib.resumed);
	}
}
