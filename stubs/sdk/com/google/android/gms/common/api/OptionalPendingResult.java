package com.google.android.gms.common.api;

/** Stand-in for Google Play services' pending result that may already hold its result. */
public class OptionalPendingResult<R> extends PendingResult<R> {
	public OptionalPendingResult(R result) {
		super(result);
	}

	public boolean isDone() {
		return mResult != null;
	}

	public R get() {
		return mResult;
	}
}
