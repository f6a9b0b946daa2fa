/*
 * Shows the SDK's login entry screen, which routes the user to account sign-in, to Facebook
 * sign-in, or to a guest sign-in handled here. The account and Facebook buttons start another
 * activity and close this one. The guest button builds a device-derived guest ID and posts it to
 * the configured guest sign-in URL with the pack ID, the build serial and an MD5 hash. On success,
 * the decoded response goes to the proxy's login helper and onLoginFinished is called. The
 * isLoading flag, changed through setLoadingFlag, blocks repeated taps while a login is in
 * progress, and the back paths report "Login" to the proxy's onUIClosed.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.LoginHelper;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.facebook.FacebookUtilActivity;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEntryActivity extends Activity
{
	ProgressBar pbLoading;
	TextView txtMsg;
	Button btnAccountLogin;
	Button btnFaceBookLogin;
	Button btnGoogleLogin;
	Button btnGuestLogin;
	ImageButton btnBack;
	ImageButton btnBackLogo;

	/**
	 * Guards the three login buttons: a tap is ignored while this is true, and only onCreate and
	 * setLoadingFlag change it.
	 */
	Boolean isLoading = false;
	private JMFSDKProxy _SDKProxy;
	private String errMsg = "";

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_login_entry"));
		setupLayout();
		isLoading = false;
		// The proxy is fetched after setupLayout, which works because the listeners read _SDKProxy
		// only when tapped, after onCreate has returned.
		this._SDKProxy = JMFSDKProxy.getInstance();
	}


	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
	public void onBackPressed()
	{
		// Clears the message and hides the spinner before closing; super is not called, so
		// finish() alone ends the activity.
		setLoadingFlag("", false);
		_SDKProxy.onUIClosed("Login");
        finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Always replaces the message text, but changes the spinner only when the flag really changes,
	 * and skips the visibility update once the activity is finishing. INVISIBLE keeps the
	 * spinner's layout space, so the screen does not shift.
	 */
	private void setLoadingFlag(String msg, Boolean bln)
	{
		this.txtMsg.setText(msg);
		if (isLoading != bln)
		{
			isLoading = bln;
			if (!this.isFinishing())
			{
				if (isLoading) {
					this.pbLoading.setVisibility(View.VISIBLE);
				} else {
					this.pbLoading.setVisibility(View.INVISIBLE);
				}
			}
		}
    }
	
   	private void setupLayout()
   	{
      	this.pbLoading = (ProgressBar)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbLoading"));
      	this.txtMsg = (TextView)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtMsg"));
      	this.btnBack = (ImageButton)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack"));
        this.btnBack.setOnClickListener(new View.OnClickListener()
        {
     	   @Override
     	   public void onClick(View arg)
     	   {
     		   // Both back buttons report the closed login UI to the proxy before finishing, as
     		   // onBackPressed does, but they leave the loading flag alone.
     		   _SDKProxy.onUIClosed("Login");
     		   finish();
   	   }
        });
        this.btnBackLogo = (ImageButton)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackLogo"));
        this.btnBackLogo.setOnClickListener(new View.OnClickListener()
        {
     	   @Override
     	   public void onClick(View arg)
     	   {
     		   _SDKProxy.onUIClosed("Login");
     		   finish();
   	   }
        });
        this.btnAccountLogin = (Button)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnAccountLogin"));
        this.btnAccountLogin.setOnClickListener(new View.OnClickListener()
        {
           @Override
           public void onClick(View arg)
           {
        	   if (isLoading == false)
        	   {
        		   // The flag is set before leaving, so a second quick tap cannot start a second
        		   // sign-in screen; finish() then removes this entry screen.
        		   setLoadingFlag("", true);
                   Intent intent = new Intent();
                   intent.setClass(LoginEntryActivity.this, AccountSignInActivity.class);
                   startActivity(intent);
                   finish();
        	   }
           }
        });
       	this.btnFaceBookLogin = (Button)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnFacebookLogin"));
       	this.btnFaceBookLogin.setOnClickListener(new View.OnClickListener()
       	{
           @Override
           public void onClick(View arg)
          {
        	  if (isLoading == false)
     	   	  {
            	  setLoadingFlag("", true);
            	  Intent intent = new Intent(LoginEntryActivity.this, FacebookUtilActivity.class);
                  intent.putExtra("action", "login");
                  startActivity(intent);
   				  // Like the account button, this closes the entry screen once the other activity
   				  // is started.
   				  finish();
     	   	  }
          }

       	});
       	
       	this.btnGuestLogin = (Button)this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnGuestLogin"));
       	this.btnGuestLogin.setOnClickListener(new View.OnClickListener()
       	{
           @Override
           public void onClick(View arg)
           {
        	   if (isLoading == false)
        	   {
        		   // Guest login stays on this screen: the spinner and a status message remain
        		   // until loginAsGuest or one of its HTTP callbacks clears them.
        		   setLoadingFlag("\u767b\u5165\u4e2d...\u8acb\u7a0d\u5f8c!", true);
        		   loginAsGuest();
        	   }
           }
        });
   	}
   	
   	
    private TelephonyManager telephonyManager(Context context) 
    {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiManager wifiManager(Context context) 
    {
         return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    // Reads the inode of a path through the hidden android.os.FileUtils API.
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private int getiNode(String filePath) 
	{
	    // Stays -1 when the hidden API is absent, when any reflective step throws, or when
	    // getFileStatus reports failure.
	    int ino = -1;
	    try {
	        Class c = Class.forName("android.os.FileUtils");
	        Class fileStatusClass = Class.forName("android.os.FileUtils$FileStatus");
	        Method getFileStatusMethod = c.getMethod("getFileStatus", new Class[]{String.class, fileStatusClass});
	        Object fileStatus = fileStatusClass.newInstance();
	        Boolean result = (Boolean) getFileStatusMethod.invoke(c.newInstance(), new Object[]{filePath, fileStatus});
	        if (result) 
	        {
	            Field f = fileStatusClass.getField("ino");
	            ino = f.getInt(fileStatus);
	        }
	    } catch (Exception ignored) {}
	    return ino;
    }

    /**
     * Returns an empty string rather than null when no device ID is available or the call throws,
     * for example a SecurityException when READ_PHONE_STATE is not granted.
     */
    private String getIMEI(Context context) 
	{
	    String szImei = "";
	    try {
	    	TelephonyManager telephonyManager = telephonyManager(context);
	        szImei = telephonyManager.getDeviceId();
	    } catch (Exception e) {}
	    if (szImei == null) szImei = "";
	    return szImei;
	}

	private String getIMSI(Context context) 
	{
	    String szImsi = "";
	    try {
	    	TelephonyManager telephonyManager = telephonyManager(context);
	        szImsi = telephonyManager.getSubscriberId();
		} catch (Exception e) {}

		return szImsi;
	}

	/**
	 * Falls back to an empty string when there is no Wi-Fi service, no connection info, or the
	 * call throws.
	 */
	private String getMAC(Context context) 
	{
        String mac = "";
        try {
        	WifiManager wifiMgr = wifiManager(context);
        	WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
        	if (null != wifiInfo) {
        		mac = wifiInfo.getMacAddress();
            }
		} catch (Exception e) {}
        return mac;
    }

	/**
	 * Turns a missing ANDROID_ID setting into an empty string.
	 */
	private String getAndroidID(Context context) 
	{
		CharSequence androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String s = "";
		if (androidId != null) s = String.valueOf(androidId);
		return s;
	}

    /**
     * On API levels above 9, the ID is the package's first install time in milliseconds as decimal
     * text, such as "1500000000000". On lower levels it is the inode number of the lib folder
     * beside the app's files directory, or "-1" when that cannot be read. A NameNotFoundException
     * leaves the result empty.
     */
    private String getInstallID(Context context) 
	{
		String installId = "";
        if (Build.VERSION.SDK_INT > 9) 
        {
            try 
            {
                String pkgName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                PackageInfo packInfo = pm.getPackageInfo(pkgName, 0);
                long installTime = packInfo.firstInstallTime;
                installId = String.valueOf(installTime);
            } catch (PackageManager.NameNotFoundException e) {}
        } else {
            String filePath = context.getFilesDir().getParent() + File.separator + "lib";
            int iNode = getiNode(filePath);
            installId = String.valueOf(iNode);
        }
        return installId;
	}

	/**
	 * Called on the UI thread from the guest button. Without READ_PHONE_STATE it stops at once
	 * with an alert. With it, it builds the guest ID, and only a non-empty ID leads to the network
	 * request, whose callbacks close the activity on success or clear the spinner and alert on
	 * failure.
	 */
	public void loginAsGuest() 
	{
		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();
		String pkg = context.getPackageName();
		int permission = pm.checkPermission(android.Manifest.permission.READ_PHONE_STATE, pkg);
		if(permission == PackageManager.PERMISSION_GRANTED) 
		{
			TelephonyManager tM =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			String imeiOrg = tM.getDeviceId();
			if (imeiOrg == null) imeiOrg = "";

			WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String macAD = wifiInfo.getMacAddress();
			if (macAD == null) macAD = "";
			String BuildSERIAL = Build.SERIAL;

			// Newer Android versions report this fixed value in place of the real address, so it
			// is treated as having no MAC.
			if(macAD.equalsIgnoreCase("02:00:00:00:00:00")){
				macAD = "";
			}

			// Guest ID: MAC address first, then IMEI, then the build serial.
			final String guestID;
			// Each source must pass a minimum length to count. A 17-character MAC such as
			// aa:bb:cc:dd:ee:ff is enough; if the MAC was blanked above, a 15-digit IMEI is used;
			// a serial needs at least 8 characters. When none qualifies, guestID is empty and an
			// alert is shown instead.
			if (macAD.length() > 5) {
				guestID = macAD;
			}else if (imeiOrg.length() > 5)
			{
				guestID = imeiOrg;
			}else if (BuildSERIAL.length() > 7)
			{
				guestID = BuildSERIAL;
			}else{
				guestID = "";
				String title =  "\u63d0\u793a";
				String alertText0 = "\u5f88\u62b1\u6b49!\u60a8\u7684[\u6a5f\u7a2e\u786c\u9ad4\u8a2d\u5099]\u6216\u662f[\u4f5c\u696d\u7cfb\u7d71\u7248\u672c]\u76ee\u524d\u4e0d\u652f\u63f4\u5feb\u901f\u767b\u9304\u3002\u8acb\u4f7f\u7528\u5176\u5b83\u767b\u9304\u65b9\u5f0f\u3002\u5982\u6709\u767b\u5165\u554f\u984c\uff0c\u7169\u8acb\u4f86\u4fe1:support@mail.example\u3002";
				String alertOKText = "\u78ba\u5b9a";
				showAlert(LoginEntryActivity.this, title, alertText0, alertOKText);
			}

			// The device ID sent is always the build serial, whichever source became guestID.
			final String deviceID;
			if (guestID.equalsIgnoreCase("") == false)
			{
				if (BuildSERIAL == null || "".equals(BuildSERIAL)) BuildSERIAL = "";
				deviceID = BuildSERIAL;
				final JMFSDKConfig config = this._SDKProxy.getSDKConfig();
				final String restURL = config.getSDKUrl(JMFSDKConfig.SDKUrl.GUEST_SIGNIN);
				final String packID = config.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
				// The hash covers the three values joined in this order. For example, pack "p1",
				// serial "ABC12345" and guest "aa:bb:cc:dd:ee:ff" hash the string
				// "p1ABC12345aa:bb:cc:dd:ee:ff". Reordering or changing a field changes the hash
				// that is sent.
				final String hash = config.getMD5Hash(packID + deviceID + guestID);
				HttpParameters parameters = new HttpParameters();
				parameters.add("pack", packID);
				parameters.add("deviceID", deviceID);
				parameters.add("guestID", guestID);
				parameters.add("hash", hash);
				Log.d("loginAsGuest",restURL);
			    // The callbacks route their spinner changes through runOnUiThread, so they can run
			    // off the UI thread.
			    HttpAsyncRunner.request(restURL, parameters, "POST",new HttpRequestListener()
				{
					@Override
					public void onIOException(IOException e) 
					{
						// A network failure only clears the spinner; no alert is shown.
						runOnUiThread(new Runnable()
						{
							public void run() {
								setLoadingFlag("", false);
							}
						});
					}
					
					@Override
					public void onComplete(String response) 
					{
						// A null response clears the spinner and puts a status message in the text
						// view, without a dialog.
						if (response == null) {
							runOnUiThread(new Runnable() {
								public void run() {setLoadingFlag("\u7121\u6cd5\u5f9e\u4f3a\u670d\u5668\u53d6\u5f97\u8cc7\u8a0a!" , false);}
							});
						} else {
							String decodeData = "";
							// resultCode starts at "0", so a response that is not valid Base64 or
							// JSON falls into the error branch, with the message set in the catch
							// block.
							String resultCode = "0";
							String resultMsg;
							try 
							{
								decodeData = new String(Base64.decode(response, Base64.DEFAULT));
								JSONObject json = new JSONObject(decodeData);
								resultCode = json.getString("code");
								resultMsg = json.getString("msg");
							} catch (JSONException | IllegalArgumentException e) {
								e.printStackTrace();
								resultMsg = "\u89e3\u6790\u8cc7\u6599\u767c\u751f\u932f\u8aa4!";
							}
							// Only code "1" counts as success. The decoded JSON is stored as
							// sign-in data before onLoginFinished, and the proxy reference is
							// dropped as the activity closes.
							if ("1".equals(resultCode)) 
							{

								LoginHelper loginHelper = _SDKProxy.getLoginHelper();
								loginHelper.setSignInData(decodeData);
								_SDKProxy.onLoginFinished();
								_SDKProxy = null;
								finish();
							}else{
								// On failure the spinner is cleared and the server's msg is shown
								// in an alert; the user stays on this screen to retry or pick
								// another method.
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										setLoadingFlag("", false);
									}
								});
								String alertTitle = "\u932f\u8aa4";
								String alertText = resultMsg;
								String alertOKText = "\u78ba\u5b9a";
								showAlert(LoginEntryActivity.this, alertTitle, alertText, alertOKText);
							}
						}
					}
				});
			}
			else
			{
                // An empty guest ID has already raised its alert above, so only the spinner is
                // cleared here.
                setLoadingFlag("", false);
			}
		}
		else
		{
			// Without the phone-state permission no identifier is read; the spinner is cleared and
			// an alert is shown.
			setLoadingFlag("", false);
			String title =  "\u63d0\u793a";
			String alertText0 = "\u5f88\u62b1\u6b49\uff0c\u60a8\u7684[\u6a5f\u7a2e\u786c\u9ad4\u8a2d\u5099]\u6216\u662f[\u4f5c\u696d\u7cfb\u7d71\u7248\u672c]\u76ee\u524d\u4e0d\u652f\u63f4\u5feb\u901f\u767b\u9304\u3002\u8acb\u4f7f\u7528\u5176\u5b83\u767b\u9304\u65b9\u5f0f\u3002\u5982\u6709\u767b\u5165\u554f\u984c\uff0c\u7169\u8acb\u4f86\u4fe1:support@mail.example\u3002";
			String alertOKText = "\u78ba\u5b9a";
			showAlert(LoginEntryActivity.this, title, alertText0, alertOKText);
		}
	}

    // AccountSignInActivity shows its alerts through this too.
    static void showAlert(final Activity activity, final String alertTitle, final String alertText, final String alertOKText) 
	{
		// Posts to the given activity's UI thread so it can be called from network callbacks. The
		// dialog cannot be cancelled by back or outside taps, and its one button only dismisses
		// it, leaving the activity open.
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
		    	AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
		    	alertBox.setTitle(alertTitle);
		    	alertBox.setMessage(alertText);
		    	alertBox.setNegativeButton(alertOKText, new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
		    		}
		    	});
		    	alertBox.setCancelable(false);
		    	alertBox.create().show();
			}
		});
	}

	
}
