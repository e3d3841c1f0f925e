package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing receipt: the proof of one purchase of a sku. */
public class Receipt {
	private final String mReceiptId;
	private final String mSku;

	public Receipt(String receiptId, String sku) {
		mReceiptId = receiptId;
		mSku = sku;
	}

	public String getReceiptId() {
		return mReceiptId;
	}

	public String getSku() {
		return mSku;
	}
}
