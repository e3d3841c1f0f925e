package com.google.firebase;

import android.content.Context;

/** Stand-in for the Firebase app of the Firebase push service: the one app, made on the first call. */
public class FirebaseApp {
	private static FirebaseApp sInstance;

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseApp();
		}
		return sInstance;
	}
}
