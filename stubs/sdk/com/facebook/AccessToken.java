package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the current access token,
 * its granted permissions and expiry, kept in memory; trackers hear each change.
 */
public final class AccessToken {
	private static volatile AccessToken currentAccessToken;
	private static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

	private final String token;
	private final Set<String> permissions;
	private final Date expires;

	public AccessToken(String token, Collection<String> permissions, Date expires) {
		this.token = token;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
		this.expires = expires;
	}

	public String getToken() {
		return token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Date getExpires() {
		return expires;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		AccessToken old;
		List<AccessTokenTracker> listeners;
		synchronized (trackers) {
			old = currentAccessToken;
			currentAccessToken = accessToken;
			listeners = new ArrayList<AccessTokenTracker>(trackers);
		}
		// Trackers hear the change at once on the caller's thread, and only when the object
		// differs by identity; the SDK compares with equals and delivers the change as a local
		// broadcast.
		if (old != accessToken) {
			for (AccessTokenTracker tracker : listeners) {
				tracker.onCurrentAccessTokenChanged(old, accessToken);
			}
		}
	}

	static void addTracker(AccessTokenTracker tracker) {
		synchronized (trackers) {
			if (!trackers.contains(tracker)) {
				trackers.add(tracker);
			}
		}
	}

	/** Asks Graph for the permissions now granted to the current token and replaces the token with them. */
	public static void refreshCurrentAccessTokenAsync() {
		final AccessToken current = currentAccessToken;
		if (current == null) {
			return;
		}
		new GraphRequest(current, "/me/permissions", null, HttpMethod.GET, response -> {
			JSONObject object = response.getJSONObject();
			JSONArray data = object != null ? object.optJSONArray("data") : null;
			if (data == null || currentAccessToken != current) {
				return;
			}
			Set<String> granted = new HashSet<String>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject permission = data.optJSONObject(i);
				if (permission != null && "granted".equals(permission.optString("status"))) {
					granted.add(permission.optString("permission"));
				}
			}
			// Keeps the same token string and expiry and only the granted permissions; the SDK's
			// refresh also extends the token and records declined permissions.
			setCurrentAccessToken(new AccessToken(current.token, granted, current.expires));
		}).executeAsync();
	}
}
