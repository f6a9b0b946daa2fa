/*
 * Keeps the signed-in session for the SDK (token, user ID, ID type, public key and two "T"/"F"
 * flags), holds it as strings and mirrors the server reply into a private SharedPreferences entry.
 * The constructor restores the session from that entry. setSignInData stores a new reply and then
 * parses it, and clear wipes both the entry and the fields. checkToken asks the server to verify a
 * stored token and clears the session when the request fails, the reply is null or the server
 * answers code "0". It then optionally hands control back to the proxy through
 * loginAfterCheckToken.
 */
package com.rendanex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {
	
	//登入後的基本資料
	private String _SDKToken = "";
	private String _UID = "";
	private String _UIDType = "";
	private String _PublishKey = "";
	/**
	 * The flags keep the server's "T"/"F" text; hasAlias and isNewUID turn them into booleans,
	 * ignoring case, so "t" also counts as true.
	 */
	private String _isNewUID = "F";
	private String _hasAlias = "F";

	private Activity _context = null;
    private JMFSDKProxy _SDKProxy;
    private String _SPKey = ""; //Shared prerference key
    /**
     * Set by checkToken and read only in its no-token branch, where it equals the argument just
     * passed.
     */
    private Boolean _needCallback = false;

	public LoginHelper(Activity context) {
		Log.d("LoginHelper", "LoginHelper()");
		
		_context = context;
		
		_SDKProxy = JMFSDKProxy.getInstance(); //目前唯一存在的instance
		Log.d("_SDKProxy", _SDKProxy.toString());
		
		// For example, a package "com.example.game" gives the preferences file
		// "com_example_game_cache".
		_SPKey = _context.getPackageName().replace('.', '_') + "_cache"; //用PackageName當key
		Log.d("_SPKey", _SPKey);
		
		// Runs last so that _SPKey is already set; a cached reply whose code isn't "1" leaves the
		// defaults in place.
		loadSignInDataFromCache();
	}
	
	public String getUID() {
		return _UID;
	}
	
	public String getSDKToken() {
		return _SDKToken;
	}
	
	public String getPublishKey() {
		return _PublishKey;
	}
	
	public String getUIDType() {
		return _UIDType;
	}
	
	public Boolean hasAlias() {
		return _hasAlias.equalsIgnoreCase("T");
	}
	
	public Boolean isNewUID() {
		return _isNewUID.equalsIgnoreCase("T");
	}
	
	/**
	 * With no token the request is skipped. In every branch loginAfterCheckToken runs only when
	 * needCallback is true, and only after any clearing is done.
	 */
	public void checkToken(final Boolean needCallback) {
		_needCallback = needCallback;
		
		if(_SDKToken.equals("") == false) { //已登入，需要檢查Token
			JMFSDKConfig config = _SDKProxy.getSDKConfig();
			String restURL = config.getSDKUrl(JMFSDKConfig.SDKUrl.TOKEN_VERIFY);

			HttpParameters parameters = new HttpParameters();
			parameters.add("token", _SDKToken);
			
			HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
				
				@Override
				public void onIOException(IOException e) {
					// A network failure also ends the session, so hasData() is false by the time
					// the proxy is called back.
					clear();
					
					if (needCallback) {
						_SDKProxy.loginAfterCheckToken();
					}
				}
				
				@Override
				public void onComplete(String response) {
					if(response == null) {
						clear();
						
						if (needCallback) {
							_SDKProxy.loginAfterCheckToken();
						}
					}
					else {
						Log.d("checkToken", response);
						
						String code = "0";
						
						try {
							String decodedString = new String(Base64.decode(response, Base64.DEFAULT));
							JSONObject json = new JSONObject(decodedString);
							code = json.getString("code");
						} catch (JSONException | IllegalArgumentException e) {
							// A reply that is not Base64, unparsable JSON or a missing "code" is
							// treated like "0" and clears the session. Any other code keeps it.
							code = "0";
						}
						
						if("0".equals(code)) {
							clear();
						}
						
						Log.d("checkToken onComplete", needCallback.toString());
						
						if(needCallback) {
							_SDKProxy.loginAfterCheckToken();
						}
					}
				}
			});
		}
		else {
			if(_needCallback) {
				_SDKProxy.loginAfterCheckToken();
			}
		}
	}
	
	public Boolean hasData() {
		// Sign-in data counts as present when a user ID is set; the token is not checked here.
		return !"".equalsIgnoreCase(_UID);
	}
	
	public void loadSignInDataFromCache() {
		Log.d("LoginHelper", "loadSignInDataFromCache()");
		
		if(_context != null) {
			SharedPreferences settings = _context.getSharedPreferences(_SPKey, Context.MODE_PRIVATE);
			
			String cacheData = settings.getString("SignInCache", "");
			// the cache holds the SDK token, so only its presence is logged
			Log.d("cacheData", cacheData.equals("") ? "empty" : "present");
			
			if(!cacheData.equals("")) {
				parseSignInJSON(cacheData);
			}
		}
	}

	/**
	 * The raw reply is persisted before parsing, so a reply with a code other than "1" is still
	 * cached and parsed again, with no effect, on the next start.
	 */
	public void setSignInData(String data) {
		if(_context != null) {
			SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(_SPKey, Context.MODE_PRIVATE);
	    	// commit() writes synchronously, so the entry is saved before the fields are parsed.
	    	settings.edit().putString("SignInCache", data).commit();
		}
		
		parseSignInJSON(data);
	}
	
	/**
	 * Resets every field to its initial value and removes the cached reply, so a later cache load
	 * restores nothing.
	 */
	public void clear() {
		if(_context != null) {
			SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(_SPKey, Context.MODE_PRIVATE);
	    	settings.edit().remove("SignInCache").commit();
		}
    	
    	_SDKToken = "";
    	_UID = "";
    	_UIDType = "";
    	_PublishKey = "";
    	_hasAlias = "F";
    	_isNewUID = "F";
	}
	
	/**
	 * Only a reply with code "1" replaces the fields; other codes leave them as they were.
	 */
	private void parseSignInJSON(String jsonText) {
		try {
			JSONObject json = new JSONObject(jsonText);
			
			String code = json.getString("code");
			if("1".equals(code)) {
				_SDKToken = json.getString("SDKToken");
				_UID = json.getString("UID");
				_UIDType = json.getString("UIDType");
				_hasAlias = json.getString("hasAlias");
				_isNewUID = json.getString("isNewUID");
				_PublishKey = json.getString("pk");
				// The "pk" value arrives Base64-encoded; the stored key is its decoded text.
				_PublishKey = new String(Base64.decode(_PublishKey, Base64.DEFAULT));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
