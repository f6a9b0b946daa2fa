// Stand-in for the Facebook SDK's FacebookSdk (a sign-in and sharing service): no Facebook here, initialising only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	public static void sdkInitialize(Context context) {
		Log.d("FacebookSdk", "sdkInitialize (stand-in: no Facebook here)");
	}
}
