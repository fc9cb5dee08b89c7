/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call.
 */
package com.facebook.share.model;

public class AppInviteContent {
	private String mApplinkUrl;
	private String mPreviewImageUrl;

	public String getApplinkUrl() {
		return mApplinkUrl;
	}

	public static class Builder {
		private final AppInviteContent mContent = new AppInviteContent();

		public Builder setApplinkUrl(String url) {
			mContent.mApplinkUrl = url;
			return this;
		}

		public Builder setPreviewImageUrl(String url) {
			mContent.mPreviewImageUrl = url;
			return this;
		}

		public AppInviteContent build() {
			return mContent;
		}
	}
}
