package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's ad error (ad service, not rebuilt). */
public class AdError {
	public enum AdErrorType {
		LOAD, PLAY
	}

	private final AdErrorType mType;
	private final int mCode;
	private final String mMessage;

	AdError(AdErrorType type, int code, String message) {
		mType = type;
		mCode = code;
		mMessage = message;
	}

	public AdErrorType getErrorType() {
		return mType;
	}

	public int getErrorCodeNumber() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
