package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/** Stand-in for Google Play services' auth entry points: the sign-in API and its name. */
public final class Auth {
	public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
