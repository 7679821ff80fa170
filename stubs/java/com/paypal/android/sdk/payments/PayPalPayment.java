// Stand-in for PayPal's SDK payment: what is to be paid.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {
	public static final String PAYMENT_INTENT_SALE = "sale";
	private final BigDecimal amount;
	private final String currency, description, intent;

	public PayPalPayment(BigDecimal amount, String currency, String description, String paymentIntent) {
		this.amount = amount;
		this.currency = currency;
		this.description = description;
		this.intent = paymentIntent;
	}

	@Override
	public String toString() {
		return amount + " " + currency + " " + description + " " + intent;
	}
}
