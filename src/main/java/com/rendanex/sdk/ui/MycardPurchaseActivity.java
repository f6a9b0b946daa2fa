package com.rendanex.sdk.ui;

/**
 * MyCard alone: the auth, pay and verify of SDK3rdPurchaseActivity on the MyCard layout, reported
 * through onMycardPurchaseItemFinished.
 */
public class MycardPurchaseActivity extends SDK3rdPurchaseActivity {

	public MycardPurchaseActivity() {
		_layoutName = "com_rendanex_mycard_purchase";
		_mycardButtonName = "btnPurchase";
	}
}
