/*
 * Passes each line straight to android.util.Log at the matching level under the caller's tag; only
 * exceptions go under the fixed tag below, with their stack trace.
 */
package com.king.logging;

import android.util.Log;

/**
 * Writes the game's log lines to the Android log.
 */
public class Logging {
	private static final String TAG = "King";

	public static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logException(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}
}
