// Stand-in for the Facebook SDK's LoginManager (a sign-in service): no Facebook here, so every sign-in is
// cancelled at once unless a test armed a user with signInNextLogin (one-shot: serves the next sign-in only).
package com.facebook.login;

import android.app.Activity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private static final AtomicReference<AccessToken> NEXT_USER = new AtomicReference<>();
	private volatile FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		AccessToken user = NEXT_USER.getAndSet(null);
		if (user != null) AccessToken.setCurrentAccessToken(user);
		FacebookCallback<LoginResult> cb = callback;
		if (cb == null) return;
		if (user != null) cb.onSuccess(new LoginResult(user));
		else cb.onCancel();
	}

	/** Test hook: the next sign-in succeeds as this user. */
	public static void signInNextLogin(AccessToken user) {
		NEXT_USER.set(user);
	}
}
