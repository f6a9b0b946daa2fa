// Stand-in for Google Play Billing Library's BillingClient (billing): no Play here, so the connection is ready at
// once and every purchase is cancelled by the user unless a test armed one with payNextPurchase (one-shot).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	private static final AtomicBoolean PAY_NEXT = new AtomicBoolean();
	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(BillingClientStateListener listener) {
		listener.onBillingSetupFinished(BillingResponse.OK);
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!PAY_NEXT.getAndSet(false)) {
			listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
			return BillingResponse.OK;
		}
		ThreadLocalRandom r = ThreadLocalRandom.current();
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", r.nextInt(10000), r.nextInt(10000), r.nextInt(10000), r.nextInt(100000)))
					.put("packageName", activity.getPackageName())
					.put("productId", params.getSku())
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("purchaseToken", Long.toHexString(r.nextLong()) + Long.toHexString(r.nextLong()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(json.toString(), "")));
		return BillingResponse.OK;
	}

	public void endConnection() {
	}

	/** Test hook: the next purchase is paid. */
	public static void payNextPurchase() {
		PAY_NEXT.set(true);
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public @interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	public @interface SkuType {
		String INAPP = "inapp";
	}
}
