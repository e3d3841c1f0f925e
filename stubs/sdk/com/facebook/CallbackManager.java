package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK: hands the activity results of logins and dialogs to the callback
 * registered for their request code.
 */
public class CallbackManager {
	/** Answers one activity result. */
	public interface Callback {
		void onActivityResult(int resultCode, Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public synchronized void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	/** False when no callback is registered for the request code. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		FacebookSdk.checkInitialized();
		Callback callback;
		synchronized (this) {
			callback = callbacks.get(requestCode);
		}
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(resultCode, data);
		return true;
	}
}
