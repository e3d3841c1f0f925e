/*
 * Queues Runnables from any thread and runs them on whichever thread calls update, which drains
 * the queue in order. Queuing is accepted only between start and stop, and stop also drops
 * anything still pending. Each web view callback is wrapped in a Runnable, so the
 * WebListenerJavaBridge call happens inside update rather than on the caller's thread.
 */
package com.king.ksdk;

import com.king.core.GameThreadRunner;
import com.king.logging.Logging;
import com.king.web.WebViewListener;

import java.util.LinkedList;
import java.util.Queue;

class KsdkAndroidHelper implements GameThreadRunner, WebViewListener {
	static String TAG = KsdkAndroidHelper.class.getSimpleName();
	private Queue<Runnable> mGameThreadRunnables = new LinkedList<Runnable>();
	private boolean mRunning = false;
	private WebListenerJavaBridge mWebListenerJavaBridge = new WebListenerJavaBridge();

	public KsdkAndroidHelper() {
	}

	@Override
	public void runOnGameThread(final Runnable runnable) {
		synchronized (mGameThreadRunnables) {
			// Before start or after stop, the runnable is dropped with a warning instead of
			// queued.
			if (mRunning) {
				mGameThreadRunnables.add(runnable);
			} else {
				Logging.logWarning(TAG, "runOnGameThread ignored");
			}
		}
	}

	@Override
	public void onWebViewPageLoadSuccess(final int listener) {
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				mWebListenerJavaBridge.onWebViewPageLoadSuccess(listener);
			}
		});
	}

	@Override
	public void onWebViewPageLoadError(final int listener,
			final String errorInfo) {
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				mWebListenerJavaBridge.onWebViewPageLoadError(listener,
						errorInfo);
			}
		});
	}

	@Override
	public void onWebViewMessage(final int listener, final String namespace,
			final String message, final String body) {
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				mWebListenerJavaBridge.onWebViewMessage(listener, namespace,
						message, body);
			}
		});
	}

	@Override
	public void onWebViewBackKeyDown() {
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				mWebListenerJavaBridge.onWebViewBackKeyDown();
			}
		});
	}

	@Override
	public void onWebViewBackKeyUp() {
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				mWebListenerJavaBridge.onWebViewBackKeyUp();
			}
		});
	}

	public void start() {
		synchronized (mGameThreadRunnables) {
			Logging.logInfo(TAG, "start");
			mRunning = true;
		}
	}

	public void stop() {
		synchronized (mGameThreadRunnables) {
			Logging.logInfo(TAG, "stop");
			mRunning = false;
			mGameThreadRunnables.clear();
		}
	}

	/**
	 * Runnables run while the queue lock is held. Other threads calling runOnGameThread wait until
	 * the drain ends, while a runnable that queues more work on this thread has it run in the same
	 * loop.
	 */
	public void update() {
		synchronized (mGameThreadRunnables) {
			Runnable runnable = null;
			while ((runnable = mGameThreadRunnables.poll()) != null) {
				runnable.run();
			}
		}
	}

}
