// Stand-in for the Facebook SDK's AccessToken (a signed-in user's token): no Facebook here, a plain value holder
// plus the current token, which the stand-in LoginManager sets and clears.
package com.facebook;

public class AccessToken {
	private static volatile AccessToken current;
	private final String token;
	private final String applicationId;
	private final String userId;

	public AccessToken(String token, String applicationId, String userId) {
		this.token = token;
		this.applicationId = applicationId;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isExpired() {
		return false;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}
}
