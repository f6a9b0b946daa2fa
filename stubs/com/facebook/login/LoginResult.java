// Stand-in for the Facebook SDK's LoginResult (outcome of a sign-in): no Facebook here, it only holds the token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
