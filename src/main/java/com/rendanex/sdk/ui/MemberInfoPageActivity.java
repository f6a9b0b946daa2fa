/*
 * Reuses the customer report screen to load the member info page instead.
 */
package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;

public class MemberInfoPageActivity extends CustomerReportActivity
{
	@Override
	protected JMFSDKConfig.SDKUrl getPage()
	{
		return JMFSDKConfig.SDKUrl.MEMBER_INFO;
	}
}
