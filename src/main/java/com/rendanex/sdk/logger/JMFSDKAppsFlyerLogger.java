/*
 * Reports app lifecycle and player events to two sinks at once: an HTTP POST to the SDK track URL
 * and an AppsFlyer event, plus an optional AdWords conversion at startup. The single shared
 * instance must have init called first. init reads pack, game and URL values from JMFSDKConfig
 * into fields, starts AppsFlyer tracking and passes device identifiers when the phone-state
 * permission is granted, then sends the StartApp event. Each public Track method forwards to the
 * private TrackEvent for the HTTP side, sets the AppsFlyer customer user ID when a non-empty SDK
 * user ID is given, and maps its arguments onto af_param keys for the AppsFlyer event.
 */
package com.rendanex.sdk.logger;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK AppsFlyer 分析
 *
 */
public class JMFSDKAppsFlyerLogger {
	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance
	 * handed out.
	 */
	private static JMFSDKAppsFlyerLogger _instance = null;
	
	/**
	 * Set by init. Every Track method dereferences it, so calling any of them before init throws a
	 * NullPointerException.
	 */
	private Activity _context = null;
	private JMFSDKConfig _sdkConfig = null;

	private String _gameID = "";
	private String _gameCode = "";
	/**
	 * Sent as "pack" in every HTTP event and as af_param_1 of the StartApp AppsFlyer event.
	 */
	private String _packID = "";
    /**
     * Every POST from TrackEvent goes here; it is read from the LOG_TRACK SDK URL.
     */
    private String _trackEventUrl = "";
    
    /**
     * Becomes true only when the config ADWORDS_FLAG is exactly "T". The four AdWords fields below
     * are loaded only in that case and otherwise keep their defaults.
     */
    private boolean isEnableAdWords = false;
	private String _AdWordsConversionID = "";
	private String _AdWordsConversionCode = "";
	private String _AdWordsConversionValue = "";
    private boolean _AdWordsConversionRepeat  = false;
	
	private JMFSDKAppsFlyerLogger()	{
		Log.d("JMFSDKLogger", "JMFSDKLogger()");
	}
	
	public static JMFSDKAppsFlyerLogger getInstance(){
		Log.d("JMFSDKLogger", "getInstance()");
		if (_instance == null){
			_instance = new JMFSDKAppsFlyerLogger();
		}
		
		return _instance;
	}

