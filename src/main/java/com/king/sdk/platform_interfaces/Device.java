package com.king.sdk.platform_interfaces;

import android.content.Context;

/**
 * Keeps the application context that the platform interfaces use.
 */
public class Device {
	private static Context sContext;

	public static void initContext(Context context) {
		sContext = context;
	}
}
