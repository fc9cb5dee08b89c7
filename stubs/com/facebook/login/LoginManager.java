/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call. The player always agrees: each login gives a new
 * access token.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	private static final LoginManager sInstance = new LoginManager();
	private FacebookCallback<LoginResult> mCallback;

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		mCallback.onSuccess(new LoginResult(new AccessToken("fb-" + UUID.randomUUID())));
	}
}
