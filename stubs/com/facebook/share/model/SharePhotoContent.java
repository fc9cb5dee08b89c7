/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
	private final List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

	public List<SharePhoto> getPhotos() {
		return mPhotos;
	}

	public static class Builder {
		private final SharePhotoContent mContent = new SharePhotoContent();

		public Builder addPhoto(SharePhoto photo) {
			mContent.mPhotos.add(photo);
			return this;
		}

		public SharePhotoContent build() {
			return mContent;
		}
	}
}
