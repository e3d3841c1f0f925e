package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's loaded event (ad service, not rebuilt). */
public class AdsManagerLoadedEvent {
	private final AdsManager mAdsManager;

	AdsManagerLoadedEvent(AdsManager adsManager) {
		mAdsManager = adsManager;
	}

	public AdsManager getAdsManager() {
		return mAdsManager;
	}
}
