package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IMA SDK's ads manager (ad service, not rebuilt): drives the container's player
 * with the ad's media and raises events, on the main thread, as the player reports: LOADED at init,
 * STARTED at the first play, the quartiles from the player's progress, COMPLETED at its end and a
 * PLAY error at its error.
 */
public class AdsManager {
	private static final long PROGRESS_INTERVAL_MS = 200;
	private static final AdEvent.AdEventType[] QUARTILES = {AdEvent.AdEventType.FIRST_QUARTILE,
			AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE};

	private final Ad mAd;
	private final AdDisplayContainer mContainer;
	private final VideoAdPlayer mPlayer;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<AdEvent.AdEventListener> mEventListeners = new CopyOnWriteArrayList<AdEvent.AdEventListener>();
	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>();
	private boolean mMediaLoaded;
	private boolean mStarted;
	private int mQuartilesReached;

	private final Runnable mProgressCheck = new Runnable() {
		@Override
		public void run() {
			VideoProgressUpdate progress = mPlayer.getAdProgress();
			while (mQuartilesReached < QUARTILES.length && progress.getDuration() > 0
					&& progress.getCurrentTime() * 4 >= (mQuartilesReached + 1) * progress.getDuration()) {
				raise(QUARTILES[mQuartilesReached++]);
			}
			mMainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
		}
	};

	private final VideoAdPlayer.VideoAdPlayerCallback mPlayerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
		@Override
		public void onPlay() {
			if (!mStarted) {
				mStarted = true;
				raise(AdEvent.AdEventType.STARTED);
				mMainHandler.postDelayed(mProgressCheck, PROGRESS_INTERVAL_MS);
			}
		}

		// Pausing and resuming raise no event here, while the IMA SDK raises PAUSED and RESUMED.
		@Override
		public void onPause() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onEnded() {
			mMainHandler.removeCallbacks(mProgressCheck);
			// Only COMPLETED is raised, whereas the IMA SDK also raises ALL_ADS_COMPLETED after
			// the last ad.
			raise(AdEvent.AdEventType.COMPLETED);
		}

		@Override
		public void onError() {
			mMainHandler.removeCallbacks(mProgressCheck);
			final AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.PLAY, 0, "The video player failed to play the ad"));
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (AdErrorEvent.AdErrorListener listener : mErrorListeners) {
						listener.onAdError(event);
					}
				}
			});
		}
	};

	AdsManager(Ad ad, AdDisplayContainer container) {
		mAd = ad;
		mContainer = container;
		mPlayer = container.mPlayer;
		mPlayer.addCallback(mPlayerCallback);
	}

	public void addAdEventListener(AdEvent.AdEventListener listener) {
		mEventListeners.add(listener);
	}

	public void removeAdEventListener(AdEvent.AdEventListener listener) {
		mEventListeners.remove(listener);
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.add(listener);
	}

	public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.remove(listener);
	}

	/**
	 * The settings' bitrate is ignored here, while the IMA SDK uses it to pick which media file to
	 * play.
	 */
	public void init(AdsRenderingSettings settings) {
		raise(AdEvent.AdEventType.LOADED);
		if (settings.mPreloading) {
			loadMedia();
		}
	}

	public void start() {
		if (!mMediaLoaded) {
			loadMedia();
		}
		for (CompanionAdSlot slot : mContainer.mCompanionSlots) {
			slot.fill(mAd);
		}
		mPlayer.playAd();
	}

	public void pause() {
		mPlayer.pauseAd();
	}

	public void resume() {
		mPlayer.resumeAd();
	}

	public void destroy() {
		mMainHandler.removeCallbacks(mProgressCheck);
		mPlayer.removeCallback(mPlayerCallback);
		mEventListeners.clear();
		mErrorListeners.clear();
	}

	private void loadMedia() {
		mMediaLoaded = true;
		mPlayer.loadAd(mAd.mMediaUrl);
	}

	private void raise(final AdEvent.AdEventType type) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (AdEvent.AdEventListener listener : mEventListeners) {
					listener.onAdEvent(new AdEvent(type, mAd));
				}
			}
		});
	}
}
