/*
 * Parses a packed setting string into game, channel, Facebook and domain values in its
 * constructor, then reads AdWords values from Android string resources. The getters use these
 * fields to build Base64-encoded JSON request URLs and POST bodies and to salt MD5 hashes. Every
 * builder depends on the constructor having filled the fields; any part the setting string lacks
 * stays as an empty string and is embedded as such.
 */
package com.rendanex.sdk;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.rendanex.sdk.util.MD5Wrapper;
import com.rendanex.sdk.util.ResourceHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JMFSDKConfig {
	/**
	 * Keys for getConfigValue; PURCHASE_CHANNEL has no case there, so it always yields an empty
	 * string.
	 */
	public enum ConfigKey {
		PACK_ID, GAME_ID, GAME_CODE, GAME_NAME, CHANNEL_CODE, VENDOR_CODE, FB_APP_ID, FB_SECRET, FB_NAME_SPACE, ADWORDS_FLAG, ADWORDS_ID, ADWORDS_CODE, ADWORDS_VALUE, ADWORDS_REPEAT, PURCHASE_CHANNEL
	};

	/**
	 * Endpoints for getSDKUrl; the constants after the marker comment are plain web pages, though
	 * they are resolved the same way as the API calls.
	 */
	public enum SDKUrl {
		ACC_SIGNIN, ACC_SIGNUP, FB_AUTH, FB_SIGNIN, FBSDK_SIGNIN, GUEST_SIGNIN, SET_ALIAS, TOKEN_VERIFY, REPORT, GP_PURCHASE, GP_PURCHASE_VERIFY, CHECK_ITEM_INFO, SDK_PURCHASE, SDK_MOL_PURCHASE, SDK_DEPOSIT, EVENT_PAGE, LOG_TRACK, TRACK_EVENT, TRACK_PURCHASE, MEMBER_INFO, GAME_NEWS, GAME_BONUS, QUERY_INVENTORY, CONSUME_PURCHASE, MYCARD_AUTH, MYCARD_VERIFY, FRIDAY_PURCHASE, FRIDAY_VERIFY,
		// URL
		URL_FAQ, URL_GAME_INFO, URL_SET_PWD, URL_BONUS_EVENTS
	};
	
	private Activity _context;
	/**
	 * First 32 characters of the setting string, used only as the suffix appended before MD5
	 * hashing.
	 */
	private String _sdkHash = "";
	private String _baseDomain = "";	
	private String _packID = "";
	private String _gameID = "";
	private String _gameCode = "";
	private String _gameName = "";
	private String _channelCode = "";
	private String _vendorCode = "";
	private String _fbAppID = "";
	private String _fbAppNameSpace = "";
	private String _fbAppSecret = "";
	/**
	 * These defaults are always replaced by resource values at the end of the constructor.
	 */
	private String _AdWordsFlag = "F";
	private String _AdWordsConversionID = "";
	private String _AdWordsConversionCode = "";
	private String _AdWordsConversionValue = "";
	private String _AdWordsConversionRepeat = "F";

	public JMFSDKConfig(Activity context, String settingStr) {
		Log.d("JMFSDKConfig", "JMFSDKConfig()");
		_context = context;

		// Setting string: 32-char hash, one separator char, then Base64-encoded JSON
		String sdkHash = settingStr.substring(0,32);
		// Index 33 skips the 32-character hash plus the one separator, so the string must be at
		// least 33 characters long or substring throws.
		String base64 = settingStr.substring(33);
		String jsonString = new String(Base64.decode(base64, Base64.DEFAULT));
		String strG = "";
		String strP = "";
		String strF = "";
		String strD = "";
		
		_sdkHash = sdkHash;
		
		// The keys are read in the order G, P, A, F, D, so a missing key aborts the rest: if P is
		// absent, F and D are never read and the domain and Facebook fields stay empty.
		try {
			JSONObject jObj = new JSONObject(jsonString);
			strG = jObj.getString("G");
			strP = jObj.getString("P");
			jObj.getString("A");
			strF = jObj.getString("F");
			strD = jObj.getString("D");
		} catch (JSONException e) {
			Log.d(JSONException.class.getSimpleName() + " on vs", e.getMessage());
			e.printStackTrace();
		}

		if (!"".equalsIgnoreCase(strG)) {
			_gameName = strG;

		}
		if (!"".equalsIgnoreCase(strP)) {
			// P must hold at least five dot-separated parts, e.g. "a.b.c.d.e" gives pack a, game
			// ID b, game code c, channel d, vendor e; fewer parts throw
			// ArrayIndexOutOfBoundsException.
			String[] pItems = strP.split("\\.");
			_packID = pItems[0];
			_gameID = pItems[1];
			_gameCode = pItems[2];
			_channelCode = pItems[3];
			_vendorCode = pItems[4];
		}
		if (!"".equalsIgnoreCase(strF)) {
			// F needs at least three dot-separated parts, taken in the order app ID, namespace,
			// secret.
			String[] fbItems = strF.split("\\.");
			_fbAppID = fbItems[0];
			_fbAppNameSpace = fbItems[1];
			_fbAppSecret = fbItems[2];
		}
		if (!"".equalsIgnoreCase(strD)) {
			_baseDomain = strD;
		}
		
		// Resource lookups run after JSON parsing and do not depend on it; they need the Activity
		// passed in.
		_AdWordsFlag               = this.getStringValue("jmfurl_enable_AdWords");
		_AdWordsConversionID       = this.getStringValue("jmfurl_AdWordsConversionID");
		_AdWordsConversionCode     = this.getStringValue("jmfurl_AdWordsConversionCode");
		_AdWordsConversionValue    = this.getStringValue("jmfurl_AdWordsConversionValue");
		_AdWordsConversionRepeat   = this.getStringValue("jmfurl_AdWordsConversionRepeat");
	}

	public String getConfigValue(ConfigKey key) {
		String val = "";
		switch (key) {
		case PACK_ID:
			val = _packID;
			break;
		case GAME_ID:
			val = _gameID;
			break;
		case GAME_CODE:
			val = _gameCode;
			break;
		case GAME_NAME:
			val = _gameName;
			break;
		case CHANNEL_CODE:
			val = _channelCode;
			break;
		case VENDOR_CODE:
			val = _vendorCode;
			break;
		case FB_APP_ID:
			val = _fbAppID;
			break;
		case FB_SECRET:
			val = _fbAppSecret;
			break;
		case FB_NAME_SPACE:
			val = _fbAppNameSpace;
			break;
		case ADWORDS_FLAG:
			val = _AdWordsFlag;
			break;
		case ADWORDS_ID:
			val = _AdWordsConversionID;
			break;
		case ADWORDS_CODE:
			val = _AdWordsConversionCode;
			break;
		case ADWORDS_VALUE:
			val = _AdWordsConversionValue;
			break;
		case ADWORDS_REPEAT:
			val = _AdWordsConversionRepeat;
			break;
		default:
			break;
		}
		return val;
	}

	/**
	 * Extends the base endpoint URL with a params query built from "debug":"0" followed by each
	 * map entry. Values are escaped with JSONObject.quote but keys are inserted as-is, and HashMap
	 * order is unspecified. Example: {uid: 7} gives {"debug":"0","uid":"7"}, Base64-encoded
	 * without line breaks.
	 */
	public String getSDKUrl(SDKUrl api, HashMap<String, String> paramsMap) {
		String url = this.getSDKUrl(api);
		String strParam = "\"debug\":\"0\"";
		for (Object key : paramsMap.keySet()) {
			strParam += ",\"" + key + "\":" + JSONObject.quote(String.valueOf(paramsMap.get(key)));
		}
		strParam = "{" + strParam + "}";
		String base64 = new String(Base64.encode(strParam.getBytes(),
				Base64.NO_WRAP));

		return url + "&params=" + base64;
	}

	/**
	 * Maps the endpoint to a path and an action name, then Base64-encodes a JSON object of that
	 * action plus the six game fields into the action query value. Several web pages share
	 * /webpage/webpage.php and differ only by action, and some actions differ from the constant
	 * name (SDK_DEPOSIT sends DEPOSIT). A constant with no case keeps an empty path and action.
	 */
	public String getSDKUrl(SDKUrl api) {

		String path = "";
		String preAction = "";
		switch (api) {
		case ACC_SIGNIN:
			path = "/user/accSignIn.php";
			preAction = "ACC_SIGNIN";
			break;
		case ACC_SIGNUP:
			path = "/user/accSignUp.php";
			preAction = "ACC_SIGNUP";
			break;
		case FB_AUTH:
			path = "/fbauth/fbauth.php";
			preAction = "FB_AUTH";
			break;
		case FB_SIGNIN:
			path = "/fbauth/callback/fbSignIn.php";
			preAction = "FB_SIGNIN";
			break;
		case FBSDK_SIGNIN:
			path = "/user/fbsdkSignIn.php";
			preAction = "FBSDK_SIGNIN";
			break;
		case GUEST_SIGNIN:
			path = "/user/guestSignIn.php";
			preAction = "GUEST_SIGNIN";
			break;
		case SET_ALIAS:
			path = "/user/setAlias.php";
			preAction = "SET_ALIAS";
			break;
		case TOKEN_VERIFY:
			path = "/user/tokenVerify.php";
			preAction = "TOKEN_VERIFY";
			break;
		case REPORT:
			path = "/webpage/webpage.php";
			preAction = "REPORT";
			break;
		case GP_PURCHASE_VERIFY:
			path = "/consume/gpPurchaseVerify.php";
			preAction = "GP_PURCHASE_VERIFY";
			break;
		case CHECK_ITEM_INFO:
			path = "/consume/checkItemInfo.php";
			preAction = "CHECK_ITEM_INFO";
			break;
		case SDK_PURCHASE:
			path = "/consume/sdkPurchase.php";
			preAction = "SDK_PURCHASE";
			break;
		case SDK_MOL_PURCHASE:
			path = "/webpage/webpage.php";
			preAction = "MOL_PURCHASE";
			break;
		case SDK_DEPOSIT:
			path = "/webpage/webpage.php";
			preAction = "DEPOSIT";
			break;
		case EVENT_PAGE:
			path = "/webpage/webpage.php";
			preAction = "EVENT";
			break;
		case LOG_TRACK:
			path = "/util/logTrack.php";
			preAction = "LOG_TRACK";
			break;
		case TRACK_EVENT:
			path = "/track/trackEvent.php";
			preAction = "TRACK_EVENT";
			break;
		case TRACK_PURCHASE:
			path = "/track/trackPurchase.php";
			preAction = "TRACK_PURCHASE";
			break;
		case MEMBER_INFO:
			path = "/webpage/webpage.php";
			preAction = "MEMBER_INFO";
			break;
		case GAME_NEWS:
			path = "/webpage/webpage.php";
			preAction = "GAME_NEWS";
			break;
		case GAME_BONUS:
			path = "/webpage/webpage.php";
			preAction = "GAME_BONUS";
			break;
		case QUERY_INVENTORY:
			path = "/consume/queryUnconsumedPurchases.php";
			preAction = "QUERY_INVENTORY";
			break;
		case CONSUME_PURCHASE:
			path = "/consume/consumePurchase.php";
			preAction = "CONSUME_PURCHASE";
			break;
		case MYCARD_AUTH:
			path = "/consume/mycard/mycardAuth.php";
			preAction = "MYCARD_AUTH";
			break;
        case MYCARD_VERIFY:
            path = "/consume/mycard/mycardVerify.php";
            preAction = "MYCARD_VERIFY";
            break;
		case FRIDAY_PURCHASE:
			path = "/consume/friday/fridayPurchase.php";
			preAction = "FRIDAY_PURCHASE";
			break;
		case FRIDAY_VERIFY:
			path = "/consume/friday/fridayPurchaseVerify.php";
			preAction = "FRIDAY_VERIFY";
			break;
		case URL_FAQ:
			path = "/webpage/webpage.php";
			preAction = "URL_FAQ";
			break;
		case URL_GAME_INFO:
			path = "/webpage/webpage.php";
			preAction = "URL_GAME_INFO";
			break;
		case URL_SET_PWD:
			path = "/webpage/webpage.php";
			preAction = "URL_SET_PWD";
			break;
		case URL_BONUS_EVENTS:
			path = "/webpage/webpage.php";
			preAction = "URL_BONUS_EVENTS";
			break;
		default:
			break;
		}
		
		// Field values are concatenated without JSON escaping, so a quote inside a config value
		// would change the JSON structure.
		String params = "{\"action\":\"" + preAction + "\",\"pack\":\""
				+ _packID + "\",\"gameID\":\"" + _gameID + "\",\"gameCode\":\""
				+ _gameCode + "\",\"gameName\":\"" + _gameName
				+ "\",\"channelCode\":\"" + _channelCode + "\",\"vendorCode\":\""
				+ _vendorCode + "\"}";
		return "https://" + _baseDomain + path + "?action="
				+ new String(Base64.encode(params.getBytes(), Base64.NO_WRAP));

	}
	
	/**
	 * Unlike getSDKUrl, no action or params are added; urlpath should start with "/" because
	 * nothing inserts one.
	 */
	public String getSimpleSDKUrl(String urlpath) {
		return "https://" + _baseDomain + urlpath;
	}

	public String getStringValue(String strName) {
		// Resolves the resource by name at runtime through ResourceHelper and reads it from the
		// Activity's resources.
		return _context.getResources().getString(ResourceHelper.getResourceIdentifier(_context, "string", strName));
	}
	
	/**
	 * Produces "pack.base64" where the encoded JSON starts with the six game fields followed by
	 * the map entries, with no debug field. A map key that matches one of those six names appears
	 * twice in the JSON text.
	 */
	public String getPostParameter(HashMap<String, String> paramsMap) {
		String params = "\"pack\":\"" + _packID + "\",\"gameID\":\"" + _gameID
				+ "\",\"gameCode\":\"" + _gameCode + "\",\"gameName\":\""
				+ _gameName + "\",\"channelCode\":\"" + _channelCode
				+ "\",\"vendorCode\":\""
				+ _vendorCode + "\"";
		
		for (Object key : paramsMap.keySet()) {
			params += ",\"" + key + "\":" + JSONObject.quote(String.valueOf(paramsMap.get(key)));
		}
		params = "{" + params + "}";
		
		String base64 = new String(Base64.encode(params.getBytes(),
				Base64.NO_WRAP));
		
		return _packID + "." + base64;
	}
	
	public String getMD5Hash(String params) {
		// The SDK hash is appended after the caller's text, so for "abc" the input hashed is "abc"
		// followed by the 32-character hash.
		return MD5Wrapper.getHash(params + _sdkHash);
	}
	
}
