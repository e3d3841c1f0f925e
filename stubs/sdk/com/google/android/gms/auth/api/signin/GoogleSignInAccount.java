package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' signed-in account; the host (a test or a run) makes it and
 * hands it back as the sign-in activity's result (the extra GoogleSignInApi.EXTRA_ACCOUNT).
 */
public class GoogleSignInAccount implements Serializable {
	private final String mId;
	private final String mIdToken;
	private final String mServerAuthCode;
	private final String mDisplayName;
	private final String mEmail;

	public GoogleSignInAccount(String id, String idToken, String serverAuthCode, String displayName, String email) {
		mId = id;
		mIdToken = idToken;
		mServerAuthCode = serverAuthCode;
		mDisplayName = displayName;
		mEmail = email;
	}

	public String getId() {
		return mId;
	}

	public String getIdToken() {
		return mIdToken;
	}

	public String getServerAuthCode() {
		return mServerAuthCode;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getEmail() {
		return mEmail;
	}
}
