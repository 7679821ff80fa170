// Stand-in for Google Play's buy screen: answers at once with the purchase its intent carries,
// or, with none, as a user who backs out.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInBuyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean bought = getIntent().hasExtra("INAPP_PURCHASE_DATA");
		Intent answer = new Intent().putExtras(getIntent()).putExtra("RESPONSE_CODE", bought ? 0 : 1);
		setResult(bought ? RESULT_OK : RESULT_CANCELED, answer);
		finish();
	}
}
