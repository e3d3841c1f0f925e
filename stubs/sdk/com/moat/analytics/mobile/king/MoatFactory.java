package com.moat.analytics.mobile.king;

import android.app.Activity;

/** Stand-in for Moat's factory (viewability service, not rebuilt). */
public class MoatFactory {
	public static MoatFactory create(Activity activity) {
		return new MoatFactory();
	}

	public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
		return new ReactiveVideoTracker(plugin.mPartnerCode);
	}
}
