package com.facebook;

/** Stand-in for the Facebook SDK: thrown when the SDK is used before sdkInitialize. */
public class FacebookSdkNotInitializedException extends FacebookException {
	public FacebookSdkNotInitializedException(String message) {
		super(message);
	}
}
