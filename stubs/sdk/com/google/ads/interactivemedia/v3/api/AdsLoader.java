package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IMA SDK's ads loader (ad service, not rebuilt): fetches the ad tag URL off the
 * main thread and answers on it with an ads manager for the served ad, or a LOAD error (the HTTP
 * status as code, 0 when there was no answer or no ad).
 */
public class AdsLoader {
	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<AdsLoadedListener> mLoadedListeners = new CopyOnWriteArrayList<AdsLoadedListener>();
	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>();

	/**
	 * The context is ignored, unlike the IMA SDK, which uses it to set up its loader.
	 */
	AdsLoader(Context context) {
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
		mLoadedListeners.add(listener);
	}

	public void removeAdsLoadedListener(AdsLoadedListener listener) {
		mLoadedListeners.remove(listener);
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.add(listener);
	}

	public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.remove(listener);
	}

	public void requestAds(final AdsRequest request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdError error;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(request.mAdTagUrl).openConnection();
					int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						Properties served = new Properties();
						try (InputStream in = connection.getInputStream()) {
							served.load(in);
						}
						answer(new Ad(served), request.mContainer, null);
						return;
					}
					// The HTTP status becomes the error code, unlike the IMA SDK, whose error
					// codes come from its own AdErrorCode list.
					error = new AdError(AdError.AdErrorType.LOAD, status, "The ad tag URL answered HTTP " + status);
				} catch (Exception e) {
					error = new AdError(AdError.AdErrorType.LOAD, 0, e.toString());
				}
				answer(null, null, error);
			}
		}).start();
	}

	private void answer(final Ad ad, final AdDisplayContainer container, final AdError error) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ad != null) {
					AdsManager manager = new AdsManager(ad, container);
					for (AdsLoadedListener listener : mLoadedListeners) {
						listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
					}
				} else {
					for (AdErrorEvent.AdErrorListener listener : mErrorListeners) {
						listener.onAdError(new AdErrorEvent(error));
					}
				}
			}
		});
	}
}
