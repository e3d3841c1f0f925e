package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing fulfillment result: whether a purchase was delivered. */
public enum FulfillmentResult {
	FULFILLED,
	UNAVAILABLE
}
