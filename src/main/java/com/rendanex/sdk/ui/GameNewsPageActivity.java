/*
 * Reuses the customer report screen to load the game news page instead.
 */
package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;

public class GameNewsPageActivity extends CustomerReportActivity
{
	@Override
	protected JMFSDKConfig.SDKUrl getPage()
	{
		return JMFSDKConfig.SDKUrl.GAME_NEWS;
	}
}
