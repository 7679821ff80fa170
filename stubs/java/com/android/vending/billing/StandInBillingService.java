// Stand-in for Google Play's billing service: answers unpaid (nothing owned, a buy is cancelled)
// unless a test's own call sets the purchase that the next buy completes with.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();
	private String nextData;
	private String nextSignature;

	public StandInBillingService(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The next buy completes with this purchase JSON and signature (both made by the test). */
	public synchronized void setPurchase(String purchaseJson, String signature) {
		nextData = purchaseJson;
		nextSignature = signature;
	}

	public synchronized int ownedCount() {
		return ownedData.size();
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buy = new Intent(context, StandInBuyActivity.class).putExtra("sku", sku);
		if (nextData != null) {
			buy.putExtra("INAPP_PURCHASE_DATA", nextData).putExtra("INAPP_DATA_SIGNATURE", nextSignature);
			// The purchase counts as owned as soon as the buy intent is made, before the buy
			// screen runs, where Play records it only on a completed purchase.
			ownedData.add(nextData);
			ownedSignatures.add(nextSignature);
			nextData = null;
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		try {
			for (int i = 0; i < ownedData.size(); i++) {
				if (purchaseToken.equals(new JSONObject(ownedData.get(i)).optString("purchaseToken"))) {
					ownedData.remove(i);
					ownedSignatures.remove(i);
					return 0;
				}
			}
		} catch (JSONException e) {
			return 6;
		}
		return 8;
	}
}