    /**
     * Must run before any Track call, and its order matters. Fields are loaded from config first
     * because TrackStartApp, near the end, sends _packID and posts to _trackEventUrl. AppsFlyer
     * tracking starts before the device IDs are set and before the first AppsFlyer event.
     */
    public void init(Activity context, String SDKKey){
    	_context = context;
		_sdkConfig = new JMFSDKConfig(_context, SDKKey);
    		
		_gameID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.GAME_ID);
		_gameCode = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.GAME_CODE);		
		_packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);		
		_trackEventUrl = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.LOG_TRACK);

	    String strFlag = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_FLAG);
		// This comparison is case-sensitive, while the repeat flag below ignores case. A lowercase
		// "t" therefore leaves AdWords off here but turns repeat on there.
		if ("T".equals(strFlag)) {
			isEnableAdWords = true;
			//initial ADWords conversion tag settings
			_AdWordsConversionID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_ID);
			_AdWordsConversionCode = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_CODE);
			_AdWordsConversionValue = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_VALUE);
			String strRepeat = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_REPEAT);
			// equalsIgnoreCase is called on the config value itself, so this path requires
			// getConfigValue to return non-null for ADWORDS_REPEAT.
			if (strRepeat.equalsIgnoreCase("T")) {
				_AdWordsConversionRepeat = true;
			}
		}

		//AppsFlyer
	    AppsFlyerLib.getInstance().startTracking(context.getApplication(), _sdkConfig.getStringValue("appsFlyerKey"));

        PackageManager pm = _context.getPackageManager();
        // AppsFlyer receives the IMEI and Android ID from here only when READ_PHONE_STATE is
        // granted to this package; otherwise neither is set.
        int hasPerm = pm.checkPermission( android.Manifest.permission.READ_PHONE_STATE, _context.getPackageName());
        if (hasPerm == PackageManager.PERMISSION_GRANTED){
    	    // Concatenating with "" turns a null Android ID into the text "null" rather than null.
    	    String android_id = "" + Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);

            TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
            String imeiOrg = tm.getDeviceId();
            // getDeviceId can return null, so the value is replaced by an empty string before it
            // is handed to AppsFlyer.
            if (imeiOrg==null){
            	imeiOrg="";
            }
    	    

    	    AppsFlyerLib.getInstance().setImeiData(imeiOrg);
    	    AppsFlyerLib.getInstance().setAndroidIdData(android_id);
        }
	    
	    //call this function when app start
		TrackStartApp();

    	//Add AdWords Conversion
    	if (isEnableAdWords) {
    		// Reported on every init call while enabled, after the StartApp event has been sent.
    		AdWordsConversionReporter.reportWithConversionId(_context,
    													 _AdWordsConversionID,
    													 _AdWordsConversionCode,
    													 _AdWordsConversionValue,
    													 _AdWordsConversionRepeat );
    	}
	}
    
	/**
	 * Builds the POST body for the SDK track endpoint; empty strings stand for fields an event
	 * does not use. The request is asynchronous and both callbacks are empty, so network failures
	 * and server responses are dropped and callers get no result.
	 */
	private void TrackEvent(String eventName, String serverID, String sdkUID, String gameUID, String eventItem, String eventValue, String currency) {
		final HttpParameters parameters = new HttpParameters();

		parameters.add("pack", _packID);
		parameters.add("suid", sdkUID);
		parameters.add("serverID", serverID);
		parameters.add("guid", gameUID);
        parameters.add("eventName", eventName);
        parameters.add("eventItem", eventItem);
        parameters.add("eventValue", eventValue);
        parameters.add("currency", currency);

        HttpAsyncRunner.request(_trackEventUrl, parameters, "POST", new HttpRequestListener() {

			@Override
			public void onIOException(IOException e) {
				
			}

			@Override
			public void onComplete(String response) {
			}
        });
	}
    
    
	/**
	 * Both lifecycle hooks have empty bodies, so calling them has no effect.
	 */
	public void onActivityStart(Context context){
	}
	
	public void onActivityStop(Context context){
	}
    
    /**
     * Called by init after setup. It sends only the pack ID, with every user field left empty.
     */
    public void TrackStartApp() {
    	TrackEvent("StartApp", "", "", "", "", "", "");
		//af_param_1 = packID
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_param_1", _packID);
		AppsFlyerLib.getInstance().trackEvent(_context.getApplicationContext(), "StartApp", eventValue);
    }
    
    /**
     * An empty sdkUID still sends both events but leaves the AppsFlyer customer user ID unchanged.
     * A null sdkUID throws a NullPointerException no later than the equalsIgnoreCase check.
     */
    public void TrackSignIn(String sdkUID) {
    	TrackEvent("SignIn", "", sdkUID, "", "", "", "");

    	//Add for Analytics
		if (!sdkUID.equalsIgnoreCase("")) {
			AppsFlyerLib.getInstance().setCustomerUserId(sdkUID);
		}
		//af_param_1 = sdkUID
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_param_1", sdkUID);
		AppsFlyerLib.getInstance().trackEvent(_context.getApplicationContext(), "SignIn", eventValue);
    }
    
    /**
     * The HTTP event is named "GameUID" while the AppsFlyer event is named "NewGameUID"; both
     * carry gameUID.
     */
    public void TrackNewGameUID(String sdkUID, String gameUID) {
    	TrackEvent("GameUID", "", sdkUID, gameUID, "", "", "");

    	//Add for Analytics
		if (!sdkUID.equalsIgnoreCase("")) {
			AppsFlyerLib.getInstance().setCustomerUserId(sdkUID);
		}
		//af_param_1 = gameUID
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_param_1", gameUID);
		AppsFlyerLib.getInstance().trackEvent(_context.getApplicationContext(), "NewGameUID", eventValue);
    }
    
    /**
     * The HTTP name "RoleCreated" differs from the AppsFlyer name "RoleCreate", so the two systems
     * record this event under different names.
     */
    public void TrackRoleCreated(String sdkUID, String serverID, String gameUID) {
    	TrackEvent("RoleCreated", serverID, sdkUID, gameUID, "", "", "");
    	
    	//Add for Analytics
		if (!sdkUID.equalsIgnoreCase("")) {
			AppsFlyerLib.getInstance().setCustomerUserId(sdkUID);
		}
		//af_param_1 = gameUID
		//af_param_2 = serverID
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_param_1", gameUID);
		eventValue.put("af_param_2", serverID);
		AppsFlyerLib.getInstance().trackEvent(_context.getApplicationContext(), "RoleCreate", eventValue);
    }

    public void TrackEntryGame(String sdkUID, String serverID, String gameUID) {
    	TrackEvent("EntryGame", serverID, sdkUID, gameUID, "", "", "");
    	
    	//Add for Analytics
		if (!sdkUID.equalsIgnoreCase("")) {
			AppsFlyerLib.getInstance().setCustomerUserId(sdkUID);
		}
		//af_param_1 = gameUID
		//af_param_2 = serverID
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_param_1", gameUID);
		eventValue.put("af_param_2", serverID);
		AppsFlyerLib.getInstance().trackEvent(_context.getApplicationContext(), "EntryGame", eventValue);
    }
    

    /**
     * The HTTP side gets the price as String.valueOf(float): 4.99f becomes "4.99" and 30f becomes
     * "30.0". AppsFlyer gets the float itself as af_revenue, together with the currency.
     */
    public void TrackPurchase(String sdkUID, String serverID, String gameUID,  String productID, float price, String currency) {
    	TrackEvent("IAP", serverID, sdkUID, gameUID, productID, String.valueOf(price), currency);
    	
    	//Add for Analytics
		if (!sdkUID.equalsIgnoreCase("")) {
			AppsFlyerLib.getInstance().setCustomerUserId(sdkUID);
		}
		//af_revenue = price
		//af_currency = currency
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_revenue", price);
		eventValue.put("af_currency", currency);
		AppsFlyerLib.getInstance().trackEvent(_context.getApplicationContext(), "IAP", eventValue);
    }
    
    /**
     * The HTTP eventItem joins category and itemName with a hyphen, so "Gems" and "Sword" give
     * "Gems-Sword". AppsFlyer gets them separately as af_param_3 and af_param_4. itemValue goes to
     * HTTP as text and to AppsFlyer as an Integer.
     */
    public void TrackSpend(String sdkUID, String serverID, String gameUID, String category, String itemName, int itemValue) {
    	TrackEvent("Spend", serverID, sdkUID, gameUID, category + "-" + itemName, String.valueOf(itemValue), "");
    	
		//Add for Analytics
		if (!sdkUID.equalsIgnoreCase("")) {
			AppsFlyerLib.getInstance().setCustomerUserId(sdkUID);
		}
		//af_param_1 = gameUID
		//af_param_2 = serverID
		//af_param_3 = category
		//af_param_4 = itemName
		//af_param_5 = itemValue
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_param_1", gameUID);
		eventValue.put("af_param_2", serverID);
		eventValue.put("af_param_3", category);
		eventValue.put("af_param_4", itemName);
		eventValue.put("af_param_5", itemValue);
		AppsFlyerLib.getInstance().trackEvent(_context.getApplicationContext(), "Spend", eventValue);
    }
    
    /**
     * Generic event: the caller's eventName is used unchanged for both the HTTP event and the
     * AppsFlyer event, and the string arguments map directly onto af_param_1 to af_param_5.
     */
    public void TrackAction(String eventName, String serverID, String sdkUID, String gameUID,  String eventItem, String eventValue, String currency) {
    	TrackEvent(eventName, serverID, sdkUID, gameUID, eventItem, eventValue, currency);
    	
		//Add for Analytics
		if (!sdkUID.equalsIgnoreCase("")) {
			AppsFlyerLib.getInstance().setCustomerUserId(sdkUID);
		}
		
		//af_param_1 = gameUID
		//af_param_2 = serverID
		//af_param_3 = eventItem
		//af_param_4 = eventValue
		//af_param_5 = currency
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("af_param_1", gameUID);
		params.put("af_param_2", serverID);
		params.put("af_param_3", eventItem);
		params.put("af_param_4", eventValue);
		params.put("af_param_5", currency);
		AppsFlyerLib.getInstance().trackEvent(_context.getApplicationContext(), eventName, params);
    }
    
}
