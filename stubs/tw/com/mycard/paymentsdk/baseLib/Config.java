// Stand-in for the MyCard payment SDK's Config (billing constants): no MyCard here, only the result extra's key.
package tw.com.mycard.paymentsdk.baseLib;

public final class Config {
	public static final String PaySDK_Result = "PaySDK_Result";
}
