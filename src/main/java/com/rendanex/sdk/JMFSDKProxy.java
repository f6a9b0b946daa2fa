/*
 * Acts as the single entry point a game calls to use this SDK's login, purchase, web page, sharing
 * and Facebook features. init must run first, because it builds the config and login helper that
 * most other methods read. Most features follow one round trip: a public method stores the
 * caller's callback in a field and starts an SDK Activity from _context, and that screen later
 * reports back through the matching on...Finished method, which forwards the result string to the
 * stored callback. The two purchase-record queries instead call a REST endpoint through
 * HttpAsyncRunner and return either the Base64-decoded reply or a locally built error JSON. Server
 * ID, avatar name and the current Activity are shared state: several methods overwrite them, and
 * later calls read whatever was stored last.
 */
package com.rendanex.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.rendanex.sdk.ui.CustomerReportActivity;
import com.rendanex.sdk.ui.EventPageActivity;
import com.rendanex.sdk.ui.FriDayPurchaseItemActivity;
import com.rendanex.sdk.ui.GPPurchaseItemActivity;
import com.rendanex.sdk.ui.GameBonusPageActivity;
import com.rendanex.sdk.ui.GameNewsPageActivity;
import com.rendanex.sdk.ui.LoginEntryActivity;
import com.rendanex.sdk.ui.MemberInfoPageActivity;
import com.rendanex.sdk.ui.MycardPurchaseActivity;
import com.rendanex.sdk.ui.SDK3rdPurchaseActivity;
import com.rendanex.sdk.ui.SDKQuickButton;
import com.rendanex.sdk.ui.SetAliasAccountActivity;
import com.rendanex.sdk.util.LoginHelper;
import com.rendanex.sdk.util.facebook.FacebookUtilActivity;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class JMFSDKProxy {

    /**
     * Created by the first getInstance call and reused by every later call, so all callers share
     * the fields below.
     */
    private static JMFSDKProxy _instance = null;
    private String _gameID = "";
    private String _gameCode = "";
    private String _serverID = "";
    private String _avatarName = "";
    /**
     * Activity used to start every SDK screen and URL intent; init, the show...Page methods and
     * some purchase methods replace it, so later launches use the Activity passed most recently.
     */
    private Activity _context = null;
    /**
     * Stays null until init runs, so any method that reads config or login data needs init first.
     */
    private JMFSDKConfig _sdkConfig = null;
    private LoginHelper _loginHelper = null;
    private Boolean _isInternalSwitch = false;
    private Activity _callbackContext = null;
    /**
     * Each callback field holds one listener. A new request replaces the stored one, and only the
     * matching on...Finished method reads it.
     */
    private IJMFSDKProxyCallback _loginCallback = null;
    private IJMFSDKProxyCallback _uiCloseCallback = null;
    private IJMFSDKProxyCallback _GPPurchaseItemCallback = null;
    private IJMFSDKProxyCallback _MycardPurchaseCallback = null;
    private IJMFSDKProxyCallback _SDK3rdPurchaseCallback = null;
    private IJMFSDKProxyCallback _MulitPlatformPurchaseCallback = null;
    private IJMFSDKProxyCallback _queryUnconsumedCallBack = null;
    private IJMFSDKProxyCallback _consumedPurchaseCallBack = null;
    private IJMFSDKProxyCallback _facebookShareCallback;
    private IJMFSDKProxyCallback _facebookInviteCallback;
    private IJMFSDKProxyCallback _facebookSDKLoginCallback;
    private SDKQuickButton _quickButton;

    private JMFSDKProxy() {

        Log.d("JMFSDKProxy", "JMFSDKProxy()");
    }

    public JMFSDKConfig getSDKConfig() {

        return _sdkConfig;
    }

    public LoginHelper getLoginHelper() {

        return _loginHelper;
    }

    public Activity getContext() {

        return _context;
    }

    public String getGameID() { return _gameID; }

    public String getGameCode() { return _gameCode; }

    public String getServerID() {

        return _serverID;
    }

    /**
     * Returns the avatar name in readable form by decoding the Base64 text that setAvatarInfo or
     * customerReport stored. Both the encoding and this decoding use the platform default charset.
     */
    public String getAvatarName() {

        return new String(Base64.decode(_avatarName, Base64.DEFAULT));
    }

    public static JMFSDKProxy getInstance() {

        Log.d("JMFSDKProxy", "getInstance()");

        if (_instance == null) {

            _instance = new JMFSDKProxy();
        }

        return _instance;
    }

    /**
     * Loads the config for SDKKey, copies the game ID and code out of it and creates the
     * LoginHelper. It then runs a token check with false, whereas login passes true. Last, it
     * starts the Facebook SDK and app-event logging against the same Activity.
     */
    public void init(Activity context , String SDKKey) {

        Log.d("JMFSDKProxy", "init()");

        _context = context;
        _sdkConfig = new JMFSDKConfig(_context , SDKKey);
        _gameID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.GAME_ID);
        _gameCode = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.GAME_CODE);
        _loginHelper = new LoginHelper(_context);

        Log.d("JMFSDKProxy", "_loginHelper.checkToken()");
        _loginHelper.checkToken(false);

        FacebookSdk.sdkInitialize( _context );
        AppEventsLogger.activateApp( _context );
    }

    public void setSDKUICloseCallback(IJMFSDKProxyCallback callback) {

        _uiCloseCallback = callback;
    }

    /**
     * Measures the current Activity's display in pixels and passes that size to the button. The
     * button is created on the first call and the same instance is shown again on later calls.
     */
    public void showFloatButton() {

        DisplayMetrics dm = new DisplayMetrics();
        _context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;

        if (_quickButton == null) {
            _quickButton = new SDKQuickButton(_context);
        }
        _quickButton.show(_context , vWidth , vHeight);
    }

    public void hideFloatButton() {

        if (_quickButton != null) {
            _quickButton.hide();
        }
    }

    /**
     * The quick button is created only by showFloatButton, so call that first; showQuickPanel and
     * hideQuickPanel read the button without a null check.
     */
    public void showQuickPanel() {

        _quickButton.showQuickPanel();
    }

    public void hideQuickPanel() {

        _quickButton.hideQuickPanel();
    }

    /**
     * First half of login: it stores the callback, then starts a token check with true. The flow
     * continues in loginAfterCheckToken.
     */
    public void login(Activity context ,IJMFSDKProxyCallback callback) {

        Log.d("JMFSDKProxy", "login()");

        _callbackContext = context;
        _loginCallback = callback;
        _isInternalSwitch = true;

        Log.d("JMFSDKProxy", "_loginHelper.checkToken()");
        _loginHelper.checkToken(true);
    }

    /**
     * Second half of login. If login data is already stored, the UID goes to the login callback at
     * once; otherwise the login screen opens, and the callback fires only when onLoginFinished is
     * called later.
     */
    public void loginAfterCheckToken() {

        if (_loginHelper.hasData()) {

            onLoginFinished();
        }
        else {

            _context.startActivity(new Intent(_context, LoginEntryActivity.class));
        }
    }

    /**
     * Sends the current UID to the callback registered by login; if login was never called,
     * nothing happens.
     */
    public void onLoginFinished() {

        if (_loginCallback != null) {

            _loginCallback.onFinished(_loginHelper.getUID());
        }
    }

    /**
     * Clears the stored login data only; it fires no callback and does not touch server or avatar
     * fields.
     */
    public void logout() {

        _loginHelper.clear();
    }


    /**
     * Stores the server ID as given and the avatar name as single-line Base64 (NO_WRAP), which is
     * the form openWebURL and customerReport send on. getAvatarName reverses the encoding.
     */
    public void setAvatarInfo(String serverID ,String avatarName) {

        _serverID = serverID;
        _avatarName = new String(Base64.encode(avatarName.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Opens the alias screen only when login data exists; otherwise the call does nothing and
     * reports nothing.
     */
    public void setAliasAccount(Activity context) {

        if (_loginHelper.hasData()) {

            _callbackContext = context;
            _isInternalSwitch = true;
            _context.startActivity(new Intent(_context, SetAliasAccountActivity.class));
        }
    }

    /**
     * Also overwrites the shared server ID and avatar. The "avatar" extra carries the Base64 form,
     * not the raw name.
     */
    public void customerReport(Activity context ,String serverID ,String avatar) {

        _callbackContext = context;
        _serverID = serverID;
        _avatarName = new String(Base64.encode(avatar.getBytes(), Base64.NO_WRAP));
        _isInternalSwitch = true;
        Intent intent = new Intent(_context, CustomerReportActivity.class);
        intent.putExtra("serverID", serverID);
        intent.putExtra("avatar", _avatarName);

        _context.startActivity(intent);
    }

    public void onGameStart() {


    }

    public void onGameStop() {


    }

    public void onGamePause() {


    }

    public void onGameResume() {


    }

    /**
     * The four show...Page methods share one pattern: switch _context to the given Activity,
     * record the server ID, then open the page with the server ID as its only extra.
     */
    public void showEventPage(Activity context ,String serverID) {

        _context = context;
        _serverID = serverID;
        _isInternalSwitch = true;


        Intent intent = new Intent(_context, EventPageActivity.class);
        intent.putExtra("serverID", serverID);
        _context.startActivity(intent);
    }

    public void showGameNewsPage(Activity context ,String serverID) {

        _context = context;
        _serverID = serverID;
        _isInternalSwitch = true;

        Intent intent = new Intent(_context, GameNewsPageActivity.class);
        intent.putExtra("serverID", serverID);
        _context.startActivity(intent);
    }

    public void showGameBonusPage(Activity context ,String serverID) {

        _context = context;
        _serverID = serverID;
        _isInternalSwitch = true;

        Intent intent = new Intent(_context, GameBonusPageActivity.class);
        intent.putExtra("serverID", serverID);
        _context.startActivity(intent);
    }

    public void showMemberInfoPage(Activity context ,String serverID) {

        _context = context;
        _serverID = serverID;
        _isInternalSwitch = true;

        Intent intent = new Intent(_context, MemberInfoPageActivity.class);
        intent.putExtra("serverID", serverID);
        _context.startActivity(intent);
    }

    /**
     * Unlike MycardPurchaseItem, this keeps the earlier _context for launching and saves the given
     * Activity only in _callbackContext. The four extras use the same keys as the other purchase
     * paths.
     */
    public void GPPurchaseItem(Activity context ,IJMFSDKProxyCallback callback ,String serverID ,String itemID ,String itemName ,String payload) {

        _callbackContext = context;
        _GPPurchaseItemCallback = callback;
        _serverID = serverID;
        _isInternalSwitch = true;
        Intent intent = new Intent(_context, GPPurchaseItemActivity.class);
        intent.putExtra("serverID" ,serverID);
        intent.putExtra("itemID" ,itemID);
        intent.putExtra("itemName" ,itemName);
        intent.putExtra("payload" ,payload);

        _context.startActivity(intent);
    }

    /**
     * Forwards the Google Play purchase result string to the callback stored by GPPurchaseItem or
     * by the "GP" branch of MulitPlatformPurchaseItem.
     */
    public void onGPPurchaseItemFinished(String res) {

        if (_GPPurchaseItemCallback != null) {

            _GPPurchaseItemCallback.onFinished(res);
        }
    }

    /**
     * Makes the given Activity the new _context before launching, so later SDK screens also start
     * from it.
     */
    public void MycardPurchaseItem(Activity context ,IJMFSDKProxyCallback callback ,String serverID ,String itemID ,String itemName ,String payload) {

        _context = context;
        _MycardPurchaseCallback = callback;
        _serverID = serverID;
        _isInternalSwitch = true;

        Intent intent = new Intent(_context, MycardPurchaseActivity.class);
        intent.putExtra("serverID" ,serverID);
        intent.putExtra("itemID" ,itemID);
        intent.putExtra("itemName" ,itemName);
        intent.putExtra("payload" ,payload);

        _context.startActivity(intent);
    }

    public void onMycardPurchaseItemFinished(String res) {

        if (_MycardPurchaseCallback != null) {

            _MycardPurchaseCallback.onFinished(res);
        }
    }

    /**
     * Chooses the purchase screen from the configured channel code. For example, "APK" opens the
     * Mycard screen, "GP" opens Google Play, and "FP" or "FET" open the FriDay screen, whose
     * result arrives through onSDK3rdPurchaseItemFinished. For any other code, no screen opens and
     * no callback is stored, so nothing is reported. The code must not be null, because a switch
     * on a null String throws NullPointerException.
     */
    public void MulitPlatformPurchaseItem(Activity context ,IJMFSDKProxyCallback callback ,String serverID ,String itemID ,String itemName ,String payload) {

        _context = context;
        _serverID = serverID;
        _isInternalSwitch = true;

        String channelCode = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.CHANNEL_CODE);

        Intent intent = null;

        switch (channelCode) {

            case "APK":
                intent = new Intent(_context, MycardPurchaseActivity.class);
                _MycardPurchaseCallback = callback;
                break;
            case "GP":
                intent = new Intent(_context, GPPurchaseItemActivity.class);
                _GPPurchaseItemCallback = callback;
                break;
            case "FP":
            case "FET":
                intent = new Intent(_context, FriDayPurchaseItemActivity.class);
                _SDK3rdPurchaseCallback = callback;
                break;
        }

        if (intent != null) {
            intent.putExtra("serverID" ,serverID);
            intent.putExtra("itemID" ,itemID);
            intent.putExtra("itemName" ,itemName);
            intent.putExtra("payload" ,payload);

            _context.startActivity(intent);
        }
    }

    /**
     * Stores the callback in both the third-party slot and the Mycard slot. A result reported
     * through either onSDK3rdPurchaseItemFinished or onMycardPurchaseItemFinished therefore
     * reaches this caller.
     */
    public void SDK3rdPurchaseItem(Activity context ,IJMFSDKProxyCallback callback ,String serverID ,String itemID ,String itemName ,String payload) {

        _context = context;
        _SDK3rdPurchaseCallback = callback;
        _MycardPurchaseCallback = callback;
        _serverID = serverID;
        _isInternalSwitch = true;

        Intent intent = new Intent(_context, SDK3rdPurchaseActivity.class);
        intent.putExtra("serverID" ,serverID);
        intent.putExtra("itemID" ,itemID);
        intent.putExtra("itemName" ,itemName);
        intent.putExtra("payload" ,payload);

        _context.startActivity(intent);
    }

    public void onSDK3rdPurchaseItemFinished(String res) {

        if (_SDK3rdPurchaseCallback != null) {

            _SDK3rdPurchaseCallback.onFinished(res);
        }
    }

    /**
     * Asks the server for purchases not yet consumed. The request is signed with an MD5 of pack
     * ID, SDK UID, the last stored server ID and the game UID joined in that order; for example
     * "p1", "u2", "s3" and "g4" hash the string "p1u2s3g4". The result arrives only through the
     * callback argument.
     */
    public void queryUnconsumedPurchases(Activity context ,String gameUID ,IJMFSDKProxyCallback callback) {

        _queryUnconsumedCallBack = callback;

        String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.QUERY_INVENTORY);
        String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
        String suid = _loginHelper.getUID();
        String guid = gameUID;
        String hashRawStr = packID + suid + _serverID + guid;
        String hash = _sdkConfig.getMD5Hash(hashRawStr);

        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("suid", suid);
        parameters.add("serverID", _serverID);
        parameters.add("guid", guid);
        parameters.add("hash", hash);

        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
            @Override
            public void onIOException(IOException e) {

                // The error replies keep the success shape, with code, msg and an empty orderList,
                // so callers parse every result the same way. -999 means the request failed, -998
                // an empty reply and -997 a reply that is not Base64.
                String msg = "{\"code\":\"-999\", \"msg\":\"Http request IOException.\", \"orderList\":[]}";

                if (callback != null) {
                    callback.onFinished(msg);
                }
            }

            @Override
            public void onComplete(String response) {

                String msg, response_base64;

                // A null reply has no body to decode, so a -998 result is built locally instead.
                if (response == null) {
                    msg = "{\"code\":\"-998\", \"msg\":\"API return null.\", \"orderList\":[]}";

                    if (callback != null) {
                        callback.onFinished(msg);
                    }
                }
                else {
                    // The server reply is Base64 and is decoded before it is handed on.
                    try {
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // the catch below turns into the -997 result.
                        response_base64 = new String(Base64.decode(response, Base64.DEFAULT));
                    } catch (IllegalArgumentException e) {
                        response_base64 = "{\"code\":\"-997\", \"msg\":\"Invalid result string.\", \"orderList\":[]}";
                    }

                    if (callback != null) {
                        callback.onFinished(response_base64);
                    }
                }
            }
        });
    }

    /**
     * Marks one order as consumed. The MD5 signature covers pack ID, SDK UID and order ID in that
     * order; for example "p1", "u2" and "o9" hash "p1u2o9", and the server ID is not included. The
     * reply handling matches queryUnconsumedPurchases.
     */
    public void consumedPurchase(Activity context ,String orderID ,IJMFSDKProxyCallback callback) {

        _consumedPurchaseCallBack = callback;

        String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.CONSUME_PURCHASE);
        String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
        String suid = _loginHelper.getUID();
        String hashRawStr = packID + suid + orderID;
        String hash = _sdkConfig.getMD5Hash(hashRawStr);

        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("suid", suid);
        parameters.add("orderID", orderID);
        parameters.add("hash", hash);

        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
            @Override
            public void onIOException(IOException e) {

                // Uses the same -999, -998 and -997 codes as the inventory query, but in this
                // endpoint's shape, with empty sdkUID, gameCode and orderID fields instead of
                // orderList.
                String msg = "{\"code\":\"-999\",\"msg\":\"Http request IOException.\",\"sdkUID\":\"\",\"gameCode\":\"\",\"orderID\":\"\"}";

                if (callback != null) {
                    callback.onFinished(msg);
                }
            }

            @Override
            public void onComplete(String response) {

                String msg, response_base64;

                if (response == null) {
                    msg = "{\"code\":\"-998\",\"msg\":\"API return null.\",\"sdkUID\":\"\",\"gameCode\":\"\",\"orderID\":\"\"}";

                    if (callback != null) {
                        callback.onFinished(msg);
                    }
                }
                else {
                    try {
                        response_base64 = new String(Base64.decode(response, Base64.DEFAULT));
                    } catch (IllegalArgumentException e) {
                        response_base64 = "{\"code\":\"-997\",\"msg\":\"Invalid result string.\",\"sdkUID\":\"\",\"gameCode\":\"\",\"orderID\":\"\"}";
                    }

                    if (callback != null) {
                        callback.onFinished(response_base64);
                    }
                }
            }
        });
    }

    /**
     * Logs the closed UI's name and passes it to the listener set through setSDKUICloseCallback,
     * if there is one.
     */
    public void onUIClosed(String closeUI) {

        Log.d("onUIClosed" ,closeUI);

        if (_uiCloseCallback != null) {

            _uiCloseCallback.onFinished(closeUI);
        }
    }

    /**
     * Builds the target URL from the current server ID, game code, Base64 avatar and SDK token.
     * The base64=Y entry marks the avatar as encoded. The page opens in whichever app handles
     * ACTION_VIEW for that URL.
     */
    public void openWebURL(JMFSDKConfig.SDKUrl targetURL) {

        HashMap<String ,String> map = new HashMap<String, String>();
        map.put("serverID" ,_serverID);
        map.put("gameCode" ,_gameCode);
        map.put("avatar" ,_avatarName);
        map.put("base64","Y");
        map.put("sdktoken" ,_loginHelper.getSDKToken());

        String url = _sdkConfig.getSDKUrl(targetURL ,map);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        _context.startActivity(intent);
    }

    public void shareTextToLine(String shareContent) {

        try {
            // URLEncoder turns spaces into "+", and these are changed to "%20" for the URI; "hi
            // there" becomes "hi%20there". A literal plus is already "%2B", so the replace does
            // not touch it.
            String url = "line://msg/text/" + URLEncoder.encode(shareContent, "UTF-8").replace("+", "%20");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            _context.startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(_context ,"未安裝 Line 應用程式!" ,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * FacebookUtilActivity picks its task from the "action" extra, which is "invite", "share" or
     * "login" in the three Facebook methods. Each result comes back through the matching
     * on...Finished method.
     */
    public void facebookInvite(String appLink, String previewImageUrl, IJMFSDKProxyCallback callback) {

        this._facebookInviteCallback = callback;

        Intent intent = new Intent(_context, FacebookUtilActivity.class);
        intent.putExtra("action", "invite");
        intent.putExtra("appLink", appLink);
        intent.putExtra("previewImageUrl", previewImageUrl);
        _context.startActivity(intent);
    }

    public void onFacebookInviteFinished(String res) {

        if (this._facebookInviteCallback != null) {

            this._facebookInviteCallback.onFinished(res);
        }
    }

    /**
     * Only the latest share callback is kept, so if two shares are started before the first
     * finishes, the first caller is never told.
     */
    public void facebookShare(String shareTitle ,String shareDescription ,String shareUrl ,IJMFSDKProxyCallback callback) {

        this._facebookShareCallback = callback;

        Intent intent = new Intent(_context, FacebookUtilActivity.class);
        intent.putExtra("action" ,"share");
        intent.putExtra("shareTitle" ,shareTitle);
        intent.putExtra("shareDescription" ,shareDescription);
        intent.putExtra("shareUrl" ,shareUrl);
        _context.startActivity(intent);
    }

    public void onFacebookShareFinished(String res) {

        if (this._facebookShareCallback != null) {

            this._facebookShareCallback.onFinished(res);
        }
    }

    /**
     * Sends only the action extra. The login result string reaches the caller through
     * onFacebookSDKLoginFinished.
     */
    public void facebookSDKLogin(IJMFSDKProxyCallback callback) {

        this._facebookSDKLoginCallback = callback;

        Intent intent = new Intent(_context, FacebookUtilActivity.class);
        intent.putExtra("action" ,"login");
        _context.startActivity(intent);
    }

    public void onFacebookSDKLoginFinished(String res) {

        if (this._facebookSDKLoginCallback != null) {

            this._facebookSDKLoginCallback.onFinished(res);
        }
    }
}
