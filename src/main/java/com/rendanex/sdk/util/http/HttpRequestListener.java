package com.rendanex.sdk.util.http;

import java.io.IOException;

/**
 * Called off the UI thread: view changes must be posted with runOnUiThread.
 */
public interface HttpRequestListener {
	/** The reply body, or null when the reply has none. */
	void onComplete(String response);

	void onIOException(IOException e);
}
