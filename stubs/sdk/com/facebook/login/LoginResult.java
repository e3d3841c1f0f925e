package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/** Stand-in for the Facebook SDK: a successful login, its token and what it newly granted. */
public class LoginResult {
	private final AccessToken accessToken;
	private final Set<String> recentlyGrantedPermissions;

	LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
		this.accessToken = accessToken;
		this.recentlyGrantedPermissions = recentlyGrantedPermissions;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public Set<String> getRecentlyGrantedPermissions() {
		return recentlyGrantedPermissions;
	}
}
