package com.rendanex.sdk;

/**
 * Implemented by the game: the SDK answers each call through onFinished.
 */
public interface IJMFSDKProxyCallback {
	void onFinished(String res);
}
