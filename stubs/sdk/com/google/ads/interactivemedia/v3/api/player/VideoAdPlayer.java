package com.google.ads.interactivemedia.v3.api.player;

/** Stand-in for the IMA SDK's player contract (ad service, not rebuilt): the app plays, the SDK drives. */
public interface VideoAdPlayer {
	interface VideoAdPlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onEnded();

		void onError();
	}

	void loadAd(String mediaUri);

	void playAd();

	void pauseAd();

	void resumeAd();

	void stopAd();

	void addCallback(VideoAdPlayerCallback callback);

	void removeCallback(VideoAdPlayerCallback callback);

	VideoProgressUpdate getAdProgress();
}
