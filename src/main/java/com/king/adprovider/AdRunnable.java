/*
 * Runs subclass code from wrappedCode, posted to the main looper. Any Throwable is logged as a
 * breadcrumb under the logging source instead of escaping, and threads waiting on this runnable
 * are notified once it finishes, whether or not it failed.
 */
package com.king.adprovider;

import android.os.Handler;
import android.os.Looper;

public class AdRunnable implements Runnable {
	private String mLoggingSource;
    private Handler mHandler;

	public AdRunnable(String loggingSource) {
		mHandler = new Handler(Looper.getMainLooper());
		mLoggingSource = loggingSource;
    }

	public void wrappedCode() throws Exception {
		// Override this
	}

    public final void run()
    {
		try {
			wrappedCode();
		} catch (Throwable e) {
			AdProviderStateMachineNativeFunctions.logBreadcrumb(mLoggingSource, e.toString());
		} finally {
			synchronized(this)
			{
				this.notify();
			}
		}
    }

	public void postOnMainThread() {
		mHandler.post(this);
	}
}
