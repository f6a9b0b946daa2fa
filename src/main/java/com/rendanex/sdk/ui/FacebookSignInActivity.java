/*
 * Hosts a full-screen WebView that drives a Facebook sign-in through redirect URLs. onCreate loads
 * the FB_AUTH URL from the shared JMFSDKProxy config, and the WebViewClient inspects each finished
 * page. An fbauth-token URL yields fbuid and token, which are forwarded with the pack ID and an
 * MD5 hash to the FB_SIGNIN endpoint in the same view. An fbauth-success URL carries Base64 JSON;
 * a code of "1" stores the sign-in data, notifies the proxy and closes the activity. Failure pages
 * and unreadable payloads show an alert whose button also closes the activity.
 */
package com.rendanex.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignInActivity extends Activity {
	/**
	 * Shared SDK proxy that supplies the config and the login helper. It is cleared after a
	 * successful login, just before finish.
	 */
	private JMFSDKProxy _SDKProxy;

	private ImageButton btnBack;
	private ImageButton btnBackLogo;
	private WebView webPage;
	private TextView labCaption;
	private RelativeLayout titleBar;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout and view IDs are looked up by name at runtime through ResourceHelper rather
		// than through R constants.
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_webview"));

		_SDKProxy = JMFSDKProxy.getInstance();
		btnBack = (ImageButton) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack"));
		btnBackLogo = (ImageButton) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackLogo"));
		webPage = (WebView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "webPage"));

		labCaption = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labCaption"));
		labCaption.setText("Facebook 登入");
		titleBar = (RelativeLayout) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "titleBar"));
		titleBar.setVisibility(View.GONE );

		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		btnBackLogo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		// The client set here is replaced by the one set below; only the last setWebViewClient
		// call takes effect.
		webPage.setWebViewClient(new WebViewClient());//设置Web视图  
		webPage.setWebChromeClient(new JsWebViewChromeClient());  
		webPage.getSettings().setJavaScriptEnabled(true);
		webPage.getSettings().setDomStorageEnabled(true);
		
		webPage.setWebViewClient(new WebViewClient(){
			//开始加载网页时要做的工作
			@Override  
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {  
				super.onPageStarted(view, url, favicon);
	        }  
			
			//加载完成要做的工作
			@Override  
	        public void onPageFinished(WebView view, String url) { 
				super.onPageFinished(view, url);
				
				// The markers are tested in the order token, success, fail against the whole URL.
				// A URL containing more than one marker is handled by the first match only.
				if (url.contains("fbauth-token")){
					String fbuid = "";
					String token = "";
					// Example: for ...fbauth-token?fbuid=42&token=xy# the offsets give fbuid "42"
					// (from 7 characters past "?fbuid=") and token "xy" (from 7 characters past
					// "&token=", up to "#"). If either marker is missing, both stay empty and the
					// sign-in URL is still loaded with empty values.
					int pos_fbuid = url.indexOf("?fbuid=");
					int pos_token = url.indexOf("&token=");
					int pos_end = url.indexOf("#");
					if ((pos_fbuid>0) && (pos_token>0)){
						fbuid = url.substring(pos_fbuid + 7, pos_token);
						if (pos_end>0)
							token = url.substring(pos_token + 7, pos_end);
						else
							token = url.substring(pos_token + 7);
					}
					Log.d("fbuid", fbuid);
					
			    	JMFSDKConfig sdkConfig = _SDKProxy.getSDKConfig();
			    	String restURL = sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.FB_SIGNIN);
			    	String strPackID = sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
			    	
			    	// The hash covers only the pack ID and fbuid, not the token.
			    	String hashKey = strPackID + fbuid;
			    	String strHash = sdkConfig.getMD5Hash(hashKey);
			    	
			    	// Parameters are appended with a leading "&", which requires restURL to
			    	// already carry a query string.
			    	String strURL = restURL + "&pack=" + strPackID + "&fbuid=" + fbuid + "&token=" + token + "&hash=" + strHash;

					// Loading the sign-in URL in the same view means its result page comes back
					// through onPageFinished, where the success or fail branch handles it.
					view.loadUrl(strURL);
				}else if (url.contains("fbauth-success")) {
					String strJson = "";
					String resultCode = "";
					String resultMessage = "";	
					// The payload runs from 6 characters past "?data=" to "#" or to the end of the
					// URL. A success URL without "?data=" does nothing and leaves the page open.
					int pos_flogin = url.indexOf("?data=");
					int pos_end = url.indexOf("#");
					if (pos_flogin>0){
						String strB64String = "";
						if (pos_end>0)
							strB64String = url.substring(pos_flogin+6, pos_end);
						else
							strB64String = url.substring(pos_flogin+6);

					    try {  
						    byte[] b = Base64.decode(strB64String, Base64.DEFAULT);  
					    	strJson = new String(b, "UTF-8");  
					    } catch (UnsupportedEncodingException | IllegalArgumentException e) {  
					    	strJson = "";
					    }  
						
					    if (!"".equals(strJson)){

							try {
								JSONObject jsonObject = new JSONObject(strJson);
								// If "code" is missing, resultCode stays empty and the parse-error
								// message is shown. If "code" is present but "msg" is missing, a
								// code of "1" still completes the login.
								resultCode = jsonObject.getString("code");
								resultMessage = jsonObject.getString("msg");
							} catch (JSONException e) {
								e.printStackTrace();
								resultMessage = "解析資料發生錯誤!";
							}
					
							// Only code "1" counts as success. The whole decoded JSON, not just
							// the fields read here, goes to the login helper before the proxy is
							// told that login finished.
							if ("1".equals(resultCode) ) {
								_SDKProxy.getLoginHelper().setSignInData(strJson);
									
								_SDKProxy.onLoginFinished();
								_SDKProxy = null;
								finish();
							} else {
								showAlert("訊息", resultMessage,"確定");
							}
						} else {
							showAlert("訊息", "取得 Facebook 登入授權失敗","確定");
						}
					}
				} else if (url.contains("fbauth-fail")){	
					showAlert("訊息", "取得 Facebook 登入授權失敗","確定");
				}
			} //end of onPageFinished
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the page that failed to load with an inline UTF-8 page holding an
				// HTML-entity heading.
				String errorHtml = "<html>"
						+ "<head>"
						+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
						+ "</head>"
						+ "<body><center><h3>&#32178;&#36335;&#28961;&#27861;&#36899;&#32218;!</h3></center>"
						+ "</body>" + "</html>";
				view.loadData(errorHtml, "text/html", "utf-8");
			}
		});
		
    	String strAuthFB = _SDKProxy.getSDKConfig().getSDKUrl(JMFSDKConfig.SDKUrl.FB_AUTH);
    	webPage.loadUrl(strAuthFB);
	}
	
	@Override
	public void onBackPressed() {
		// back key itself is handled on key down; this call is a no-op
		onKeyDown(KeyEvent.KEYCODE_UNKNOWN, null); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The keyCode test short-circuits before event is used, so the null event from
		// onBackPressed never reaches getRepeatCount. Only the first back press (repeat count 0)
		// steps back through the WebView history or closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
			if (webPage.canGoBack()){
				webPage.goBack();
			} else {
				finish();
			}
			event.startTracking();
		}
		// Returns false even after handling back, so the key event is never reported as consumed.
		return false;
	}

	
	protected void goBack() {
		finish();
	}	
	
	/**
	 * Posts to the UI thread so it can be called from any thread. The dialog cannot be cancelled,
	 * so its single button, which also finishes the activity, is the only way out.
	 */
	private void showAlert(final String title, final String message, final String btnName) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(FacebookSignInActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(btnName,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
				builder.setCancelable(false);
				builder.create().show();
			}
		});
	}

	/**
	 * onReceivedTitle ignores page titles, and each JavaScript dialog hook only calls the default
	 * WebChromeClient behaviour.
	 */
	private class JsWebViewChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

	}

}
