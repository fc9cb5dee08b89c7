/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
