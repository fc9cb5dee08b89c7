/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call. Dialogs and login of this stand-in answer at once, so no
 * result ever waits for an activity result here.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
