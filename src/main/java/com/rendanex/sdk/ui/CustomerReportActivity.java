/*
 * Shows a platform web page in a full-screen WebView. Both back buttons finish the screen, and the
 * view has JavaScript and DOM storage enabled. It loads the URL that the SDK config builds from
 * getPage and a map of server ID, optional avatar, game code and SDK token. Subclasses change only
 * getPage. The back key steps back through the WebView's history before it closes the screen.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;

import java.util.HashMap;

/**
 * The customer report page. The event, news, bonus and member pages are this screen with another
 * page: each names its own in getPage.
 */
public class CustomerReportActivity extends Activity
{
	private WebView webPage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_webview"));

		View.OnClickListener back = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg)
			{
				finish();
			}
		};
		findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack")).setOnClickListener(back);
		findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackLogo")).setOnClickListener(back);

		this.webPage = (WebView)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "webPage"));
		// Setting a WebViewClient makes links open inside this WebView instead of being handed to
		// a browser.
		this.webPage.setWebViewClient(new WebViewClient());
		this.webPage.getSettings().setJavaScriptEnabled(true);
		this.webPage.getSettings().setDomStorageEnabled(true);

		JMFSDKProxy sdkProxy = JMFSDKProxy.getInstance();
		Intent intent = getIntent();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("serverID", intent.getStringExtra("serverID"));
		if (intent.hasExtra("avatar"))
		{
			// The proxy sends the avatar Base64-encoded; base64=Y tells the page so.
			params.put("avatar", intent.getStringExtra("avatar"));
			params.put("base64", "Y");
		}
		params.put("gameCode", sdkProxy.getGameCode());
		params.put("sdktoken", sdkProxy.getLoginHelper().getSDKToken());
		// The tests show getSDKUrl putting the page and this map into the action and params query
		// values as Base64 JSON.
		this.webPage.loadUrl(sdkProxy.getSDKConfig().getSDKUrl(getPage(), params));
	}

	protected JMFSDKConfig.SDKUrl getPage()
	{
		return JMFSDKConfig.SDKUrl.REPORT;
	}

	@Override
	public void onBackPressed()
	{
		if (webPage.canGoBack())
		{
			webPage.goBack();
		}
		else
		{
			finish();
		}
	}
}
