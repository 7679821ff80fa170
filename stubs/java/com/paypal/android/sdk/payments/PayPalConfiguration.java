// Stand-in for PayPal's SDK configuration: keeps the settings CmdPayment gives it.
package com.paypal.android.sdk.payments;

import android.net.Uri;

import java.io.Serializable;

/**
 * Serializable in this stub, while the SDK's PayPalConfiguration is Parcelable; the URIs are kept
 * as strings, so a null URI becomes "null".
 */
public class PayPalConfiguration implements Serializable {
	private String environment, clientId, merchantName, privacyUri, agreementUri;
	private boolean acceptCreditCards;

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public PayPalConfiguration merchantName(String merchantName) {
		this.merchantName = merchantName;
		return this;
	}

	public PayPalConfiguration merchantPrivacyPolicyUri(Uri uri) {
		this.privacyUri = String.valueOf(uri);
		return this;
	}

	public PayPalConfiguration merchantUserAgreementUri(Uri uri) {
		this.agreementUri = String.valueOf(uri);
		return this;
	}

	public PayPalConfiguration acceptCreditCards(boolean accept) {
		this.acceptCreditCards = accept;
		return this;
	}

	@Override
	public String toString() {
		return "environment=" + environment + ";clientId=" + clientId + ";merchantName=" + merchantName
				+ ";privacy=" + privacyUri + ";agreement=" + agreementUri + ";acceptCreditCards=" + acceptCreditCards;
	}
}
