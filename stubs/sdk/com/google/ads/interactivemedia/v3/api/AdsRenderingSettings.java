package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's rendering settings (ad service, not rebuilt). */
public class AdsRenderingSettings {
	int mBitrateKbps = -1;
	boolean mPreloading;

	public void setBitrateKbps(int bitrateKbps) {
		mBitrateKbps = bitrateKbps;
	}

	/** With preloading the manager hands the media to the player at init, not at start. */
	void setEnablePreloading(boolean enable) {
		mPreloading = enable;
	}
}
