package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's app events (not rebuilt here): app activation is only logged,
 * and only once logging has been enabled.
 */
public class AppEventsLogger {
	private static volatile boolean logging;

	public static void kingEnableLogging() {
		logging = true;
	}

	public static void activateApp(Context context) {
		log("activateApp " + context);
	}

	public static void deactivateApp(Context context) {
		log("deactivateApp " + context);
	}

	private static void log(String message) {
		if (logging) {
			Log.i("AppEventsLogger", message);
		}
	}
}
