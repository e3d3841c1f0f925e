package com.google.ads.interactivemedia.v3.api;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the IMA SDK's ad (ad service, not rebuilt), read from what the ad tag URL serves:
 * properties lines id, title, duration (seconds), dealId, wrapperIds and wrapperSystems (comma
 * separated), traffickingParameters, mediaUrl (required) and companions (sizes such as 320x480).
 */
public class Ad {
	private final String mAdId;
	private final String mTitle;
	private final double mDuration;
	private final String mDealId;
	private final String[] mWrapperIds;
	private final String[] mWrapperSystems;
	private final String mTraffickingParameters;
	final String mMediaUrl;
	final List<String> mCompanionSizes;

	Ad(Properties served) {
		mMediaUrl = served.getProperty("mediaUrl", "");
		if (mMediaUrl.isEmpty()) {
			throw new IllegalArgumentException("The ad tag URL served no ad with a mediaUrl");
		}
		mAdId = served.getProperty("id", "");
		mTitle = served.getProperty("title", "");
		mDuration = Double.parseDouble(served.getProperty("duration", "0"));
		mDealId = served.getProperty("dealId", "");
		mWrapperIds = list(served.getProperty("wrapperIds", ""));
		mWrapperSystems = list(served.getProperty("wrapperSystems", ""));
		mTraffickingParameters = served.getProperty("traffickingParameters", "");
		mCompanionSizes = Arrays.asList(list(served.getProperty("companions", "")));
	}

	private static String[] list(String commaSeparated) {
		return commaSeparated.isEmpty() ? new String[0] : commaSeparated.split(",");
	}

	public String getAdId() {
		return mAdId;
	}

	public String getTitle() {
		return mTitle;
	}

	public double getDuration() {
		return mDuration;
	}

	public String getDealId() {
		return mDealId;
	}

	public String[] getAdWrapperIds() {
		return mWrapperIds;
	}

	public String[] getAdWrapperSystems() {
		return mWrapperSystems;
	}

	public String getTraffickingParameters() {
		return mTraffickingParameters;
	}
}
