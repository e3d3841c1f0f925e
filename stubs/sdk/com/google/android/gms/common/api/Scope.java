package com.google.android.gms.common.api;

/** Stand-in for Google Play services' OAuth scope: its URI. */
public class Scope {
	private final String mUri;

	public Scope(String uri) {
		mUri = uri;
	}

	@Override
	public String toString() {
		return mUri;
	}
}
