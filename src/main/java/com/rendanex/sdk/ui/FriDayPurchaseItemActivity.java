/*
 * Runs a two-step in-app purchase screen for one item, with the item details taken from the
 * launching Intent. Tapping purchase posts a signed auth request; a "1" code in the Base64 JSON
 * reply starts an HfPlatform buy. onActivityResult then either sends the payment result to the
 * verify endpoint or reports a failure. Each outcome is passed to JMFSDKProxy as a JSON string
 * with a negative code, or as the server's decoded reply, before the activity finishes. Cancel and
 * unhandled results call onUIClosed instead.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hiiir.friday.platform.HfPayInfo;
import com.hiiir.friday.platform.HfPayRes;
import com.hiiir.friday.platform.HfPlatform;
import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKConfig.ConfigKey;
import com.rendanex.sdk.JMFSDKConfig.SDKUrl;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FriDayPurchaseItemActivity extends Activity{

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
		
	/**
	 * Set from the login helper in onCreate and included in both request hashes, so it must be in
	 * place before any button click.
	 */
	private String _suid = "";
	private String _serverID = "";
	private String _itemID = "";
	private String _itemName = "";
	private String _payload = "";
	private String _authCode = "";
	
	JMFSDKProxy _sdkProxy = null;
	JMFSDKConfig _sdkConfig = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN); 

        // Content View
        this.setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_mycard_purchase"));
        
        
        Intent it = getIntent();
        // getStringExtra gives null for a missing extra; string concatenation then puts the text
        // "null" into the hash input.
        _serverID = it.getStringExtra("serverID");
        _itemID = it.getStringExtra("itemID");
        _itemName = it.getStringExtra("itemName");
        _payload = it.getStringExtra("payload");
        _authCode = "";
        
        labItemName = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labItemName"));
    
        btnPurchase = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnPurchase"));
        btnCancel = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnCancel"));
        layoutDialog = (LinearLayout) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "layoutDialog"));
        
        btnPurchase.setOnClickListener(this.onClick_btnPurchase);
        btnCancel.setOnClickListener(this.onClick_btnCancel);
        
        labItemName.setText(_itemName);
        
        _sdkProxy = JMFSDKProxy.getInstance();
        _sdkConfig = _sdkProxy.getSDKConfig();
        _suid = _sdkProxy.getLoginHelper().getUID();
	}

	private TextView labItemName;
	private Button btnPurchase;
	private Button btnCancel;
	
	private LinearLayout layoutDialog;
	
	/**
	 * The auth request is asynchronous, so the dialog is hidden at once while the reply is
	 * pending; nothing in this class shows it again.
	 */
	private OnClickListener onClick_btnPurchase = new OnClickListener(){
		public void onClick(View arg0) {
			
			Log.d("onClick_btnPurchase", _itemID + " , " + _payload);
			
			getFridayAuth();
	        layoutDialog.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Reports closure through onUIClosed without any purchase result, and so does the fallback
	 * branch in onActivityResult.
	 */
	private OnClickListener onClick_btnCancel = new OnClickListener(){
		public void onClick(View arg0) {
			JMFSDKProxy.getInstance().onUIClosed("FriDayPurchase");
			finish();   
		}
	};

	/**
	 * Step one of the purchase: it asks the server for an order, and on success hands off to
	 * HfPlatform.buy, whose result returns through onActivityResult.
	 */
	private void getFridayAuth() {
		
		String restURL = _sdkConfig.getSDKUrl(SDKUrl.FRIDAY_PURCHASE);
		
        String packID = _sdkConfig.getConfigValue(ConfigKey.PACK_ID);
        
        Log.d("getFridayAuth", restURL);
        
        // The fields are joined in a fixed order with no separators, e.g. pack "P", suid "U",
        // serverID "S", itemID "I", payload "X" give "PUSIX". Changing the order or the field set
        // changes the MD5.
        String hashRawStr = packID + _suid + _serverID + _itemID + _payload;
        String hash = _sdkConfig.getMD5Hash(hashRawStr);
        
        // filling the request parameters.
        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("suid", _suid);
        parameters.add("serverID", _serverID);
        parameters.add("itemID", _itemID);
        parameters.add("payload", _payload);
        parameters.add("hash", hash);
        
        // trigger the request.
        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener(){

			@Override
			public void onIOException(IOException e) {
				final String msg = "{\"code\":\"-999\",\"msg\":\"Http Auth request IOException.\"," +
									"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
				
				// -999 marks a network failure on the auth call, as opposed to -998 for a null
				// body and -997 for a reply that can't be decoded.
				_sdkProxy.onSDK3rdPurchaseItemFinished(msg);
				finish();
			}

			@Override
			public void onComplete(String response) {
				Log.d("getFridayAuth response", String.valueOf(response));
				
				if(response == null){
					final String msg = "{\"code\":\"-998\",\"msg\":\"Auth API return null.\"," +
							"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
					
					_sdkProxy.onSDK3rdPurchaseItemFinished(msg);
					finish();
				}
				else {
					try {						
						
						// The body is Base64 text wrapping JSON. A malformed encoding throws
						// IllegalArgumentException, which the catch below maps to -997.
						final String authResult = new String(Base64.decode(response, Base64.DEFAULT));
						
						JSONObject jsonObj =  new JSONObject(authResult);
						
						String rtnCode = jsonObj.getString("code");
						// getString throws JSONException when a key is absent, so a reply lacking
						// code, orderID, itemID or price also ends as -997.
						String orderID = jsonObj.getString("orderID");
						// required field, the value itself is not used
						jsonObj.getString("itemID");
						String itemPrice = jsonObj.getString("price");
						
						// Only code "1" continues to payment. In that case the activity stays open
						// and no result is reported until onActivityResult.
						if("1".equals(rtnCode)){
							
							
							HfPlatform hp = HfPlatform.getInstance();

							HfPayInfo payInfo = new HfPayInfo();

							payInfo.setProductName(_itemName);
							// For a price of "150" this gives 150.0. A non-numeric price throws
							// NumberFormatException, which is an IllegalArgumentException, so it
							// also lands in the -997 branch.
							payInfo.setProductPrice(Double.parseDouble(itemPrice));
							// The server orderID goes into the product id, and the payload goes
							// into the customer id.
							payInfo.setProductId(orderID);
							payInfo.setCustId(_payload);

							hp.buy(payInfo, FriDayPurchaseItemActivity.this);
						}
						else {
							
							// A non-success reply is passed on as the decoded JSON, so the caller
							// sees the server's own code and message.
							_sdkProxy.onSDK3rdPurchaseItemFinished(authResult);
							finish();						
						}	
					} catch (JSONException | IllegalArgumentException e) {
						
						e.printStackTrace();
						
						final String msg = "{\"code\":\"-997\",\"msg\":\"Invalid Auth data.\"," +
								"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
						
						_sdkProxy.onSDK3rdPurchaseItemFinished(msg);
						finish();
					}
				}
			}
        	
        });


		
	}

	/**
	 * Step two: it posts the payment result for server-side checking. Every path ends by reporting
	 * a result and calling finish().
	 */
	private void fridayVerify(String paySN, String payOrderID, int payAmount,String payload){
		
		String restURL = _sdkConfig.getSDKUrl(SDKUrl.FRIDAY_VERIFY);
		
        String packID = _sdkConfig.getConfigValue(ConfigKey.PACK_ID);
        
        // payAmount is appended in decimal form, e.g. 150 adds "150". The order differs from the
        // auth hash: payOrderID, payload and paySN come between itemID and the amount.
        String hashRawStr = packID + _suid + _serverID + _itemID + payOrderID + payload + paySN + payAmount;
        String hash = _sdkConfig.getMD5Hash(hashRawStr);
        
        // filling the request parameters.
        HttpParameters parameters = new HttpParameters();
        
        parameters.add("pack", packID);
        parameters.add("suid", _suid);
        parameters.add("serverID", _serverID);
        parameters.add("paySN", paySN);
        parameters.add("itemID", _itemID); 
        parameters.add("orderID", payOrderID);
        parameters.add("payAmount", payAmount);
        parameters.add("payload", payload);
        parameters.add("hash", hash);
        
        // trigger the request.
        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener(){

 			@Override
 			public void onIOException(IOException e) {
 				
				final String msg = "{\"code\":\"-996\",\"msg\":\"Http request IOException.\"," +
									"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
 				
 				_sdkProxy.onSDK3rdPurchaseItemFinished(msg);
				finish();
 			}

 			@Override
 			public void onComplete(String response) {
 				
				// This branch does not call finish() itself; the shared finish() after the if/else
				// closes the activity in both cases.
				if(response == null){
					final String msg = "{\"code\":\"-995\",\"msg\":\"API return null.\"," +
							"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
					
					_sdkProxy.onSDK3rdPurchaseItemFinished(msg);
				}
				else {
					// Whitespace is trimmed from the reply before decoding.
					String result = response.trim();
			        						
					String verifyResult;
					try {
						verifyResult = new String(Base64.decode(result, Base64.DEFAULT));
					} catch (IllegalArgumentException e) {
						verifyResult = "{\"code\":\"-995\",\"msg\":\"Invalid result string.\"," +
								"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
					}
		
					// The decoded text is forwarded without being parsed as JSON, unlike the auth
					// reply.
					_sdkProxy.onSDK3rdPurchaseItemFinished(verifyResult);
				}
				
				finish();
 			}
         	
         });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// FriDay pay request
		if(requestCode == 10001) {


			if(resultCode == RESULT_OK) {
				if(data != null && data.getParcelableExtra("order_result") != null) {
					HfPayRes res = data.getParcelableExtra("order_result");
					String msg = "購買完成 : sn = " + res.getSn() + ", productId = " + res.getProductId() + ", amount = " + res.getAmount() + ", custId = " + res.getCustId();
					Log.d("onActivityResult", msg);

					// The result's product id is sent as the orderID, and its customer id is sent
					// as the payload, so each field lines up with what was set before buy.
					fridayVerify(res.getSn(), res.getProductId(), res.getAmount(), res.getCustId());
				} else {
					// -991 covers a RESULT_OK that arrives without an order_result extra;
					// verification can't run because there is no sn or amount to send.
					final String msg = "{\"code\":\"-991\",\"msg\":\"付款成功!交易資訊遺失,請洽客服人員!\"," +
							"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";

					_sdkProxy.onSDK3rdPurchaseItemFinished(msg);
					finish();
				}

			} else if(resultCode == -10001) {
				// payment failed

				if(data != null && data.getParcelableExtra("order_result") != null) {
					HfPayRes res = data.getParcelableExtra("order_result");

					String resMsg = "付款失敗 : sn = " + res.getSn() + ", productId = " + res.getProductId() + ", amount = " + res.getAmount() + ", custId = " + res.getCustId();
					Log.d("onActivityResult", resMsg);
				}

				// -990 is reported whether or not order_result was present; the extra is only
				// logged.
				final String msg = "{\"code\":\"-990\",\"msg\":\"付款失敗\"," +
						"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";

				_sdkProxy.onSDK3rdPurchaseItemFinished(msg);
				finish();

			} else {
				// Any result code other than RESULT_OK or -10001 reports a closed UI rather than a
				// purchase result.
				Log.d("onActivityResult", "Return without action");
				JMFSDKProxy.getInstance().onUIClosed("FriDayPurchase");
				finish();
			}
		}

	}

}
