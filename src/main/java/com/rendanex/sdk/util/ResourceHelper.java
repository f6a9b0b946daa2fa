package com.rendanex.sdk.util;

import android.content.Context;

public class ResourceHelper {

	/**
	 * The id of a resource looked up by type and name in the app's package, 0 when there is none.
	 */
	public static int getResourceIdentifier(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
