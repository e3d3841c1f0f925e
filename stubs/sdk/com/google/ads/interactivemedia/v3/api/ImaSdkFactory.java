/*
 * Hands out one shared factory; each create method returns a new object.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

/** Stand-in for the IMA SDK's factory (ad service, not rebuilt). */
public class ImaSdkFactory {
	private static final ImaSdkFactory sInstance = new ImaSdkFactory();

	public static ImaSdkFactory getInstance() {
		return sInstance;
	}

	public AdsLoader createAdsLoader(Context context) {
		return new AdsLoader(context);
	}

	public AdsRequest createAdsRequest() {
		return new AdsRequest();
	}

	public AdsRenderingSettings createAdsRenderingSettings() {
		return new AdsRenderingSettings();
	}

	public AdDisplayContainer createAdDisplayContainer() {
		return new AdDisplayContainer();
	}

	public CompanionAdSlot createCompanionAdSlot() {
		return new CompanionAdSlot();
	}
}
