/*
 * Loads a URL in an invisible WebView attached to the current Activity and lets a caller track
 * each load by an integer id. launch registers a LoadStatus under a new id and posts WebView
 * creation to the UI thread, returning the id at once. The nested WebViewClient later reports
 * success or error through onLoadSuccess and onLoadError, which update the shared map entry.
 * pollStatus turns that state into an int code and drops the entry once the load has finished.
 */
package com.king.gameplatform.adtruth;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HiddenWebView {
    private static final String TAG = HiddenWebView.class.getName();
    /**
     * incrementAndGet runs before first use, so ids start at 1 and 0 is never handed out.
     */
    private AtomicInteger requestIdCounter = new AtomicInteger();
    /**
     * A concurrent map because launch and pollStatus may run on a caller thread while the client
     * callbacks write from the UI thread.
     */
    private Map<Integer, LoadStatus> loadStatusMap = new ConcurrentHashMap<Integer, LoadStatus>();
    private final Activity activity = ActivityHelper.getInstance().getActivity();

    /**
     * Returns the stateInt of the tracked load. A finished entry is removed on the read that
     * returns it, so a successful id 5 polls as 2 once and then as 0, the same code as an id that
     * was never issued.
     */
    public int pollStatus(int requestId) {
        int ret;
        LoadStatus status = loadStatusMap.get(requestId);
        if (status != null) {
            if (status.isDone()) {
                loadStatusMap.remove(requestId);
            }
            ret = status.state.stateInt;
        } else {
            ret = LoadStatus.State.UNKNOWN.stateInt;
        }
        return ret;
    }

    public int launch(final String url) {
        Logging.logInfo(TAG, "launch " + url);
        // The entry is registered before any UI work is posted, so a poll straight after launch
        // finds it instead of a missing id.
        final LoadStatus loadStatus = new LoadStatus(requestIdCounter.incrementAndGet());
        loadStatusMap.put(loadStatus.requestId, loadStatus);
        // On old Android versions the WebView is skipped if its cache database cannot be opened.
        if (!isWebViewCorrupt()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The WebView is added hidden to the view hierarchy of the Activity.
                        WebView webView = new WebView(activity);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setVisibility(View.GONE);
                        webView.setWebViewClient(new HiddenWebViewClient(loadStatus.requestId));
                        ViewGroup contentView = activity.findViewById(android.R.id.content);
                        if (contentView != null) {
                            contentView.addView(webView);
                            webView.loadUrl(url);
                            Logging.logInfo(TAG, "started loading URL for request " + loadStatus.requestId);
                        } else {
                            Logging.logInfo(TAG, "Failed to load hidden web view - no ViewGroup from Activity");
                        }
                    } catch (Exception e) {
                        Logging.logInfo(TAG, "Failed to instantiate WebView: " + e.getMessage());
                    }
                }
            });
        } else {
            Logging.logInfo(TAG, "Failed to load hidden web view - Corrupt webView detected");
            // On this path the error is recorded synchronously, so the first poll already returns
            // 3.
            loadStatus.onLoadError();
        }
        return loadStatus.requestId;
    }

    private void onLoadSuccess(int requestId) {
        Logging.logInfo(TAG, "onLoadSuccess " + requestId);
        LoadStatus status = loadStatusMap.get(requestId);

        // A null status means a poll already removed the finished entry, so late callbacks for
        // that id are ignored.
        if (status != null)
            status.onLoadSuccess();
    }

    private void onLoadError(int requestId) {
        Logging.logInfo(TAG, "onLoadError " + requestId);
        LoadStatus status = loadStatusMap.get(requestId);

        if (status != null) {
            status.onLoadError();
        }
    }

    private final boolean isWebViewCorrupt() {
        boolean isWebViewCorrupt = false;
        // The database probe runs only on API level 8 or lower; newer versions return false
        // without touching the database.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            try {
                SQLiteDatabase wvCache = activity.openOrCreateDatabase("webviewCache.db", android.content.Context.MODE_PRIVATE, null);
                // A null handle or any Throwable while opening counts as corrupt; a successful
                // open is closed at once, since only the ability to open matters.
                if (wvCache == null)
                    isWebViewCorrupt = true;
                else
                    wvCache.close();
            } catch (Throwable t) {
                Logging.logInfo(TAG, toString());
                isWebViewCorrupt = true;
            }
        }
        return isWebViewCorrupt;
    }

    private class HiddenWebViewClient extends WebViewClient {
        private final int requestId;
        /**
         * Set on the first error; it stops a later onPageFinished from overwriting LOAD_ERROR with
         * success and from removing and destroying the view a second time.
         */
        private boolean mHiddenWebViewLaunchError = false;

        public HiddenWebViewClient(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The client loads the new address itself, so the WebView is told not to load it too.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!mHiddenWebViewLaunchError) {
                onLoadSuccess(requestId);
                // The status is set: the WebView leaves the content view and is destroyed.
                ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            if (!mHiddenWebViewLaunchError) {
                mHiddenWebViewLaunchError = true;
                onLoadError(requestId);
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
            }
        }
    }

    private static class LoadStatus {
        private final int requestId;
        /**
         * Volatile so a poll on another thread sees state written by the UI-thread callbacks
         * without locking.
         */
        private volatile State state;

        public enum State {
            UNKNOWN(0), BUSY(1), LOAD_SUCCESS(2), LOAD_ERROR(3);
            /**
             * These ints are the codes pollStatus returns, so their values must stay fixed for its
             * callers.
             */
            private int stateInt;

            State(int stateInt) {
                this.stateInt = stateInt;
            }
        }

        public LoadStatus(int requestId) {
            this(requestId, State.UNKNOWN);
        }

        public LoadStatus(int requestId, State state) {
            this.requestId = requestId;
            this.state = state;
        }

        /**
         * Only the two terminal states count as done; UNKNOWN and BUSY keep the entry in the map.
         */
        public boolean isDone() {
            return state == State.LOAD_SUCCESS || state == State.LOAD_ERROR;
        }

        public void onLoadSuccess() {
            state = State.LOAD_SUCCESS;
        }

        public void onLoadError() {
            state = State.LOAD_ERROR;
        }
    }
}
