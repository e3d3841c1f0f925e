package com.facebook;

/** Stand-in for the Facebook SDK: the error of a Graph reply, or of a request that got none. */
public final class FacebookRequestError {
	private final int errorCode;
	private final int subErrorCode;
	private final String errorMessage;

	public FacebookRequestError(int errorCode, int subErrorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.subErrorCode = subErrorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getSubErrorCode() {
		return subErrorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
