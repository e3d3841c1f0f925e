package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's ad error event (ad service, not rebuilt). */
public class AdErrorEvent {
	public interface AdErrorListener {
		void onAdError(AdErrorEvent event);
	}

	private final AdError mError;

	AdErrorEvent(AdError error) {
		mError = error;
	}

	public AdError getError() {
		return mError;
	}
}
