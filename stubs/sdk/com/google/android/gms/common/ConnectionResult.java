package com.google.android.gms.common;

/** Stand-in for Google Play services' connection result codes. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
