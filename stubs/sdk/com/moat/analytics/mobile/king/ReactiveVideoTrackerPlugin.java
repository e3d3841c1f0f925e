package com.moat.analytics.mobile.king;

/** Stand-in for Moat's video tracker plugin (viewability service, not rebuilt): names the partner. */
public class ReactiveVideoTrackerPlugin {
	final String mPartnerCode;

	public ReactiveVideoTrackerPlugin(String partnerCode) {
		mPartnerCode = partnerCode;
	}
}
