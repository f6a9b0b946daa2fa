// Stand-in for Google Play Billing Library's Purchase (a purchase record): no Play here, a plain value holder.
package com.android.billingclient.api;

public class Purchase {
	private final String originalJson;
	private final String signature;

	public Purchase(String originalJson, String signature) {
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
