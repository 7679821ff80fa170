/*
 * Runs in-app purchases through two channels, the Google Play billing helper and the PayPal SDK.
 * Every outcome is reported as a local broadcast with action "com.caldaza.broadcast", category
 * "payment" and a boolean status. The IAB path is a chain of async listeners: setup, inventory
 * query, consuming any owned purchases, posting each receipt to the server, then another inventory
 * query. That query either launches the queued product or closes the SDK once nothing is left.
 * PayPal opens a PaymentActivity, and handleResult posts the returned confirmation to the server.
 * Both channels end in mobPaymentSuccess, which turns the server reply into a broadcast; the
 * singleton holds the helper, the pending queue and the last activity that the listeners share.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.utils.Constants;
import com.caldaza.utils.NetUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;
import com.caldaza.utils.iab.IabHelper;
import com.caldaza.utils.iab.IabResult;
import com.caldaza.utils.iab.Inventory;
import com.caldaza.utils.iab.Purchase;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CmdPayment {
	/**
	 * Creates the instance lazily on the first call, and every later call returns that same
	 * object. The helper, the pending queue and the stored activity therefore persist from one
	 * payment to the next.
	 */
	public static CmdPayment getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new CmdPayment();
		}
		return INSTANCE;
	}

	/**
	 * Built by initIAB from the stored hashkey, and rebuilt when a different activity is passed
	 * in. It stays null until a non-empty hashkey is found.
	 */
	private IabHelper mIabHelper;

	/**
	 * Holds the product ids queued by mobPaymentStartIAP. The inventory listener launches only the
	 * last entry and clears the whole list.
	 */
	private ArrayList<String> listPendingPurchases = new ArrayList<String>();

	private CmdPayment(){};

	/**
	 * First link of the IAB chain, passed to startSetup. A failed setup broadcasts status false
	 * with the result text, and a successful one moves on to the inventory query.
	 */
	private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			Log.i(TAG, "onIabSetupFinished");
			if(!result.isSuccess() ) {
				Log.i(TAG, "Problem setting up In-app Billing: " + result);
				Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
				intent.putExtra("category", "payment");
				intent.putExtra("status",false);
				intent.putExtra("message","Problem setting up In-app Billing: " + result);
				// Uses the activity field set by the public entry points rather than a parameter.
				// One of those entry points must have run before any listener fires.
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

			}else{
				mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
			}
		}
	};

	/**
	 * Runs after setup and again after every successful consume. It therefore acts as the loop
	 * condition for the whole IAB flow.
	 */
	private IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.i(TAG, "onQueryInventoryFinished");
			if(!result.isSuccess() ) {
				Log.i(TAG, "Problem setting up In-App-Billing" + result);
				Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
				intent.putExtra("category", "payment");
				intent.putExtra("status",false);
				intent.putExtra("message","Problem setting up In-app Billing: " + result);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}else{
				if (inv.getAllPurchases().size() > 0) {
					// Owned purchases are consumed before any new purchase starts, so one left
					// over from an earlier session is reported first. Each consume ends in another
					// query, which repeats until the inventory comes back empty.
					mIabHelper.consumeAsync(inv.getAllPurchases(), mOnIabConsumeMultiFinishedListener);
				} else {
					if (listPendingPurchases.size() > 0) {
						// With ["a","b"] queued, "b" is launched and "a" is dropped by the clear
						// on the next line.
						String pendingProductId = listPendingPurchases.get(listPendingPurchases.size() - 1);
						listPendingPurchases.clear();
						mIabHelper.launchPurchaseFlowWithRetry(pendingProductId, PAYMENT_IAB_REQUEST, mOnIabPurchaseFinishedListener);
					} else {
						// With nothing owned and nothing queued, the IAB flow ends here. This is
						// the close that the TYPE_IAB case in mobPaymentSuccess skips.
						CaldaZaSDK.getInstance().close();
					}
				}
			}
		}
	};

	/**
	 * Used for a single purchase that was just bought. Batches from the inventory go through the
	 * multi listener below.
	 */
	private IabHelper.OnConsumeFinishedListener mOnIabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			handleConsume(purchase, result);
		}
	};

	private IabHelper.OnConsumeMultiFinishedListener mOnIabConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			// Treats the two lists as parallel, so index i of results belongs to index i of
			// purchases.
			for (int i = 0; i < purchases.size(); i++) {
				handleConsume(purchases.get(i), results.get(i));
			}
		}
	};


	/**
	 * Shared by both consume listeners. A failed consume broadcasts an error unless the response
	 * is -1005, which ends with no broadcast. A successful one wraps the Play receipt together
	 * with the user info, posts it, and queries the inventory again.
	 */
	private void handleConsume(Purchase purchase, IabResult result) {
		Log.i(TAG, "onConsumeFinished");
		if(result.isFailure()){
			// handle error
			if(result.getResponse() == -1005) {
				//User pressed back
			}else{
				Log.i(TAG, "Error purchasing: " + result);
				Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
				intent.putExtra("category", "payment");
				intent.putExtra("status",false);
				intent.putExtra("message","Error IAB purchasing: " + result);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
		}else{
			Log.i(TAG, "purchase successful .");
			try {
				// Shadows the activity field inside this branch. The helper's own activity is
				// captured as final for the async result listener.
				final Activity activity = mIabHelper.getActivity();
				//request format: {"transaction_receipt":"{data:xxx,itemType:xxx,signature:xxx,user:xxx}"}
				JSONObject transformReceiptMap = new JSONObject();
				transformReceiptMap.put("data", purchase.getOriginalJson());
				transformReceiptMap.put("itemType", purchase.getItemType());
				transformReceiptMap.put("signature", purchase.getSignature());
				// Utils.getUserInfo must return JSON text. A value that does not parse throws, and
				// the catch below broadcasts the exception message.
				transformReceiptMap.put("user", new JSONObject(Utils.getUserInfo(activity)));

				HashMap<String, String> params = new HashMap<String, String>();
				// The whole receipt object travels as the string value of one form field, so the
				// server receives nested JSON.
				params.put("transaction_receipt", transformReceiptMap.toString());
				Log.i(TAG, "request: transaction_receipt = " + transformReceiptMap.toString());

				NetUtils.ResultListener resultListener = new NetUtils.ResultListener() {
					@Override
					public void onPostExecute(String response) {
						Log.i(TAG, "response: " + response);
						// TYPE_IAB keeps mobPaymentSuccess from closing the SDK. Closing is left
						// to the inventory listener.
						mobPaymentSuccess(activity, response, TYPE_IAB);
					}
				};
				NetUtils.postAsync(activity, Constants.URL_RECEIVE_IAB_RECEIPT, params, resultListener);

				// Runs as soon as the post is queued, without waiting for the reply. The next
				// consume or purchase can therefore start before this receipt's response arrives.
				mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
			}catch (Exception e) {
				Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
				intent.putExtra("category", "payment");
				intent.putExtra("status",false);
				intent.putExtra("message",e.getMessage());
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Reached through handleActivityResult when the purchase screen returns. A successful purchase
	 * is consumed at once, which leads to handleConsume posting its receipt.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i(TAG, "onIabPurchaseFinished");
			if(result.isFailure()){
				// handle error
				if(result.getResponse() == -1005) {
					//User pressed back
				}else{
					Log.i(TAG, "Error purchasing: " + result);
					Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
					intent.putExtra("category", "payment");
					intent.putExtra("status",false);
					intent.putExtra("message","Error IAB purchasing: " + result);
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
			}else{
				mIabHelper.consumeAsync(purchase, mOnIabConsumeFinishedListener);
			}
		}
	};

	/**
	 * Builds a helper only when none exists or the current one belongs to a different activity.
	 * Otherwise the existing helper and its setup state are kept.
	 */
	private void initIAB(Activity activity) {
		Log.i(TAG, "initIAB");
		try {
        /*
         * We don't consider any case such as PackagetName is same but signature is different
         * , or hashKey is changed since runtime
         */
			if(mIabHelper == null || ! mIabHelper.getActivity().equals(activity)) {
				JSONObject iabInfoJsonStr =  null;
				String infoStr = SharedPreferenceUtils.getStringValue(activity, SHARED_PREF_IAB_INFO);
				// If the stored value is not valid JSON this throws. The catch only prints the
				// trace, so nothing is broadcast and mIabHelper is left as it was.
				iabInfoJsonStr = new JSONObject(infoStr);
				String hashKey = iabInfoJsonStr.has("hashkey") ? iabInfoJsonStr.getString("hashkey") : null;
				if(! TextUtils.isEmpty(hashKey)) {
					Log.i(TAG, "setup IAB:"+infoStr);
					mIabHelper = new IabHelper(activity, hashKey);
					// Setup is asynchronous. Its listener starts the inventory query, which picks
					// up the product that mobPaymentStartIAP queues just after this call.
					mIabHelper.startSetup(mOnIabSetupFinishedListener);
				}else{
					Log.i(TAG, "No hashkey found, skip setup IAB");
				}
			}
			Log.i(TAG, "init done");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stored PayPal settings JSON and starts PayPalService with them. The service is
	 * started only when a production client id is present.
	 */
	private void initPaypal(Activity activity) {
		Log.i(TAG, "initPaypal");
		try {
			String infoStr = SharedPreferenceUtils.getStringValue(activity, SHARED_PREF_PAYPAL_INFO);
			JSONObject payPalInfoJsonObj = new JSONObject(infoStr);
			String clientIdProduction = payPalInfoJsonObj.has("client_id_production") ? payPalInfoJsonObj.getString("client_id_production") : null;
			String privacyUrl = payPalInfoJsonObj.has("privacy_url") ? payPalInfoJsonObj.getString("privacy_url") : null;
			String userAgreementUrl = payPalInfoJsonObj.has("user_agreement_url") ? payPalInfoJsonObj.getString("user_agreement_url") : null;
			// A missing key falls back to null, or to false for accept_credit_cards.
			boolean acceptCreditCards = payPalInfoJsonObj.has("accept_credit_cards") ? payPalInfoJsonObj.getBoolean("accept_credit_cards") : false;

			String clientIdSandbox = payPalInfoJsonObj.has("client_id_sandbox") ? payPalInfoJsonObj.getString("client_id_sandbox") : null;
			String merchantName = payPalInfoJsonObj.has("merchant_name") ? payPalInfoJsonObj.getString("merchant_name") : null;
			Log.i(TAG, "client_id_production:"+clientIdProduction);
			Log.i(TAG, "client_id_sandbox:"+clientIdSandbox);
			Log.i(TAG, "merchant_name:"+merchantName);
			Log.i(TAG, "privacy_url:"+privacyUrl);
			Log.i(TAG, "user_agreement_url:"+userAgreementUrl);
			Log.i(TAG, "accept_credit_cards:"+acceptCreditCards);
			Log.i(TAG, "CONFIG_ENVIRONMENT:"+ CONFIG_ENVIRONMENT);

			if(clientIdProduction != null) {
				// The environment always comes from the CONFIG_ENVIRONMENT constant.
				PayPalConfiguration config = new PayPalConfiguration().environment(CONFIG_ENVIRONMENT).clientId(clientIdProduction).merchantName(merchantName).merchantPrivacyPolicyUri(Uri.parse(privacyUrl)).merchantUserAgreementUri(Uri.parse(userAgreementUrl)).acceptCreditCards(acceptCreditCards);

				Intent intent = new Intent(activity, PayPalService.class);
				intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
				activity.startService(intent);
			}
		}catch (Exception e) {
			// Any failure, including a preference string that does not parse, is broadcast with
			// the exception message.
			Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
			intent.putExtra("category", "payment");
			intent.putExtra("status",false);
			intent.putExtra("message",e.getMessage());
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}

	/**
	 * Posts the confirmation JSON along with the game area and role ids. The reply goes to
	 * mobPaymentSuccess as TYPE_PAYPAL, which closes the SDK.
	 */
	private void sendPayPalConfirmToPlf(final Activity activity, String paymentJsonString) throws InterruptedException, ExecutionException, JSONException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("transaction_receipt", paymentJsonString);
		params.put("game_area_id", Utils.getAreaId(activity));
		params.put("game_role_id", Utils.getRoleId(activity));
		NetUtils.ResultListener resultListener = new NetUtils.ResultListener() {
			@Override
			public void onPostExecute(String response) {
				mobPaymentSuccess(activity,response,TYPE_PAYPAL);
			}
		};
		NetUtils.postAsync(activity, Constants.URL_RECEIVE_PAYPAL_RECEIPT, params, resultListener);

	}

	/**
	 * The last activity handed to an entry point. The billing listeners broadcast through it.
	 */
	private Activity activity;
	/**
	 * Routes an activity result by its request code and remembers origin for later broadcasts.
	 * PayPal results are handled here, while IAB results go to the helper, which then calls the
	 * purchase listener.
	 */
	public void handleResult(Activity origin, int requestCode, int resultCode,
									Intent data) {
		this.activity = origin;
		switch (requestCode) {
			case PAYMENT_PAYPAL_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					PaymentConfirmation confirm =
							data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
					if (confirm != null) {
						try {
							Log.i(TAG, "PayPalPayment:"+confirm.toJSONObject().toString(4));
							// The compact JSON form is what gets sent; the indented form above is
							// only logged.
							sendPayPalConfirmToPlf(origin, confirm.toJSONObject().toString());

						} catch (Exception e) {
							Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
							intent.putExtra("category", "payment");
							intent.putExtra("status",false);
							intent.putExtra("message",e.getMessage());
							LocalBroadcastManager.getInstance(origin).sendBroadcast(intent);
						}
					}
				}
				else if (resultCode == Activity.RESULT_CANCELED) {
					// Cancelled and invalid results are only logged. Nothing is broadcast and the
					// SDK is not closed.
					Log.i(TAG, "The user canceled.");
				}
				else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
					Log.w(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
				}
				break;
			case PAYMENT_IAB_REQUEST:
				// Depends on initIAB having built the helper. 10001 is the same request code used
				// when launching the purchase flow.
				mIabHelper.handleActivityResult(requestCode, resultCode, data);
				break;
			default:
				break;
		}
	}

	/**
	 * Queues the product and, if the helper is already set up, queries the inventory right away.
	 * Otherwise the setup listener started by initIAB runs the query once setup finishes. A
	 * missing product_id throws and is only printed, and with no stored hashkey the product stays
	 * queued with nothing to launch it.
	 */
	void mobPaymentStartIAP(Activity activity, String paramInString) {
		Log.i(TAG, "paymentStartIAP:" + paramInString);
		this.activity = activity;
		initIAB(activity);
		try {
			JSONObject paramJson = new JSONObject(paramInString);
			String productId = paramJson.getString("product_id");
			listPendingPurchases.add(productId);
			if(mIabHelper != null && mIabHelper.isSetupDone()) {
				mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts PayPalService, then builds a sale payment from the JSON and opens PaymentActivity.
	 * Its result returns through handleResult with PAYMENT_PAYPAL_REQUEST, and a JSONException
	 * here is only printed.
	 */
	void mobPaymentStartPaypal(Activity activity, String paramInString) {
		Log.i(TAG, "mobPaymentStartPaypal:" + paramInString);
		this.activity = activity;
    /*
     * paramInString =
     * {"amount":1.99,"description":"10 蓝钻石","currency":"USD","accept_credit_cards":true}
     */
		try {
			initPaypal(activity);
			JSONObject paramJson = new JSONObject(paramInString);
			double amount = paramJson.getDouble("amount");
			String currency = paramJson.getString("currency");
			String description = paramJson.getString("description");
			boolean acceptCreditCards = paramJson.getBoolean("accept_credit_cards");
			Log.i(TAG, "amount:" + amount);
			Log.i(TAG, "currency" + currency);
			Log.i(TAG, "description" + description);
			Log.i(TAG, "accept_credit_cards" + acceptCreditCards);

			// The amount is handed to the SDK as a BigDecimal along with the currency code and
			// description, and the intent is a sale.
			PayPalPayment payment = new PayPalPayment(new BigDecimal(amount),currency, description, PayPalPayment.PAYMENT_INTENT_SALE);

			Intent intent = new Intent(activity, PaymentActivity.class);

			intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

			activity.startActivityForResult(intent, PAYMENT_PAYPAL_REQUEST);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point from JavaScript. TYPE_UNKNOWN makes the method close the SDK once it finishes.
	 */
	void mobPaymentSuccess(Activity activity, String paramInString) {
		mobPaymentSuccess(activity, paramInString, TYPE_UNKNOWN);
	}

	/**
	 * Turns a server reply into a broadcast. A status of "0" copies the order fields into a
	 * success broadcast, and any other status sends a generic error. A parse failure or a missing
	 * required field broadcasts the exception message instead.
	 */
	void mobPaymentSuccess(Activity activity, String paramInString, int paymentChannel) {
		Log.i(TAG, "mobPaymentSuccess");

		try {
			JSONObject json = new JSONObject(paramInString);
			// json can never be null after the constructor. A missing "status" key throws and
			// lands in the catch.
			if (json != null && json.getString("status").equals("0")) {
				String user_id = json.getString("user_id");
				String order_id = json.getString("order_id");
				String order_product = json.getString("order_product");
				String order_info = json.getString("details");
				String order_time = json.getString("time");
				String platform_price = json.getString("platform_price");
				String game_price = json.getString("game_price");
				// These four keys are optional and default to an empty string. The fields above
				// are required, and any one of them missing throws.
				String state = json.has("state") ? json.getString("state") : "";
				String game_role_id = json.has("game_role_id") ? json.getString("game_role_id") : "";
				String game_area_id = json.has("game_area_id") ? json.getString("game_area_id") : "";
				String is_sandbox = json.has("is_sandbox") ? json.getString("is_sandbox") : "";

				Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
				intent.putExtra("category", "payment");
				intent.putExtra("status",true);
				intent.putExtra("user_id",user_id);
				intent.putExtra("order_id",order_id);
				intent.putExtra("order_product",order_product);
				intent.putExtra("order_info",order_info);
				intent.putExtra("order_time",order_time);
				intent.putExtra("platform_price",platform_price);
				intent.putExtra("game_price",game_price);
				intent.putExtra("state",state);
				intent.putExtra("game_role_id",game_role_id);
				intent.putExtra("game_area_id",game_area_id);
				intent.putExtra("is_sandbox",is_sandbox);

				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

			} else {
				Log.i(TAG, "on pay failed");

				Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
				intent.putExtra("category", "payment");
				intent.putExtra("status",false);
				intent.putExtra("message","Error purchasing");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
		}catch (Exception e) {
			Intent intent = new Intent("com.caldaza.broadcast"); // create filter action
			intent.putExtra("category", "payment");
			intent.putExtra("status",false);
			intent.putExtra("message",e.getMessage());
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}finally {
			// IAB closes after the inventory re-query instead
			switch (paymentChannel) {
				// Because this runs in finally, the close happens after a success, an error
				// broadcast or an exception alike.
				case TYPE_UNKNOWN:
				case TYPE_PAYPAL:
					CaldaZaSDK.getInstance().close();
					break;
				default:
					break;
			}
		}
	}

	private static CmdPayment INSTANCE;
	private static String TAG = CmdPayment.class.getSimpleName();

	/**
	 * Channel tags passed to mobPaymentSuccess that decide whether it closes the SDK.
	 */
	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_IAB = 1;
	private static final int TYPE_PAYPAL = 2;

	// activity request codes
	private static final int PAYMENT_PAYPAL_REQUEST = 1;
	/**
	 * Request code for the Play purchase flow. handleResult forwards results carrying it to the
	 * helper.
	 */
	private static final int PAYMENT_IAB_REQUEST = 10001;

	/**
	 * SharedPreferences keys whose JSON values are read by initIAB and initPaypal.
	 */
	private static final String SHARED_PREF_IAB_INFO = "shared_pref_iab_info";
	private static final String SHARED_PREF_PAYPAL_INFO = "shared_pref_paypal_info";
	/**
	 * Passed as the environment for every PayPal configuration.
	 */
	private static final String CONFIG_ENVIRONMENT = "live";
}
