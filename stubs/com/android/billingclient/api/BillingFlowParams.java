// Stand-in for Google Play Billing Library's BillingFlowParams (what to buy): no Play here, a plain value built by its Builder.
package com.android.billingclient.api;

public class BillingFlowParams {
	private final String sku;
	private final String type;

	private BillingFlowParams(String sku, String type) {
		this.sku = sku;
		this.type = type;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getSku() {
		return sku;
	}

	public static class Builder {
		private String sku;
		private String type;

		public Builder setSku(String sku) {
			this.sku = sku;
			return this;
		}

		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(sku, type);
		}
	}
}
