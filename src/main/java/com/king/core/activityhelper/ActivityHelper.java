/*
 * Holds the game's activity in a process-wide singleton and fans out the lifecycle and result
 * callbacks the activity forwards, which must arrive in lifecycle order. init and deinit bind and
 * unbind the activity. Both listener lists are copy-on-write, so a listener may add or remove
 * listeners while a callback is running; the running loop keeps walking the list as it was when
 * the loop started.
 */
package com.king.core.activityhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the game's activity and hands its lifecycle callbacks and activity results on to the
 * listeners that the game's modules register.
 */
public class ActivityHelper {
	public interface ActivityLifeCycleListener {
		void onCreate(Bundle savedInstanceState);

		void onResume();

		void onPause();

		void onNewIntent(Intent intent);

		void onDestroy();
	}

	public interface ActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private static final ActivityHelper sInstance = new ActivityHelper();

	private Activity mActivity;
	// Set from the activity's onCreate to its onDestroy, with the state it was created with
	private boolean mCreated;
	private Bundle mSavedInstanceState;
	private final List<ActivityLifeCycleListener> mLifeCycleListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
	private final List<ActivityResultListener> mResultListeners = new CopyOnWriteArrayList<ActivityResultListener>();

	public static ActivityHelper getInstance() {
		return sInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
		// mCreated is reset, so new listeners get no replayed onCreate until this activity's
		// onCreate is forwarded.
		mCreated = false;
	}

	public void deinit() {
		mActivity = null;
		mCreated = false;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void addActivityLifeCycleListener(ActivityLifeCycleListener listener) {
		mLifeCycleListeners.add(listener);
		// A listener added while the activity is created gets that onCreate now, once
		if (mCreated) {
			// A listener added during the onCreate loop below gets its onCreate here, because
			// mCreated is already true, and not from the loop, which walks the old snapshot; so it
			// gets onCreate exactly once.
			listener.onCreate(mSavedInstanceState);
		}
	}

	public void removeActivityLifeCycleListener(ActivityLifeCycleListener listener) {
		mLifeCycleListeners.remove(listener);
	}

	public void addActivityResultListener(ActivityResultListener listener) {
		mResultListeners.add(listener);
	}

	public void removeActivityResultListener(ActivityResultListener listener) {
		mResultListeners.remove(listener);
	}

	public void onCreate(Bundle savedInstanceState) {
		// The flag and the saved state are set before the loop, so listeners added from inside the
		// loop are replayed with the same bundle.
		mCreated = true;
		mSavedInstanceState = savedInstanceState;
		for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
			listener.onCreate(savedInstanceState);
		}
	}

	/**
	 * onStart, onRestart and onStop reach no listener; the listener interface has no methods for
	 * them.
	 */
	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
		for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
			listener.onResume();
		}
	}

	public void onPause() {
		for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
			listener.onPause();
		}
	}

	public void onStop() {
	}

	public void onNewIntent(Intent intent) {
		for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
			listener.onNewIntent(intent);
		}
	}

	public void onDestroy() {
		// The flag is cleared first, so a listener added during onDestroy gets no stale onCreate.
		mCreated = false;
		mSavedInstanceState = null;
		for (ActivityLifeCycleListener listener : mLifeCycleListeners) {
			listener.onDestroy();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to every result listener, so each listener must check requestCode
		// itself.
		for (ActivityResultListener listener : mResultListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
