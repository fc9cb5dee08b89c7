/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
