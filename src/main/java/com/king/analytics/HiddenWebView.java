package com.king.analytics;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class HiddenWebView {

	private final Activity activity;

	private int requestId;

	private List<HiddenWebViewClient> requests = new ArrayList<HiddenWebViewClient>();

	private static final String TAG = HiddenWebView.class.getName();

	public HiddenWebView(Activity activity) {
		this.activity = activity;
		this.requestId = 0;
	}

	public int launch(final long selfptr, final String url) {
		Log.i(TAG, "launch " + url);
		// request id is sent back to the callback and identifies which id we
		// used for the callback.
		final int requestIdLocal = requestId;
		// Ids start at 0 and rise by one per launch, failed launches included.
		++requestId;

		// SQLite bug workaround for android version 2.2 or less.
		if (!isWebViewCorrupt()) {
			// Registered before the UI-thread work is posted, so reset can reach this client
			// straight away.
			final HiddenWebViewClient client = new HiddenWebViewClient(selfptr, requestIdLocal);
			synchronized (requests) {
				requests.add(client);
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Views must be created and attached on the UI thread.
					WebView webView = new WebView(activity);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setVisibility(View.GONE);
					webView.setWebViewClient(client);
					ViewGroup vg = activity.findViewById(android.R.id.content);
					if (vg != null) {
						vg.addView(webView);
						webView.loadUrl(url);
						Log.i(TAG, "started loading URL for request " + requestIdLocal);
					} else {
						Log.i(TAG, "Failed to load hidden web view - no ViewGroup from Activity");
					}
				}
			});
		} else {
			Log.i(TAG, "Failed to load hidden web view - Corrupt webView detected");
			// On this path the error callback runs before launch returns the id.
			onLoadError(selfptr, requestIdLocal);
		}
		return requestIdLocal;
	}

	public void reset() {
		synchronized (requests) {
			for (HiddenWebViewClient client : requests) {
				// Zeroes each pending client's pointer, so later page events skip the native
				// callback.
				client.reset();
			}
		}
	}

	// Called by the web view client once it has finished it's load.
	private void onLoadSuccess(long selfptr, int requestId) {
		// A zero pointer means reset has run, and native code is not called.
		if (selfptr != 0) {
			Log.i(TAG, "onLoadSuccess " + requestId);
			HandleCallback(selfptr, requestId, true /* success */);
		}
	}

	private void onLoadError(long selfptr, int requestId) {
		if (selfptr != 0) {
			Log.i(TAG, "onLoadError " + requestId);
			HandleCallback(selfptr, requestId, false /* success */);
		}
	}

	/*
	 * For SDK version 2.2 and below, the webview cache database might fail
	 * to open; in that case the webview is treated as corrupt.
	 */
	private final boolean isWebViewCorrupt() {
		boolean error = false;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			try {
				SQLiteDatabase cacheDb = this.activity.openOrCreateDatabase("webviewCache.db",
				                                                Context.MODE_PRIVATE, null);
				if (cacheDb != null) {
					cacheDb.close();
					return false;
				}
			} catch (Throwable t) {
				Log.i(TAG, this.toString());
			}
			error = true;
		}
		return error;
	}

	/*
	 * Callback for asynchronous response from JNI.
	 */
	private static native void HandleCallback(long selfptr, int requestId, boolean success);

	private class HiddenWebViewClient extends WebViewClient {
		public HiddenWebViewClient(long selfptr, int requestId) {
			this.selfptr = selfptr;
			this.requestId = requestId;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView wView, String url) {
			// The client loads the new address itself, so the web view is told not to load it too.
			wView.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Do not call success call back on error - we only want to call
			// back once.
			if (!mHiddenWebViewLaunchError) {
				// set lock here so that callback is not called after
				// HiddenWebView object
				// has been freed
				synchronized (this) {
					HiddenWebView.this.onLoadSuccess(selfptr, requestId);
				}
				synchronized (requests) {
					// Drops the finished client so reset no longer touches it.
					requests.remove(this);
				}
				// The result is delivered: the web view leaves the content view and is destroyed.
				((ViewGroup) view.getParent()).removeView(view);
				view.destroy();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The flag keeps a repeated error from calling back twice.
			if (!mHiddenWebViewLaunchError) {
				mHiddenWebViewLaunchError = true;
				// set lock here so that callback is not called after
				// HiddenWebView object
				// has been freed
				synchronized (this) {
					HiddenWebView.this.onLoadError(selfptr, requestId);
				}
				synchronized (requests) {
					requests.remove(this);
				}
				((ViewGroup) view.getParent()).removeView(view);
				view.destroy();
			}
		}

		void reset() {
			// Takes the same lock as the callbacks, so reset waits for a callback in progress, and
			// no later callback uses the old pointer.
			synchronized (this) {
				selfptr = 0;
			}
		}

		private long selfptr;
		private final int requestId;

		// WebViewClient may report errors multiple times.
		private boolean mHiddenWebViewLaunchError = false;
	}
}
