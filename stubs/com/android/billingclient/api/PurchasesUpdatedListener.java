// Stand-in for Google Play Billing Library's PurchasesUpdatedListener (purchase outcome listener): no Play here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
