package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's ad event (ad service, not rebuilt). */
public class AdEvent {
	public interface AdEventListener {
		void onAdEvent(AdEvent event);
	}

	public enum AdEventType {
		LOADED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, CLICKED, COMPLETED, ALL_ADS_COMPLETED
	}

	private final AdEventType mType;
	private final Ad mAd;

	AdEvent(AdEventType type, Ad ad) {
		mType = type;
		mAd = ad;
	}

	public AdEventType getType() {
		return mType;
	}

	public Ad getAd() {
		return mAd;
	}
}
