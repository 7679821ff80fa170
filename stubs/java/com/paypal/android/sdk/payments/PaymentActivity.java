// Stand-in for PayPal's SDK payment screen: answers at once as a user who backs out, so no
// confirmation comes back from it.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	public static final int RESULT_EXTRAS_INVALID = RESULT_FIRST_USER + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Whatever EXTRA_PAYMENT holds, the answer is a cancel, where the SDK answers
		// RESULT_EXTRAS_INVALID for an invalid payment.
		setResult(RESULT_CANCELED);
		finish();
	}
}
