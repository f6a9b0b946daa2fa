// Stand-in for Google's AdWordsConversionReporter (an ad conversion-reporting service): no ad service here,
// it only logs what would be reported.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {
	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
		Log.d("AdWordsConversion", "would report conversionId=" + conversionId + " label=" + label + " value=" + value + " repeatable=" + isRepeatable);
	}
}
