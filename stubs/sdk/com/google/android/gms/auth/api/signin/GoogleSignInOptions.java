package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Google Play services' sign-in options: the client id and what is requested. */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	String mIdTokenClientId;
	String mServerAuthCodeClientId;
	boolean mEmail;
	final List<Scope> mScopes = new ArrayList<Scope>();

	public static class Builder {
		private final GoogleSignInOptions mOptions = new GoogleSignInOptions();

		public Builder(GoogleSignInOptions options) {
			mOptions.mIdTokenClientId = options.mIdTokenClientId;
			mOptions.mServerAuthCodeClientId = options.mServerAuthCodeClientId;
			mOptions.mEmail = options.mEmail;
			mOptions.mScopes.addAll(options.mScopes);
		}

		public Builder requestIdToken(String clientId) {
			mOptions.mIdTokenClientId = clientId;
			return this;
		}

		public Builder requestServerAuthCode(String clientId) {
			mOptions.mServerAuthCodeClientId = clientId;
			return this;
		}

		public Builder requestEmail() {
			mOptions.mEmail = true;
			return this;
		}

		public Builder requestScopes(Scope... scopes) {
			mOptions.mScopes.addAll(Arrays.asList(scopes));
			return this;
		}

		/**
		 * This build() returns the builder's own object, so later builder calls change options
		 * already built; Play services builds a new object.
		 */
		public GoogleSignInOptions build() {
			return mOptions;
		}
	}
}
