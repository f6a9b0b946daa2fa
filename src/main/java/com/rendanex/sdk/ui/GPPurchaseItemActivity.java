/*
 * Runs one Google Play purchase per launch. onCreate reads serverID, itemID and payload from the
 * intent and the UID from the login helper. It then connects the billing client and, once setup
 * succeeds, launches the purchase flow for itemID. onPurchasesUpdated hands the first purchase to
 * gpPurchaseVerify, which POSTs it to the platform with an MD5 hash. Each failure and result
 * branch ends in finishWith, which closes the billing connection, reports the string to the proxy
 * and finishes.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;
import java.util.List;

/**
 * Buys itemID on Google Play, then has the platform server verify the purchase. The decoded
 * reply, or an error JSON in the shape of the other purchase screens, goes to
 * onGPPurchaseItemFinished.
 */
public class GPPurchaseItemActivity extends Activity implements PurchasesUpdatedListener {
	private JMFSDKProxy _sdkProxy;
	private JMFSDKConfig _sdkConfig;
	private String _suid = "";
	private String _serverID = "";
	private String _itemID = "";
	private String _payload = "";
	private BillingClient _billingClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_empty"));
		// The spinner stays visible for the whole flow, since the screen finishes as soon as a
		// result is reported.
		findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbLoading")).setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		_serverID = intent.getStringExtra("serverID");
		_itemID = intent.getStringExtra("itemID");
		_payload = intent.getStringExtra("payload");
		_sdkProxy = JMFSDKProxy.getInstance();
		_sdkConfig = _sdkProxy.getSDKConfig();
		_suid = _sdkProxy.getLoginHelper().getUID();

		// Registering this activity as listener routes the billing flow's outcome to
		// onPurchasesUpdated.
		_billingClient = BillingClient.newBuilder(this).setListener(this).build();
		_billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				// Only an OK setup launches the flow; any other response code ends the screen with
				// code -990.
				if (responseCode == BillingClient.BillingResponse.OK) {
					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
							.setSku(_itemID).setType(BillingClient.SkuType.INAPP).build();
					_billingClient.launchBillingFlow(GPPurchaseItemActivity.this, flowParams);
				} else {
					finishWith(errorJson("-990", "Google Play billing unavailable."));
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// Only the first purchase in the list is verified. A non-OK code, a null list or an empty
		// list all end with -990.
		if (responseCode == BillingClient.BillingResponse.OK && purchases != null && !purchases.isEmpty()) {
			gpPurchaseVerify(purchases.get(0));
		} else {
			finishWith(errorJson("-990", "Purchase not completed."));
		}
	}

	private void gpPurchaseVerify(Purchase purchase) {
		String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.GP_PURCHASE_VERIFY);
		String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		String purchaseData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		// The hash input is pack, suid, serverID, itemID, payload, purchase JSON and signature
		// joined without separators. This is the same order in which the parameters are added
		// below.
		String hash = _sdkConfig.getMD5Hash(packID + _suid + _serverID + _itemID + _payload + purchaseData + signature);

		HttpParameters params = new HttpParameters();
		params.add("pack", packID);
		params.add("suid", _suid);
		params.add("serverID", _serverID);
		params.add("itemID", _itemID);
		params.add("payload", _payload);
		params.add("purchaseData", purchaseData);
		params.add("signature", signature);
		params.add("hash", hash);

		// These callbacks run on the runner's own thread, and finishWith is called from there.
		HttpAsyncRunner.request(restURL, params, "POST", new HttpRequestListener() {
			@Override
			public void onIOException(IOException e) {
				finishWith(errorJson("-996", "Http request IOException."));
			}

			@Override
			public void onComplete(String response) {
				if (response == null) {
					finishWith(errorJson("-995", "API return null."));
				} else {
					String res;
					try {
						res = new String(Base64.decode(response, Base64.DEFAULT));
					} catch (IllegalArgumentException e) {
						// A reply that is not valid Base64 is reported as -995, like a missing
						// reply.
						res = errorJson("-995", "Invalid result string.");
					}
					finishWith(res);
				}
			}
		});
	}

	/**
	 * msg is inserted without escaping, so it must hold no quote or backslash, and the fixed
	 * messages passed here hold none. data is the string "{}" rather than a nested object.
	 */
	private static String errorJson(String code, String msg) {
		return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
	}

	/**
	 * The billing connection is closed before the result is reported and the screen finishes.
	 */
	private void finishWith(String res) {
		_billingClient.endConnection();
		_sdkProxy.onGPPurchaseItemFinished(res);
		finish();
	}
}
