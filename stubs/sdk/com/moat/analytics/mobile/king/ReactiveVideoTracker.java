package com.moat.analytics.mobile.king;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Moat's video tracker (viewability service, not rebuilt). Once it tracks an ad, each
 * event becomes a report of what the service would receive (partner, ad ids, duration, event,
 * playhead and whether the video view is shown), kept in REPORTS; events before that are dropped.
 */
public class ReactiveVideoTracker {
	public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<String>());

	private final String mPartnerCode;
	private Map<String, String> mAdIds;
	private Integer mDurationMs;
	private View mVideoView;

	ReactiveVideoTracker(String partnerCode) {
		mPartnerCode = partnerCode;
	}

	public boolean trackVideoAd(Map<String, String> adIds, Integer durationMs, View videoView) {
		mAdIds = new TreeMap<String, String>(adIds);
		mDurationMs = durationMs;
		mVideoView = videoView;
		return true;
	}

	public void dispatchEvent(MoatAdEvent event) {
		if (mAdIds != null) {
			REPORTS.add(mPartnerCode + " " + mAdIds + " " + mDurationMs + "ms " + event.mType + "@" + event.mPlayhead
					+ (mVideoView.isShown() ? " shown" : " hidden"));
		}
	}
}
