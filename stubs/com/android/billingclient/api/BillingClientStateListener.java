// Stand-in for Google Play Billing Library's BillingClientStateListener (billing connection listener): no Play here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(int responseCode);

	void onBillingServiceDisconnected();
}
