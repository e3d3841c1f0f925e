package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/** Stand-in for Amazon's in-app purchasing product data answer: the products found and the skus not. */
public class ProductDataResponse {
	/**
	 * Lacks NOT_SUPPORTED, which the real enum also has.
	 */
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final RequestStatus mRequestStatus;
	private final Map<String, Product> mProductData;
	private final Set<String> mUnavailableSkus;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
		mRequestStatus = requestStatus;
		mProductData = productData;
		mUnavailableSkus = unavailableSkus;
	}

	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	public Map<String, Product> getProductData() {
		return mProductData;
	}

	public Set<String> getUnavailableSkus() {
		return mUnavailableSkus;
	}
}
