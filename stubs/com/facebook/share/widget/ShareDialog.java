/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call. It reports to its callback at once: a link share
 * goes through when it has a link, a photo share when the Facebook app is installed and every
 * photo was read.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	private final Activity mActivity;
	private FacebookCallback<Sharer.Result> mCallback;

	public ShareDialog(Activity activity) {
		mActivity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		mCallback = callback;
	}

	public boolean canShow(ShareContent content) {
		if (!(content instanceof SharePhotoContent)) {
			return true;
		}
		try {
			mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void show(ShareContent content) {
		String error = null;
		if (!canShow(content)) {
			error = "Photo sharing needs the Facebook app";
		} else if (content instanceof ShareLinkContent) {
			if (((ShareLinkContent) content).getContentUrl() == null || "".equals(((ShareLinkContent) content).getContentUrl().toString())) {
				error = "A link share needs a link";
			}
		} else {
			for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
				if (photo.getBitmap() == null) {
					error = "A photo could not be read";
				}
			}
		}
		if (error == null) {
			mCallback.onSuccess(new Sharer.Result());
		} else {
			mCallback.onError(new FacebookException(error));
		}
	}
}
