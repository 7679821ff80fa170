/*
 * An immutable holder; the constructor parses only productId and purchaseToken out of the JSON and
 * keeps the rest as raw text.
 */
package com.caldaza.utils.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON, as signed, and the signature.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		// Kept unchanged because the signature covers these exact characters.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString yields "" for a missing key, so a purchase without a token reaches consume
		// with an empty token and is refused there; unparsable JSON throws JSONException instead.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	String getSku() {
		return mSku;
	}

	String getToken() {
		return mToken;
	}
}
