package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's login (a sign-in service, not rebuilt here). A login starts the
 * ACTION_LOGIN activity for result; the host answers: RESULT_OK with EXTRA_ACCESS_TOKEN,
 * EXTRA_GRANTED and EXTRA_EXPIRES_IN (seconds) logs in, RESULT_OK with EXTRA_ERROR fails, any
 * other result cancels.
 */
public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final String EXTRA_APPLICATION_ID = "app_id";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_PUBLISH = "publish";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_GRANTED = "granted";
	public static final String EXTRA_EXPIRES_IN = "expires_in";
	public static final String EXTRA_ERROR = "error";
	public static final int REQUEST_CODE = 0xfb01;

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	private Collection<String> requested = new ArrayList<String>();

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> onResult(resultCode, data, callback));
	}

	/**
	 * Takes any permission names without the Facebook SDK's check, which throws a
	 * FacebookException when a publish permission is asked for read, or a read permission for
	 * publish.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions, false);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions, true);
	}

	/**
	 * Only clears the current access token, while the Facebook SDK's logOut also clears the
	 * current Profile.
	 */
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
		requested = new ArrayList<String>(permissions);
		Intent intent = new Intent(ACTION_LOGIN)
				.putExtra(EXTRA_APPLICATION_ID, FacebookSdk.getApplicationId())
				.putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[0]))
				.putExtra(EXTRA_PUBLISH, publish);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private void onResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (resultCode != Activity.RESULT_OK) {
			callback.onCancel();
		} else if (data == null || data.getStringExtra(EXTRA_ACCESS_TOKEN) == null) {
			String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
			callback.onError(new FacebookException(error != null ? error : "Login result without an access token"));
		} else {
			String[] grantedExtra = data.getStringArrayExtra(EXTRA_GRANTED);
			List<String> granted = grantedExtra != null ? Arrays.asList(grantedExtra) : new ArrayList<String>();
			// A token that stays the same keeps what was granted before.
			String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
			AccessToken old = AccessToken.getCurrentAccessToken();
			Set<String> permissions = new HashSet<String>(granted);
			if (old != null && old.getToken().equals(token)) {
				permissions.addAll(old.getPermissions());
			}
			Date expires = new Date(System.currentTimeMillis() + data.getLongExtra(EXTRA_EXPIRES_IN, 3600) * 1000);
			AccessToken accessToken = new AccessToken(token, permissions, expires);
			AccessToken.setCurrentAccessToken(accessToken);

			Set<String> recentlyGranted = new HashSet<String>(requested);
			recentlyGranted.retainAll(granted);
			callback.onSuccess(new LoginResult(accessToken, recentlyGranted));
		}
	}
}
