package com.facebook;

/** Stand-in for the Facebook SDK: hears every change of the current access token once tracking. */
public abstract class AccessTokenTracker {
	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void startTracking() {
		AccessToken.addTracker(this);
	}
}
