package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing purchase answer: its status and, when paid, the receipt. */
public class PurchaseResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final RequestStatus mRequestStatus;
	private final Receipt mReceipt;

	public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
		mRequestStatus = requestStatus;
		mReceipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
