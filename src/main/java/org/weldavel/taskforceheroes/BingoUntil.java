/*
 * Gates Android error and debug logging behind a static debug flag that starts off. All output
 * shares one tag, and the two-argument setDebug replaces that tag with the title wrapped in
 * dashes.
 */
package org.weldavel.taskforceheroes;

import android.util.Log;

public class BingoUntil {
	private static boolean debug = false;
	private static String TAG = "----bingo_game---";

	public static void setDebug(boolean b, String title) {
		TAG = "----" + title + "----";
		setDebug(b);
	}

	public static void setDebug(boolean b) {
		debug = b;
	}

	public static void logE(String info) {
		if (debug) {
			Log.e(TAG, info);
		}
	}

	/**
	 * The class name is joined to the message with one space under the shared tag, so "Game" and
	 * "start" log as "Game start".
	 */
	public static void logE(String class_name, String info) {
		if (debug) {
			Log.e(TAG, class_name + " " + info);
		}
	}

	public static void logD(String info) {
		if (debug) {
			Log.d(TAG, info);
		}
	}

	public static void logD(String class_name, String info) {
		if (debug) {
			Log.d(TAG, class_name + " " + info);
		}
	}
}
