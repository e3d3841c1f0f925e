package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for Amazon's in-app purchasing purchase updates answer: one page of receipts. */
public class PurchaseUpdatesResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestStatus mRequestStatus;
	private final List<Receipt> mReceipts;
	private final boolean mHasMore;

	/**
	 * Unlike the real response, this carries no request id or user data.
	 */
	public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, boolean hasMore) {
		mRequestStatus = requestStatus;
		mReceipts = receipts;
		mHasMore = hasMore;
	}

	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	public List<Receipt> getReceipts() {
		return mReceipts;
	}

	public boolean hasMore() {
		return mHasMore;
	}
}
