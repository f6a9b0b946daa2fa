/*
 * Reuses the customer report screen to load the event page instead.
 */
package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;

public class EventPageActivity extends CustomerReportActivity
{
	@Override
	protected JMFSDKConfig.SDKUrl getPage()
	{
		return JMFSDKConfig.SDKUrl.EVENT_PAGE;
	}
}
