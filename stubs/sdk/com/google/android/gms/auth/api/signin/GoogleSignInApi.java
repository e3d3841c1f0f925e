package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' sign-in API (a sign-in service, not rebuilt here). It
 * remembers the account last signed in on this device: a silent sign-in answers with it, the
 * sign-in activity's result (from the host) sets it, a sign-out forgets it.
 */
public class GoogleSignInApi {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
	public static final String EXTRA_ACCOUNT = "account";

	/** The account remembered on this device; the host may set it. */
	public GoogleSignInAccount signedInAccount;

	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		if (!client.isConnected()) {
			return new OptionalPendingResult<GoogleSignInResult>(failed("Not connected"));
		}
		if (signedInAccount == null) {
			return new OptionalPendingResult<GoogleSignInResult>(failed("Sign in required"));
		}
		return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(signedInAccount, new Status(0, null)));
	}

	public Intent getSignInIntent(GoogleApiClient client) {
		GoogleSignInOptions options = client.getSignInOptions();
		return new Intent(ACTION_SIGN_IN)
				.putExtra("clientId", options.mIdTokenClientId)
				.putExtra("scopes", options.mScopes.toString());
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
		if (account == null) {
			return failed("Sign in canceled");
		}
		signedInAccount = account;
		return new GoogleSignInResult(account, new Status(0, null));
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		signedInAccount = null;
		return new PendingResult<Status>(new Status(0, null));
	}

	private static GoogleSignInResult failed(String message) {
		return new GoogleSignInResult(null, new Status(4, message));
	}
}
