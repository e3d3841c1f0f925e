package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' sign-in outcome: the account (null on failure) and status. */
public class GoogleSignInResult {
	private final GoogleSignInAccount mAccount;
	private final Status mStatus;

	public GoogleSignInResult(GoogleSignInAccount account, Status status) {
		mAccount = account;
		mStatus = status;
	}

	public boolean isSuccess() {
		return mStatus.isSuccess();
	}

	public GoogleSignInAccount getSignInAccount() {
		return mAccount;
	}

	public Status getStatus() {
		return mStatus;
	}
}
