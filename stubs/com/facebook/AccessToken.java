/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call.
 */
package com.facebook;

public class AccessToken {
	private final String mToken;

	public AccessToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
