/*
 * Signs a player in with an account name and password. The submit button checks that both fields
 * are filled and sets isLoading, which blocks further taps. send then names the pack, account and
 * password pairs, and request POSTs them with an MD5 hash over the values. The reply arrives on
 * the HTTP runner's own thread, so failure messages reach the views through showLoadingFlag. On
 * success the decoded reply goes to the login helper and onSignedIn runs. Subclasses reuse the
 * form by overriding send, onSignedIn and goBack.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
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

/**
 * Account and password sign-in, opened by the login screen's account button. Back returns to the
 * login screen.
 */
public class AccountSignInActivity extends Activity
{
	ProgressBar pbLoading;
	TextView txtMsg;
	EditText editAccount;
	EditText editPassword;
	Button btnSubmit;
	ImageButton btnBack;
	ImageButton btnBackLogo;

	/**
	 * True while a request is in flight; the submit handler ignores taps until setLoadingFlag
	 * lowers it again, so a second tap does not start a second request.
	 */
	Boolean isLoading = false;
	protected JMFSDKProxy _SDKProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_account"));
		this._SDKProxy = JMFSDKProxy.getInstance();

		this.pbLoading = (ProgressBar)findView("pbLoading");
		this.txtMsg = (TextView)findView("txtMsg");
		this.editAccount = (EditText)findView("editAccount");
		this.editPassword = (EditText)findView("editPassword");
		this.btnSubmit = (Button)findView("btnSubmit");
		this.btnBack = (ImageButton)findView("btnBack");
		this.btnBackLogo = (ImageButton)findView("btnBackLogo");

		View.OnClickListener back = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg)
			{
				goBack();
			}
		};
		this.btnBack.setOnClickListener(back);
		this.btnBackLogo.setOnClickListener(back);
		this.btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg)
			{
				if (isLoading == false)
				{
					// Only the account is trimmed; the password is sent exactly as typed, so
					// leading or trailing spaces are part of it.
					String account = editAccount.getText().toString().trim();
					String password = editPassword.getText().toString();
					if (account.isEmpty() || password.isEmpty())
					{
						// An empty field only shows a prompt and leaves isLoading false, so the
						// player can correct it and submit again.
						setLoadingFlag("請輸入帳號與密碼!", false);
					}
					else
					{
						// The flag is raised before send, so taps made while the request runs are
						// ignored.
						setLoadingFlag("處理中...請稍後!", true);
						send(account, password);
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		goBack();
	}

	private View findView(String name)
	{
		return findViewById(ResourceHelper.getResourceIdentifier(this, "id", name));
	}

	protected void goBack()
	{
		// Opens a fresh login entry screen and closes this one; SetAliasAccountActivity overrides
		// this to only close.
		startActivity(new Intent(this, LoginEntryActivity.class));
		finish();
	}

	protected void send(String account, String password)
	{
		String packID = _SDKProxy.getSDKConfig().getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		request(JMFSDKConfig.SDKUrl.ACC_SIGNIN, "pack", packID, "account", account, "password", password);
	}

	/** Called once the reply's sign-in data is stored. */
	protected void onSignedIn()
	{
		// The proxy is told the login is done before the screen closes; subclasses that only
		// update data override this to skip the proxy.
		_SDKProxy.onLoginFinished();
		finish();
	}

	/**
	 * POSTs the name and value pairs with a hash over the values in the order given. A reply with
	 * code "1" is stored as the sign-in; any other shows its msg.
	 */
	protected void request(JMFSDKConfig.SDKUrl api, String... namesAndValues)
	{
		JMFSDKConfig config = _SDKProxy.getSDKConfig();
		HttpParameters parameters = new HttpParameters();
		String hashRawStr = "";
		// Arguments are read two at a time, with names in even slots and values in odd slots. The
		// hash input is the values joined in argument order with no separator, e.g. pack "p",
		// account "a", password "x" hash "pax". An odd count throws ArrayIndexOutOfBoundsException
		// at i + 1.
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			parameters.add(namesAndValues[i], namesAndValues[i + 1]);
			hashRawStr += namesAndValues[i + 1];
		}
		// The hash travels as its own parameter, added after all the named ones.
		parameters.add("hash", config.getMD5Hash(hashRawStr));

		HttpAsyncRunner.request(config.getSDKUrl(api), parameters, "POST", new HttpRequestListener()
		{
			@Override
			public void onIOException(IOException e)
			{
				showLoadingFlag("網路連線失敗!");
			}

			@Override
			public void onComplete(String response)
			{
				if (response == null)
				{
					showLoadingFlag("無法從伺服器取得資訊!");
					return;
				}
				String decodeData = "";
				// The defaults route any failed parse to the error branch: resultCode stays "0"
				// unless the code field is read.
				String resultCode = "0";
				String resultMsg;
				try
				{
					// Invalid Base64 throws IllegalArgumentException, which the catch below turns
					// into the parse error message.
					decodeData = new String(Base64.decode(response, Base64.DEFAULT));
					JSONObject json = new JSONObject(decodeData);
					resultCode = json.getString("code");
					resultMsg = json.getString("msg");
				} catch (JSONException | IllegalArgumentException e) {
					resultMsg = "解析資料發生錯誤!";
				}
				if ("1".equals(resultCode))
				{
					// The whole decoded JSON string is stored as the sign-in data, not just
					// selected fields.
					_SDKProxy.getLoginHelper().setSignInData(decodeData);
					onSignedIn();
				}
				else
				{
					// Clears the message and lowers isLoading on the UI thread, so the form can be
					// submitted again after the alert.
					showLoadingFlag("");
					LoginEntryActivity.showAlert(AccountSignInActivity.this, "錯誤", resultMsg, "確定");
				}
			}
		});
	}

	private void showLoadingFlag(final String msg)
	{
		// HTTP listener callbacks run off the UI thread, so the view change is posted to it.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				setLoadingFlag(msg, false);
			}
		});
	}

	/**
	 * The message is always replaced, but the spinner changes only when the flag really changes,
	 * and it is left alone once the activity is finishing.
	 */
	private void setLoadingFlag(String msg, Boolean bln)
	{
		this.txtMsg.setText(msg);
		if (isLoading != bln)
		{
			isLoading = bln;
			if (!this.isFinishing())
			{
				this.pbLoading.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
}
