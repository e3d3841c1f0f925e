package com.google.android.gms.common.api;

/** Stand-in for Google Play services' call status: a code (0 is success) and a message. */
public class Status {
	private final int mCode;
	private final String mMessage;

	public Status(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mCode == 0;
	}

	public String getStatusMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "Status " + mCode + ": " + mMessage;
	}
}
