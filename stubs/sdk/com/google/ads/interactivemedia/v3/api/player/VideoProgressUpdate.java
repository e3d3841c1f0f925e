package com.google.ads.interactivemedia.v3.api.player;

/** Stand-in for the IMA SDK's playback progress (ad service, not rebuilt), in milliseconds. */
public class VideoProgressUpdate {
	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

	private final long mCurrentTimeMs;
	private final long mDurationMs;

	public VideoProgressUpdate(long currentTimeMs, long durationMs) {
		mCurrentTimeMs = currentTimeMs;
		mDurationMs = durationMs;
	}

	public long getCurrentTime() {
		return mCurrentTimeMs;
	}

	public long getDuration() {
		return mDurationMs;
	}
}
