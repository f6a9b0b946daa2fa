/*
 * Shows a purchase dialog for one item and runs the MyCard payment flow through the SDK server.
 * onCreate reads the item data from the launching Intent. The MyCard button posts a hashed auth
 * request, and a successful reply gives an auth code that starts the MyCard pay activity. That
 * activity's result comes back through onActivityResult, which posts a verify request carrying the
 * same auth code. Every auth failure and every verify outcome reaches the proxy as a JSON string
 * before the activity finishes; the MOL button forwards the same extras to MOLPurchaseActivity.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class SDK3rdPurchaseActivity extends Activity {
	JMFSDKProxy _sdkProxy;
	JMFSDKConfig _sdkConfig;
	private String _suid="";
	private String _serverID="";
	private String _itemID="";
	private String _itemName="";
	private String _payload="";
	/**
	 * Set from the auth reply and reused in the verify hash and parameters, so verification only
	 * makes sense after getMycardAuth succeeded in this same instance.
	 */
	private String _authCode = "";
	
	private TextView labItemName;
	private Button btnMycard;
	private Button btnMol;
	private Button btnCancel;
	private LinearLayout layoutDialog;
	// MycardPurchaseActivity shows the same MyCard flow on its own layout, which has no MOL button.
	protected String _layoutName = "com_rendanex_3rd_purchase";
	/**
	 * A subclass can replace this id name with a field initializer, which runs before onCreate;
	 * the button is dereferenced without a null check, so the layout must contain it.
	 */
	protected String _mycardButtonName = "btnMycard";
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
 	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

 	    setContentView(ResourceHelper.getResourceIdentifier(this, "layout", _layoutName));
		
 	    Intent iData = getIntent ( );
	    _serverID = iData.getStringExtra("serverID");
	    _itemID = iData.getStringExtra("itemID");
	    _itemName = iData.getStringExtra("itemName");
	    _payload = iData.getStringExtra("payload");
	    // Cleared on each creation so a verify hash never carries a code from an earlier run.
	    _authCode = "";
	    
	    labItemName = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labItemName"));
	    btnMycard = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", _mycardButtonName));
	    btnMol = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnMOL"));
	    btnCancel = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnCancel"));
	    layoutDialog = (LinearLayout) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "layoutDialog"));
	    
	    btnMycard.setOnClickListener(onClick_btnMycard);
        // The MOL button may be missing from a subclass layout, so only it is null-checked; the
        // cancel button and item label must exist.
        if (btnMol != null) {
        	btnMol.setOnClickListener(onClick_btnMol);
        }
        btnCancel.setOnClickListener(onClick_btnCancel);
        labItemName.setText(_itemName);
 	    
        _sdkProxy  =JMFSDKProxy.getInstance(); 
		_sdkConfig = _sdkProxy.getSDKConfig();
		// _suid is read here, after the views are bound, and feeds both request hashes.
		_suid = _sdkProxy.getLoginHelper().getUID();
	}
	
	private View.OnClickListener onClick_btnMycard = new View.OnClickListener ( ) {
		public void onClick(View view) {
			Log.d("onClick_btnPurchase", _itemID + " , " + _payload);
			getMycardAuth();
			// The dialog is hidden right after the asynchronous request is sent; it is not shown
			// again, because every failure path finishes the activity.
			layoutDialog.setVisibility(View.INVISIBLE);
		} 
	};
	
	private View.OnClickListener onClick_btnMol = new View.OnClickListener ( ) {
		public void onClick(View view) {
			Log.d("onClick_btnPurchase", _itemID + " , " + _payload);
			Intent intentMOL = new Intent(JMFSDKProxy.getInstance().getContext(), MOLPurchaseActivity.class);
			intentMOL.putExtra("serverID", _serverID);
			intentMOL.putExtra("itemID", _itemID);
			intentMOL.putExtra("itemName", _itemName);
			intentMOL.putExtra("payload", _payload);
			
			// Started from the proxy's context rather than this activity, which then finishes.
			JMFSDKProxy.getInstance().getContext().startActivity(intentMOL);
			finish();
		} 
	};
	
	private View.OnClickListener onClick_btnCancel = new View.OnClickListener ( ) {
		public void onClick(View view) {
			// The same "3rdPurchase" tag is reported when the pay activity is cancelled or fails
			// in onActivityResult.
			JMFSDKProxy.getInstance().onUIClosed("3rdPurchase");
			finish();
		} 
	};
	
	
	private void getMycardAuth() {
		String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.MYCARD_AUTH);
		String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		String rawStr = "";
		Log.d("getMycardAuth", restURL);
		
		// Fields are joined with no separator, in the same order as the parameters below; pack
		// "p", suid "u", server "s", item "i" and payload "x" give "pusix" before hashing.
		rawStr = packID + _suid + _serverID + _itemID + _payload;
		String hash = _sdkConfig.getMD5Hash(rawStr);
		HttpParameters params= new HttpParameters();
		params.add("pack", packID);
		params.add("suid", _suid);
		params.add("serverID", _serverID);
		params.add("itemID", _itemID);
		params.add("payload", _payload);
		params.add("hash", hash);
		 
		HttpAsyncRunner.request(restURL, params, "POST", new HttpRequestListener(){

			@Override
			public void onIOException(IOException e) {				
				String rtnStr = "{\"code\":\"-999\",\"msg\":\"Http Auth request IOException.\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
				_sdkProxy.onMycardPurchaseItemFinished(rtnStr);
				finish();
			}

			@Override
			public void onComplete(String response) {
				String rtnStr;	
				Log.d("getMycardAuth response", String.valueOf(response));
				if (response == null) {
					rtnStr = "{\"code\":\"-998\",\"msg\":\"Auth API return null.\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
					_sdkProxy.onMycardPurchaseItemFinished(rtnStr);
					finish();
				} else {
					String sandBoxMode = "";
					try {
						// The reply is Base64 text of a JSON object; malformed Base64 throws
						// IllegalArgumentException, which the catch below turns into code -997.
						byte[] result = Base64.decode(response, Base64.DEFAULT);
						String resultStr = new String(result);
						JSONObject jo = new JSONObject(resultStr);
						String rtnCode = jo.getString("code");
						rtnStr = jo.getString("msg");
						sandBoxMode = jo.getString("sandBoxMode");
						// getString throws when a key is absent, so a reply lacking sandBoxMode or
						// authCode goes to -997 even when its code is not "1".
						_authCode = jo.getString("authCode");
						
						// Only code "1" opens the pay activity; any other code forwards the
						// decoded reply to the proxy unchanged.
						if (("1").equals(rtnCode)) {
							MyCardSDK paySdk = new MyCardSDK(SDK3rdPurchaseActivity.this);
							// "T" in any case selects sandbox mode; any other value uses the live
							// mode.
							if(sandBoxMode.equalsIgnoreCase("T")){
								paySdk.StartPayActivityForResult(true, _authCode);
							}else{
								paySdk.StartPayActivityForResult(false, _authCode);
							}
						} else {
							_sdkProxy.onMycardPurchaseItemFinished(resultStr);
							finish();
						}
					} catch (JSONException | IllegalArgumentException e) {
						e.printStackTrace();
						rtnStr = "{\"code\":\"-997\",\"msg\":\"Invalid Auth data.\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
						_sdkProxy.onMycardPurchaseItemFinished(rtnStr);
						finish();
					}
				}
			} 
		});
	}

	private void mycardVerify(JSONObject payData) {
		String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.MYCARD_VERIFY);
		String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		String rtnStr = "";
		Log.d("mycardVerify", restURL);
		
		// Same ordering as the auth hash, with the auth code appended last.
		rtnStr = packID + _suid + _serverID + _itemID + _payload + _authCode;
		String hash = _sdkConfig.getMD5Hash(rtnStr);
		HttpParameters params= new HttpParameters();
		params.add("pack", packID);
		params.add("suid", _suid);
		params.add("serverID", _serverID);
		params.add("itemID", _itemID);
		params.add("payload", _payload);
		params.add("auth", _authCode);
		params.add("hash", hash);
		 
		HttpAsyncRunner.request(restURL, params, "POST", new HttpRequestListener(){

			@Override
			public void onIOException(IOException e) {				
				String rtnStr = "{\"code\":\"-996\",\"msg\":\"Http request IOException.\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
				_sdkProxy.onMycardPurchaseItemFinished(rtnStr);
				finish();
			}

			@Override
			public void onComplete(String response) {
				String rtnStr;
				Log.d("getMycardAuth response", String.valueOf(response));
				if (response == null) {
					rtnStr = "{\"code\":\"-995\",\"msg\":\"API return null.\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
					// No finish here, because finish at the end of onComplete covers every branch.
					_sdkProxy.onMycardPurchaseItemFinished(rtnStr);
				} else {
					try {
						byte[] result = Base64.decode(response, Base64.DEFAULT);
						rtnStr = new String(result);
					} catch (IllegalArgumentException e) {
						// The null-reply case also uses -995, so callers can tell the two apart
						// only by msg.
						rtnStr = "{\"code\":\"-995\",\"msg\":\"Invalid result string.\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
					}
					// The decoded verify reply is passed on as text, without being parsed.
					_sdkProxy.onMycardPurchaseItemFinished(rtnStr);
				}
				finish();
			} 
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9999: request code of the MyCard pay activity
		if (requestCode == 9999){
			if (Activity.RESULT_OK == resultCode) {
			    try {
					JSONObject js = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
					// Verify runs only when returnCode is "1" and payResult is "3"; optString
					// gives "" for missing keys, so an incomplete result falls to the close path.
					if(("1").equals(js.optString("returnCode")) && ("3").equals(js.optString("payResult"))){
						Log.d("onActivityResult", data.getStringExtra(Config.PaySDK_Result));
						mycardVerify(js);
					} else{
						JMFSDKProxy.getInstance().onUIClosed("3rdPurchase");
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					JMFSDKProxy.getInstance().onUIClosed("3rdPurchase");
					finish();
				}
			} else {
				// Any result code other than RESULT_OK, such as the user backing out, is reported
				// as a closed UI, not as a purchase result.
				JMFSDKProxy.getInstance().onUIClosed("3rdPurchase");
				finish();
			}
		}
	}
}
