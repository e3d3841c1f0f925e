package com.moat.analytics.mobile.king;

/** Stand-in for Moat's video event (viewability service, not rebuilt): a type at a playhead in milliseconds. */
public class MoatAdEvent {
	public static final Integer TIME_UNAVAILABLE = -1;

	final MoatAdEventType mType;
	final Integer mPlayhead;

	public MoatAdEvent(MoatAdEventType type, Integer playhead) {
		mType = type;
		mPlayhead = playhead;
	}
}
