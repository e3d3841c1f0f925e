package com.king.sdk.core;

import android.app.Activity;

/**
 * Keeps the activity that the King SDK core is bound to.
 */
public class KsdkCoreActivityHelper {
	private static final KsdkCoreActivityHelper sInstance = new KsdkCoreActivityHelper();
	private Activity mActivity;

	public static KsdkCoreActivityHelper getInstance() {
		return sInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}
}
