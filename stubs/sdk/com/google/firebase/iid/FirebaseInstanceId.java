package com.google.firebase.iid;

import java.util.UUID;

/** Stand-in for Firebase's instance id: this install's push token, made once at random. */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
	private final String mToken = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	public String getToken() {
		return mToken;
	}
}
