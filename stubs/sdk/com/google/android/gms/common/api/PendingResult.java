package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result: this one is already done, so a callback
 * hears the result at once.
 */
public class PendingResult<R> {
	protected final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(mResult);
	}
}
