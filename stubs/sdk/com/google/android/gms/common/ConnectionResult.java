package com.google.android.gms.common;

/** Stand-in for Google Play services' connection outcome: an error code and its message. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int mErrorCode;
	private final String mErrorMessage;

	public ConnectionResult(int errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public String toString() {
		return "ConnectionResult " + mErrorCode + ": " + mErrorMessage;
	}
}
