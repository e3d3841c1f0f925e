package com.facebook.internal;

/** Stand-in for the Facebook SDK: the Graph API version that requests ask for. */
public final class ServerProtocol {
	public static String getAPIVersion() {
		return "v3.0";
	}
}
