package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.util.LoginHelper;

/**
 * Binds the signed-in account to an account name and password. Success stores the new sign-in
 * data (now with an alias) and closes; back only closes.
 */
public class SetAliasAccountActivity extends AccountSignInActivity
{
	@Override
	protected void send(String account, String password)
	{
		LoginHelper loginHelper = _SDKProxy.getLoginHelper();
		String packID = _SDKProxy.getSDKConfig().getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		request(JMFSDKConfig.SDKUrl.SET_ALIAS, "pack", packID, "suid", loginHelper.getUID(),
				"token", loginHelper.getSDKToken(), "account", account, "password", password);
	}

	@Override
	protected void onSignedIn()
	{
		finish();
	}

	@Override
	protected void goBack()
	{
		finish();
	}
}
