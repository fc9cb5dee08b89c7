/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
	private String mTitle;
	private String mDescription;
	private Uri mContentUrl;
	private Uri mImageUrl;

	public Uri getContentUrl() {
		return mContentUrl;
	}

	public static class Builder {
		private final ShareLinkContent mContent = new ShareLinkContent();

		public Builder setContentTitle(String title) {
			mContent.mTitle = title;
			return this;
		}

		public Builder setContentDescription(String description) {
			mContent.mDescription = description;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			mContent.mContentUrl = url;
			return this;
		}

		public Builder setImageUrl(Uri url) {
			mContent.mImageUrl = url;
			return this;
		}

		public ShareLinkContent build() {
			return mContent;
		}
	}
}
