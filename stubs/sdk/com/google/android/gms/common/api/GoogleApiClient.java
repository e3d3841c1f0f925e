package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' API client (a service that is not rebuilt here): connect()
 * succeeds when the device has the Play services app installed and fails otherwise, telling the
 * callbacks at once.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
		private GoogleSignInOptions mSignInOptions;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		/**
		 * The api name is ignored and only the options are kept; Play services registers each API
		 * that is added.
		 */
		public Builder addApi(String api, GoogleSignInOptions options) {
			mSignInOptions = options;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	/** The package of the Play services app that a connection needs. */
	private static final String SERVICES_PACKAGE = "com.google.android.gms";

	private final Builder mBuilder;
	private boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mBuilder = builder;
	}

	public GoogleSignInOptions getSignInOptions() {
		return mBuilder.mSignInOptions;
	}

	public void connect() {
		try {
			// Version and enabled state go unchecked here, unlike Play services.
			mBuilder.mContext.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			for (OnConnectionFailedListener listener : mBuilder.mFailedListeners) {
				listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, "Google Play services is missing"));
			}
			return;
		}
		mConnected = true;
		for (ConnectionCallbacks callbacks : mBuilder.mCallbacks) {
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
