package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's ad request (ad service, not rebuilt). */
public class AdsRequest {
	String mAdTagUrl;
	AdDisplayContainer mContainer;

	public void setAdTagUrl(String adTagUrl) {
		mAdTagUrl = adTagUrl;
	}

	public void setAdDisplayContainer(AdDisplayContainer container) {
		mContainer = container;
	}
}
