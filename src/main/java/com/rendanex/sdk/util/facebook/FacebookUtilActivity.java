/*
 * Runs one Facebook operation chosen by the "action" intent extra (sharing a link, sending an app
 * invite or logging in), reports the outcome to the SDK proxy and closes. Share and invite show
 * the matching Facebook dialog, or finish at once when it can't be shown, and their callbacks pass
 * a post ID or a didComplete flag to the proxy. Login logs out of Facebook, checks for a current
 * access token or starts a read-permission login, and sends the token to the SDK sign-in endpoint.
 * A successful server reply is stored through the proxy's LoginHelper, while failures return to
 * LoginEntryActivity. Dialog and login results reach the callbacks through callbackManager, which
 * onActivityResult feeds.
 */
package com.rendanex.sdk.util.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.ui.LoginEntryActivity;
import com.rendanex.sdk.util.LoginHelper;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtilActivity extends Activity {
	private static final String TAG = "FacebookUtilActivity";

    private JMFSDKProxy _SDKProxy;
    /**
     * Selects the flow in onCreate. It is compared with "share", "invite" and "login" ignoring
     * case, and any other value finishes the activity at once.
     */
    private String _action = "";
    private String _appLink = "";
    private String _previewImageUrl = "";
    private String _shareTitle = "";
	private String _shareDescription = "";
	private String _shareUrl = "";
    
    private AppInviteDialog appInviteDialog;
    private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	
	/**
	 * The layout and these views are found by resource name at runtime through ResourceHelper, not
	 * through generated R constants.
	 */
	ProgressBar pbLoading;
	TextView txtMsg;
	/**
	 * Remembers the spinner state so that setLoadingFlag changes visibility only when the
	 * requested state differs.
	 */
	Boolean isLoading = false;

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_empty"));
        
        pbLoading = (ProgressBar)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbLoading"));
    	txtMsg = (TextView)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtMsg"));
    	
        Intent i = getIntent();
        _SDKProxy = JMFSDKProxy.getInstance();
        // Precondition: the launching intent carries an "action" extra.
        _action = i.getStringExtra("action");
        
        // Share reads title, description and URL from the intent; the URL is parsed with Uri.parse
        // when the content is built.
        if(_action.equalsIgnoreCase("share")) {
        	_shareTitle = i.getStringExtra("shareTitle");
        	_shareDescription = i.getStringExtra("shareDescription");
        	_shareUrl = i.getStringExtra("shareUrl");

            callbackManager = CallbackManager.Factory.create();
            // LoginManager results reach the same callbackManager, so a login cancel or error
            // during this flow goes back to the login entry screen.
            LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
         
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackManager, shareCallback);
            
            // When the share dialog can't present link content, the activity closes without
            // reporting anything to the proxy.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(_shareTitle)
                        .setContentDescription(_shareDescription)
                        .setContentUrl(Uri.parse(_shareUrl))
                        .build();
                
                shareDialog.show(linkContent);
            } else {
                finish();
            }
        }
        else if(_action.equalsIgnoreCase("invite")) {
        	// Invite reads the app link and preview image URL from the intent.
        	_appLink = i.getStringExtra("appLink");
        	_previewImageUrl = i.getStringExtra("previewImageUrl");
            
        	callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
         
            appInviteDialog = new AppInviteDialog(this);
            appInviteDialog.registerCallback(callbackManager, inviteCallback);

            // As with sharing, an invite dialog that can't be shown closes the activity with no
            // report to the proxy.
            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(_appLink)
                        .setPreviewImageUrl(_previewImageUrl)
                        .build();
                appInviteDialog.show(content);
            } else {
                finish();
            }
        }
        else if(_action.equalsIgnoreCase("login")) {
        	callbackManager = CallbackManager.Factory.create();
            
        	// Logs out of the Facebook session held by LoginManager before the token check below.
        	LoginManager.getInstance().logOut();
        	AccessToken accessToken = AccessToken.getCurrentAccessToken();
        	
        	// An expired token and a missing token both lead to an interactive read-permission
        	// login, whose result arrives in loginTokenCallback.
        	if(accessToken != null) {
        		if(accessToken.isExpired()) {
        			LoginManager.getInstance().registerCallback(callbackManager, loginTokenCallback);
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email, public_profile, user_friends"));
        		}
        		else {
        			// A live token skips the login UI and goes straight to the SDK server.
        			loginWithFacebookToken(accessToken.getApplicationId(), accessToken.getUserId(), accessToken.getToken());
        		}
        	}
        	else {
        		LoginManager.getInstance().registerCallback(callbackManager, loginTokenCallback);
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email, public_profile, user_friends"));
        	}
        }
        else {
        	finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three known actions create callbackManager before they can start another activity,
        // so it is set whenever a result comes back here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Paired with deactivateApp in onPause, for Facebook app-event logging while this screen
    	// is in front.
    	AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
	
	/**
	 * Exchanges Facebook credentials for an SDK session. An empty Facebook user ID skips the
	 * request and returns to the login entry screen.
	 */
	public void loginWithFacebookToken(String facebookAppID, String facebookUID, String facebookToken) {
		if (!facebookUID.equalsIgnoreCase("")) {
			JMFSDKConfig config = _SDKProxy.getSDKConfig();
			String restURL = config.getSDKUrl(JMFSDKConfig.SDKUrl.FBSDK_SIGNIN);
			String packID = config.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
			
			// The four values are joined in this order with no separator. For example, pack "P1",
			// app "A", user "U" and token "T" hash the text "P1AUT".
			String hash = config.getMD5Hash(packID + facebookAppID + facebookUID + facebookToken);
			
			HttpParameters parameters = new HttpParameters();
			parameters.add("pack", packID);
			parameters.add("fbAppID", facebookAppID);
			parameters.add("fbUID", facebookUID);
			parameters.add("fbToken", facebookToken);
			parameters.add("hash", hash);
			
			HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
				
				@Override
				public void onIOException(IOException e) {
					// View changes are posted with runOnUiThread rather than made directly from
					// the listener.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setLoadingFlag("", false);
						}
					});
					
					goBack();
				}
				
				@Override
				public void onComplete(String response) {
					if(response == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingFlag("無法從伺服器取得資訊!", false);
							}
						});
						
						goBack();
					}
					else {
						// The response is Base64-encoded JSON. If it can't be decoded or parsed,
						// code stays "0" and the error path runs.
						String decodedString = "";
						String code = "0";
						String msg = "";
						
						try {
							decodedString = new String(Base64.decode(response, Base64.DEFAULT));
							JSONObject json = new JSONObject(decodedString);
		        			
		        			code = json.getString("code");
		        			msg = json.getString("msg");
						} catch (JSONException | IllegalArgumentException e) {
							e.printStackTrace();
							msg = "解析資料發生錯誤!";
						}
						
						// Only code "1" counts as success. LoginHelper caches the decoded JSON
						// text, not the raw Base64 reply.
						if("1".equals(code)) {
							LoginHelper loginHelper = _SDKProxy.getLoginHelper(); //目前唯一存在的instance
		    				loginHelper.setSignInData(decodedString);
		    				
		    				// The proxy is told about the generic login first, then about the
		    				// Facebook login with the new SDK user ID that LoginHelper just
		    				// parsed.
		    				_SDKProxy.onLoginFinished();
		    				_SDKProxy.onFacebookSDKLoginFinished(loginHelper.getUID());
		    				// Cleared once both reports are made; finish follows at once, so
		    				// nothing here uses the proxy again.
		    				_SDKProxy = null;
		    				
		    				finish();
						}
						else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setLoadingFlag("", false);
								}
							});

							// msg holds the server's message, or the parse-error text when
							// decoding failed; the alert's button then leads back to the login
							// entry screen.
							showAlert("錯誤", msg, "確定");
						}
					}
				}
			});
		}
		else {
			// No request was made, so the spinner is reset before leaving.
			setLoadingFlag("", false);
			goBack();
		}
	}
	
	/**
	 * Always sets the message text, but touches the progress bar only when the loading state
	 * changes and the activity isn't finishing. Callers outside the UI thread post it with
	 * runOnUiThread, since it changes views.
	 */
	private void setLoadingFlag(String text, Boolean show) {
    	txtMsg.setText(text);
        if(isLoading != show) {
        	isLoading = show;
        	
        	if(!isFinishing()) {
        		if(isLoading) {
        			pbLoading.setVisibility(View.VISIBLE);
        		}
        		else {
        			pbLoading.setVisibility(View.INVISIBLE);
        		}
        	}
        }
	}
	
	/**
	 * Posts to the UI thread, so it can be called from network callbacks. The dialog can't be
	 * cancelled and closes only by its button, which then goes back to the login entry screen.
	 */
	private void showAlert(final String title, final String message, final String buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FacebookUtilActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goBack();
                    }
                });

                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }

	/**
	 * Starts a fresh LoginEntryActivity and closes this one; every failure path in the login flow
	 * ends here.
	 */
	protected void goBack() {
		Intent intent = new Intent();
		intent.setClass(FacebookUtilActivity.this, LoginEntryActivity.class);
		startActivity(intent);
		finish();
	}
    
    /**
     * Reports {"didComplete":N}, where N comes from the result bundle when it has that key and is
     * 0 otherwise. For example, a bundle holding didComplete 1 sends {"didComplete":1}. Cancel and
     * error only close the activity.
     */
    private FacebookCallback<AppInviteDialog.Result> inviteCallback = new FacebookCallback<AppInviteDialog.Result>() {
        @Override
        public void onSuccess(AppInviteDialog.Result result) {
            Log.d(TAG, "onSuccess result = " + (result != null ? result.getData() : null));

            int didComplete = 0;
            if (result != null && result.getData() != null) {
                Bundle bundle = result.getData();
                if (bundle.containsKey("didComplete")) {
                	didComplete = bundle.getInt("didComplete");
                }
            }
            String resp = "{\"didComplete\":" + didComplete + "}";
            _SDKProxy.onFacebookInviteFinished(resp);

        	finish();
        }

        @Override
        public void onCancel() {
        	finish();
        }

        @Override
        public void onError(FacebookException e) {
            Log.d(TAG, "onError message = " + e.getMessage());
            
            finish();
        }
    };
    
    /**
     * Registered in the share and invite flows. Success needs no action there, while a cancel or
     * error leaves for the login entry screen.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
        	
        }

        @Override
        public void onCancel() {
        	goBack();
        }

        @Override
        public void onError(FacebookException error) {
        	goBack();
        }
    };
    
    /**
     * Used by the login flow. On success it reads the access token Facebook has just set and sends
     * it to the SDK server.
     */
    private FacebookCallback<LoginResult> loginTokenCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
        	AccessToken accessToken = AccessToken.getCurrentAccessToken();
        	loginWithFacebookToken(accessToken.getApplicationId(), accessToken.getUserId(), accessToken.getToken());
        }

        @Override
        public void onCancel() {
        	goBack();
        }

        @Override
        public void onError(FacebookException error) {
        	goBack();
        }
    };
	
    /**
     * Success reports the post ID. Cancel only closes the activity, and an error shows an alert
     * that closes it when dismissed.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
	    @Override
	    public void onCancel() {
	        Log.d("shareCallback", "onCancel");
	        
	        finish();
	    }
	
	    @Override
	    public void onError(FacebookException error) {
	        Log.d("shareCallback", String.format("Error: %s", error.toString()));
	        String title = "ShareError";
	        String alertMessage = error.getMessage();
	        showResult(title, alertMessage);
	    }
	
	    @Override
	    public void onSuccess(Sharer.Result result) {
	        Log.d("shareCallback", "onSuccess");
	        
	        // Facebook may return no post ID, for example when the user isn't logged into the app,
	        // so the proxy then receives the text "Success".
	        String postId = "Success";
	        if (result != null) {
	            if(result.getPostId() != null) {
	                postId = result.getPostId();
	            }
	        }
	        
	        _SDKProxy.onFacebookShareFinished(postId);

	        finish();
	    }
	
	    // The dismiss listener finishes the activity however the dialog closes, whether by OK or
	    // by the back key.
	    private void showResult(String title, String alertMessage) {
	        new AlertDialog.Builder(FacebookUtilActivity.this)
	            .setTitle(title)
	            .setMessage(alertMessage)
	            .setPositiveButton("OK", null)
	            .setOnDismissListener(dialog -> finish())
	            .show();
	    }
	};
}
