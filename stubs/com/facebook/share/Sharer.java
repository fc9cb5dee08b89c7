/*
 * Stand-in for part of the Facebook SDK (no Facebook app or server here): only what FBShareHelper
 * and SelectBindActivity call.
 */
package com.facebook.share;

public interface Sharer {
	class Result {
	}
}
