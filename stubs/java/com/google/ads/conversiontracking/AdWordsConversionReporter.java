// Stand-in for AdWords conversion tracking: reports nothing, keeps the last conversion given.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {
	public static String conversionId;
	public static String label;
	public static String value;
	public static boolean repeatable;

	public static void reportWithConversionId(Context context, String id, String conversionLabel,
			String conversionValue, boolean isRepeatable) {
		conversionId = id;
		label = conversionLabel;
		value = conversionValue;
		repeatable = isRepeatable;
	}
}
