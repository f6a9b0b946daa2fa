/*
 * Loads a purchase page in a full-screen WebView and turns the page's navigation into a purchase
 * result for the SDK proxy. onCreate takes the UID and token from the proxy's login helper and the
 * item and payload from the intent, builds the purchase URL through the SDK config and loads it.
 * The WebView client checks each finished URL. Deposit success or failure pages raise an alert
 * that closes the activity when confirmed. A result URL has its Base64 "res" value decoded and
 * passed to onSDK3rdPurchaseItemFinished before finishing, and an error JSON is sent instead when
 * decoding fails.
 */
package com.rendanex.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class MOLPurchaseActivity extends Activity
{
	private String _suid = "";
	private String _serverID = "";
	private String _itemID = "";
	private String _itemName = "";
	private String _payload = "";
	private JMFSDKProxy _sdkProxy;
	private JMFSDKConfig _sdkConfig;
	
	private WebView webPage;

	private ImageButton btnBack;
	private ImageButton btnBackLogo;
	private TextView labCaption;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_webview"));
        
		_sdkProxy = JMFSDKProxy.getInstance();
		_sdkConfig = _sdkProxy.getSDKConfig();
		_suid = _sdkProxy.getLoginHelper().getUID();
        
        // getStringExtra gives null for any extra the caller did not supply, replacing the empty
        // defaults.
        Intent intent = getIntent();
        this._serverID = intent.getStringExtra("serverID");
        this._itemID = intent.getStringExtra("itemID");
        this._itemName = intent.getStringExtra("itemName");
        this._payload = intent.getStringExtra("payload");

        this.btnBack = (ImageButton)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack"));
        this.btnBackLogo = (ImageButton)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackLogo"));
        this.webPage = (WebView)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "webPage"));
        this.labCaption = (TextView)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labCaption"));
        // The caption is fixed; the chrome client ignores page titles, so nothing overwrites it.
        this.labCaption.setText("MOL 線上儲值");
        
        this.btnBack.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View arg)
        	{
        		goBack();
        	}
        });
        
        this.btnBackLogo.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View arg) {
        		goBack();
        	}
        });
        
        this.webPage.setWebViewClient(new WebViewClient());
        this.webPage.setWebChromeClient(new JsWebViewChromeClient());
        this.webPage.getSettings().setJavaScriptEnabled(true);
		this.webPage.getSettings().setDomStorageEnabled(true);

        // This client replaces the plain one set above and is the one that receives page events.
        webPage.setWebViewClient(new WebViewClient()
        {
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }
            
            public void onPageFinished(WebView view, String url)
            {
            	super.onPageFinished(view, url);
            	Log.d("onPageFinished", url);
				// The checks are independent, so a URL that matches more than one pattern triggers
				// each matching action.
				if (url.contains("depositSuccess")) 
				{
					MOLPurchaseActivity.this.showAlert("儲值結果", "交易成功", "確定");
				}

				if (url.contains("depositFail")) 
				{
					MOLPurchaseActivity.this.showAlert("儲值失敗", "請重新進行操作或洽客服人員!", "確定");
				}

				// The purchase result arrives Base64-encoded in the "res" query parameter.
				String tmpURL = "mol_sdkresult";
            	if (url.contains(tmpURL))
            	{
            		// Everything after the first "?res=" is taken as the value; for example,
            		// ".../mol_sdkresult?res=abc=" yields "abc=". A URL without that marker, such
            		// as one passing res after "&", gets the -996 result.
            		int findIndex = url.indexOf("?res=");
            		String strRes = "";
            		if (findIndex > 0)
            		{
            			strRes = url.substring(findIndex+"?res=".length());
            			byte[] byteRes;
            			try
            			{
            				// Invalid Base64 throws IllegalArgumentException and leaves strRes
            				// empty, which leads to the -995 result below.
            				byteRes = Base64.decode(strRes, Base64.DEFAULT);
            				strRes = new String(byteRes, "UTF-8");
            			} 
            			catch (UnsupportedEncodingException | IllegalArgumentException e) 
            			{
            				strRes = "";
            			}

            			if (!"".equals(strRes))
            			{
            				_sdkProxy.onSDK3rdPurchaseItemFinished(strRes);
            			}else{
            				String resultCode = "-995";
           					String resultMessage = "Invalid result string.";
            				// The error JSON carries code, msg, isValid, time, data and hash
            				// fields, with data set to the string "{}" and isValid, time and hash
            				// empty.
            				strRes = "{\"code\":\""+resultCode+"\",\"msg\":\""+resultMessage+"\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
            				_sdkProxy.onSDK3rdPurchaseItemFinished(strRes);
            			}
            		}else{
        				String resultCode = "-996";
       					String resultMessage = "Invalid result url.";
            			strRes = "{\"code\":\""+resultCode+"\",\"msg\":\""+resultMessage+"\",\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
        				_sdkProxy.onSDK3rdPurchaseItemFinished(strRes);
            		}

            		// The activity closes after any result URL, whether the result was decoded or
            		// replaced with an error.
            		finish();
            	}
            }
            
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
            	super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the failed page with a small inline UTF-8 notice instead of the
				// WebView's own error page.
				String	target =  "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body><center><h3>&#32178;&#36335;&#28961;&#27861;&#36899;&#32218;!</h3></center></body></html>";
            	view.loadData(target, "text/html", "utf-8");
            }
        });

		// The server ID and game code come from the proxy, and the item ID and payload from the
		// intent; getSDKUrl receives this map and returns the URL loaded next.
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("serverID", _sdkProxy.getServerID());
		reqMap.put("gameCode", _sdkProxy.getGameCode());
		reqMap.put("itemID", _itemID);
		reqMap.put("payload", _payload);
		reqMap.put("sdktoken", _sdkProxy.getLoginHelper().getSDKToken());
		String requestURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.SDK_MOL_PURCHASE, reqMap);
		webPage.loadUrl(requestURL);
	}


	@Override
	public void onBackPressed()
	{
		// KEYCODE_UNKNOWN fails the back-key test in onKeyDown, so the null event is never read
		// and this call does nothing; back navigation happens in onKeyDown when the key goes down.
		onKeyDown(KeyEvent.KEYCODE_UNKNOWN,null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first down event of a back press acts: it steps back in the page history if
		// possible and otherwise closes the activity. Returning false reports the key as not
		// consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			if(webPage.canGoBack())
			{
				webPage.goBack();
			}
			else
			{
				finish();
			}
			event.startTracking();
		}
		return false;
	}
	
	/**
	 * The header buttons close the activity directly, without stepping back through the page
	 * history.
	 */
	protected void goBack()
	{
		finish();
	}
	
    /**
     * Unlike the login screen's alert, confirming this one also closes the activity.
     */
    private void showAlert(final String alertTitle,final String alertText,final String alertOKText)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder alertBox = new AlertDialog.Builder(MOLPurchaseActivity.this);
                alertBox.setTitle(alertTitle);
                alertBox.setMessage(alertText);
                alertBox.setNegativeButton(alertOKText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alertBox.setCancelable(false);
                alertBox.create().show();
            }
        });
    }
    
	/**
	 * Leaves alerts, prompts and confirms to the default WebChromeClient behaviour and drops title
	 * updates, so the caption set in onCreate stays.
	 */
	private class JsWebViewChromeClient extends WebChromeClient
	{
		@Override
		public void onReceivedTitle(WebView view, String title)
		{
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
		{
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
		{
			return super.onJsConfirm(view, url, message, result);
		}

	}
	
}
