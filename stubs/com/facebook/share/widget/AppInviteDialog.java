/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call. It reports to its callback at once: an invitation
 * goes through when it has an app link.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
	private FacebookCallback<Result> mCallback;

	public static class Result {
	}

	public AppInviteDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		mCallback = callback;
	}

	public void show(AppInviteContent content) {
		if (TextUtils.isEmpty(content.getApplinkUrl())) {
			mCallback.onError(new FacebookException("An invitation needs an app link"));
		} else {
			mCallback.onSuccess(new Result());
		}
	}
}
