/*
 * Call order: construct with the activity and key, call startSetup, and use query, purchase and
 * consume only after the setup listener reports success, since they all call mService, which is
 * set when the service connects. A purchase has two halves: launchPurchaseFlowWithRetry stores the
 * request code and listener and starts the buy screen, and the activity must pass its
 * onActivityResult to handleActivityResult, which clears them and reports once. Query and consume
 * each start a new thread per call and post their listeners through mHandler.
 */
package com.caldaza.utils.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3 of Google Play's billing service) for one activity: binds to the
 * service, lists owned purchases, starts the buy flow and consumes. Every purchase is checked
 * against the app's base64 public key (SHA1withRSA over the purchase JSON); one that fails is
 * refused. Query and consume run on a worker thread and answer on the main thread.
 */
public class IabHelper {
	/**
	 * Codes the billing service returns; the negative ones below never come from it and are made
	 * by this class for its own failures.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Bundle key for the token of the next page of owned purchases; it is absent or empty on the
	 * last page.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String VENDING_PACKAGE = "com.android.vending";

	private static final int API_VERSION = 3;
	private static final String TAG = IabHelper.class.getSimpleName();

	private final Activity mActivity;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so async listeners run on the UI thread whatever thread did the
	 * work.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set when the service connects and cleared on disconnect; every remote call goes through it.
	 */
	private IInAppBillingService mService;
	private boolean mSetupDone;
	/**
	 * The one buy flow in progress: the request code and listener are set together before the buy
	 * screen starts, and the listener is cleared when its result is handled.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Activity activity, String base64PublicKey) {
		mActivity = activity;
		mSignatureBase64 = base64PublicKey;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener hears once: either from onServiceConnected with isBillingSupported's
		// answer, or right away below when binding fails.
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays 3 when asInterface gives null; a RemoteException becomes -1001.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only a 0 from isBillingSupported marks setup as done.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing v3 not available."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				mSetupDone = false;
			}
		};
		// Restricting the intent to the vending package makes only that package's service match
		// the bind action.
		Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		if (!mActivity.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A fresh inventory for each call; on failure the listener still gets it, holding
				// any pages read before the error.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (Exception e) {
					Log.e(TAG, "queryInventory", e);
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult r = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(r, inv);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		// Pages through owned purchases: the first call passes a null token, and each later call
		// passes the token the previous page returned.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Data and signature lists are paired by index; a purchase whose signature does not
			// verify is logged and left out.
			for (int i = 0; i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
				} else {
					Log.w(TAG, "Owned purchase with a bad signature, not added: " + data.get(i));
				}
			}
			// The loop ends when this token is null or empty.
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts the buy flow; a buy intent the service refuses for a passing reason (unavailable,
	 * error, lost connection) is asked for once more before the listener hears of the failure.
	 */
	public void launchPurchaseFlowWithRetry(String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		Bundle buy = null;
		int response = IABHELPER_REMOTE_EXCEPTION;
		// At most two calls to getBuyIntent: 2, 6 and -1001 are retried once, and any other code
		// ends the loop. Example: 2 then 0 goes on to the buy screen; 6 twice is reported as 6.
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				// A synchronous remote call on the caller's thread, with an empty developer
				// payload.
				buy = mService.getBuyIntent(API_VERSION, mActivity.getPackageName(), sku, ITEM_TYPE_INAPP, "");
				response = getResponseCode(buy);
			} catch (RemoteException e) {
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			if (response != BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE && response != BILLING_RESPONSE_RESULT_ERROR
					&& response != IABHELPER_REMOTE_EXCEPTION) {
				break;
			}
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
			return;
		}
		// Reached only with response 0, so buy holds the bundle from the last attempt.
		PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
		// Stored before the buy screen starts, so handleActivityResult can match its result.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that a later activity result is not taken for this failed flow.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Takes the buy flow's answer; returns false when the result is not the one it waits for.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller pass the result to other handlers. This happens for
		// other request codes and when no flow is pending, such as a second delivery of the same
		// result.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each flow reports once even if the listener starts
		// another flow.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// Cancellation is tested before the null-data check, so a cancel with no data reports
		// -1005 rather than -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
		} else {
			String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (json == null || signature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
			} else if (!verify(json, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// Every path reaches this single report; purchase is non-null only on success.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// consume runs on the new thread; its result is handed to the main thread along
				// with the same purchase.
				final IabResult result = consume(purchase);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					// Purchases are consumed one after another, so results[i] belongs to
					// purchases[i].
					results.add(consume(purchase));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		// No remote call is made without a token; Purchase stores "" when its JSON lacks
		// purchaseToken.
		if (purchase.getToken().length() == 0) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
		}
		try {
			// The service's code is passed through as is; any exception becomes -1001.
			int response = mService.consumePurchase(API_VERSION, mActivity.getPackageName(), purchase.getToken());
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
	}

	private boolean verify(String signedData, String signature) {
		try {
			// The key is decoded and rebuilt on every call from the base64 X.509 form given to the
			// constructor.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the UTF-8 encoding of the JSON exactly as received.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	private static int getResponseCode(Bundle b) {
		// A null bundle and a missing RESPONSE_CODE both read as 0, so success is assumed when the
		// service says nothing.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// The code may arrive as a Long or an Integer; a Long is narrowed to int.
		return o instanceof Long ? (int) ((Long) o).longValue() : ((Integer) o).intValue();
	}

	/**
	 * One listener per async step; the query and consume listeners are called on the main thread
	 * through mHandler.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
}
