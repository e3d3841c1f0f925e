package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing product: one sku of the store's catalogue. */
public class Product {
	private final String mSku;

	public Product(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return mSku;
	}
}
