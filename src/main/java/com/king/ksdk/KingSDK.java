package com.king.ksdk;

import android.app.Activity;
import android.content.Intent;

import com.king.core.activityhelper.ActivityHelper;
import com.king.core.openurlsystem.OpenUrlSystem;
import com.king.sdk.core.KsdkCoreActivityHelper;
import com.king.sdk.platform_interfaces.Device;
import com.king.web.WebViewHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * KingSDK
 * 
 * Top level for the King Software Development Kit.
 */
public class KingSDK {

  /**
   * Created only when no web view listener is installed yet.
   */
  private static KsdkAndroidHelper mHelper;
  /**
   * Set on every init. Lifecycle forwarding to ActivityHelper happens only while this is true.
   */
  private static AtomicBoolean mHandleActivityLifecycle = new AtomicBoolean(false);

    private static OpenUrlSystem mOpenUrlSystem = null;
  /**
   * Initialize the King SDK, handling the Activity life-cycle.
   * 
   * @param mainActivity
   *            the activity that the King SDK should be bound to
   */

  public static void init(Activity mainActivity) {
	  init(mainActivity, true);
  }
  
	/**
	 * With handleActivityLifecycle false, ActivityHelper and OpenUrlSystem are left untouched. A
	 * null activity skips the core helper and the Device context.
	 */
	public static void init(Activity mainActivity, boolean handleActivityLifecycle) {
		mHandleActivityLifecycle.set(handleActivityLifecycle);

		if (mHandleActivityLifecycle.get()) {
			ActivityHelper.getInstance().init(mainActivity);

			// Repeated init calls reuse the first OpenUrlSystem.
			if (mOpenUrlSystem == null) {
				mOpenUrlSystem = new OpenUrlSystem();
			}
		}

		if (mainActivity != null) {
			KsdkCoreActivityHelper ksdkCoreActivityHelper = KsdkCoreActivityHelper
					.getInstance();
			if (ksdkCoreActivityHelper != null) {
				ksdkCoreActivityHelper.init(mainActivity);
			}

			Device.initContext(mainActivity.getApplicationContext());
		}

		// A listener that is already registered is kept, so calling init again does not replace
		// it.
		if (WebViewHelper.mWebViewListener == null) {
			mHelper = new KsdkAndroidHelper();
			WebViewHelper.mWebViewListener = mHelper;
		}
	}

  /**
   * Native notification of the onActivityResult event
   * 
   * @param requestCode
   *            the requestCode as received by Activity::onActivityResult
   * @param resultCode
   *            the resultCode as received by Activity::onActivityResult
   * @param data
   *            the data as received by Activity::onActivityResult
   */
  public static void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    if (mHandleActivityLifecycle.get()) {
      ActivityHelper.getInstance().onActivityResult(requestCode, resultCode,
          data);
    }
    // The native side is notified whether or not lifecycle handling is on.
    nativeOnActivityResult(requestCode, resultCode, data);
  }

  /**
   * Notifies the King SDK of onCreate event.
   * 
   * @param intent
   *            the intent as received by Activity::onCreate
   */
  public static void onCreate(Intent intent) {
    if (mHandleActivityLifecycle.get()) {
      // When lifecycle handling is on, intent must be non-null.
      ActivityHelper.getInstance().onCreate(intent.getExtras());
    }
  }

  /**
   * Notifies the King SDK of onNewIntent event.
   * 
   * @param intent
   *            the Intent as received by Activity::onNewIntent
   */
  public static void onNewIntent(Intent intent) {
    if (mHandleActivityLifecycle.get()) {
      ActivityHelper.getInstance().onNewIntent(intent);
    }
    // Called in every case, like nativeOnActivityResult.
    nativeOnNewIntent(intent);
  }

  /**
   * Notifies the King SDK of onDestroy event.
   */
  public static void onDestroy() {
    if (mHandleActivityLifecycle.get()) {
      ActivityHelper.getInstance().onDestroy();
      /*
       * Call deinit right after the helper has done the activity deinitialization.
       */
      ActivityHelper.getInstance().deinit();
    }
  }

  /**
   * Notifies the King SDK of onResume event.
   */
  public static void onResume() {
    if (mHandleActivityLifecycle.get()) {
      ActivityHelper.getInstance().onResume();
    }
  }

  /**
   * Notifies the King SDK of onPause event.
   */
  public static void onPause() {
    if (mHandleActivityLifecycle.get()) {
      ActivityHelper.getInstance().onPause();
    }
  }

  /**
   * Notifies the King SDK of onStart event.
   */
  public static void onStart() {
    if (mHandleActivityLifecycle.get()) {
      ActivityHelper.getInstance().onStart();
    }
  }

  /**
   * Notifies the King SDK of onRestart event.
   */
  public static void onRestart() {
    if (mHandleActivityLifecycle.get()) {
      ActivityHelper.getInstance().onRestart();
    }
  }

  /**
   * Notifies the King SDK of onStop event.
   */
  public static void onStop() {
    if (mHandleActivityLifecycle.get()) {
      ActivityHelper.getInstance().onStop();
    }
  }

  public static native void nativeOnActivityResult(int requestCode,
      int resultCode, Intent data);

  public static native void nativeOnNewIntent(Intent intent);
}
