package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/** Stand-in for Amazon's in-app purchasing listener: where PurchasingService's answers arrive. */
public interface PurchasingListener {
	void onUserDataResponse(UserDataResponse userDataResponse);

	void onProductDataResponse(ProductDataResponse productDataResponse);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);

	void onPurchaseResponse(PurchaseResponse purchaseResponse);
}
