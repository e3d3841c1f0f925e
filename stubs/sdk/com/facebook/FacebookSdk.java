package com.facebook;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): its set-up, the
 * application id and the executor on which Graph requests run.
 */
public final class FacebookSdk {
	public interface InitializeCallback {
		void onInitialized();
	}

	private static volatile Context applicationContext;
	private static volatile String applicationId;
	private static volatile Executor executor;

	public static void sdkInitialize(Context context) {
		sdkInitialize(context, null);
	}

	/**
	 * Only keeps the application context and calls the callback at once, whereas the Facebook
	 * SDK's sdkInitialize also reads the application id from the app's manifest. Here that id
	 * comes only from setApplicationId.
	 */
	public static void sdkInitialize(Context context, InitializeCallback callback) {
		applicationContext = context.getApplicationContext();
		if (callback != null) {
			callback.onInitialized();
		}
	}

	static void checkInitialized() {
		if (applicationContext == null) {
			throw new FacebookSdkNotInitializedException("sdkInitialize has not been called");
		}
	}

	public static void setApplicationId(String appId) {
		applicationId = appId;
	}

	public static String getApplicationId() {
		return applicationId;
	}

	public static void setExecutor(Executor newExecutor) {
		executor = newExecutor;
	}

	public static synchronized Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "FacebookSdk");
				thread.setDaemon(true);
				return thread;
			});
		}
		return executor;
	}

	public static String getSdkVersion() {
		return "1.0";
	}
}
