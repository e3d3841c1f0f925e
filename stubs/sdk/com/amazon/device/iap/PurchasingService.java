package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing client (a billing service, not rebuilt here). Its store
 * answers unpaid: products from a catalogue that the host fills (unknown skus unavailable), no
 * purchase updates, purchases not paid. Answers reach the listener later, on the main looper.
 */
public final class PurchasingService {
	/**
	 * Always true here, whereas the real field reports whether the app actually runs in sandbox
	 * mode.
	 */
	public static final boolean IS_SANDBOX_MODE = true;

	/** The store that answers the requests. Only tests may put one that answers paid. */
	public static Store store = new Store();

	private static PurchasingListener sListener;

	/** The unpaid store. */
	public static class Store {
		public final Map<String, Product> catalogue = new HashMap<String, Product>();
		public final Map<String, FulfillmentResult> fulfillments = new HashMap<String, FulfillmentResult>();

		public ProductDataResponse productData(Set<String> skus) {
			Map<String, Product> products = new HashMap<String, Product>();
			Set<String> unavailable = new HashSet<String>();
			for (String sku : skus) {
				if (catalogue.containsKey(sku)) {
					products.put(sku, catalogue.get(sku));
				} else {
					unavailable.add(sku);
				}
			}
			return new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable);
		}

		public PurchaseUpdatesResponse purchaseUpdates(boolean reset) {
			return new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false);
		}

		public PurchaseResponse purchase(String sku) {
			// Every purchase answers FAILED with no receipt; the real service can also answer
			// SUCCESSFUL with a receipt, or INVALID_SKU, ALREADY_PURCHASED or NOT_SUPPORTED.
			return new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
		}

		public void notifyFulfillment(String receiptId, FulfillmentResult result) {
			fulfillments.put(receiptId, result);
		}
	}

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	/**
	 * Returns nothing, where the real call returns a RequestId that its response carries back.
	 */
	public static void getProductData(Set<String> skus) {
		final PurchasingListener listener = sListener;
		final ProductDataResponse response = store.productData(new HashSet<String>(skus));
		answer(() -> listener.onProductDataResponse(response));
	}

	public static void getPurchaseUpdates(boolean reset) {
		final PurchasingListener listener = sListener;
		final PurchaseUpdatesResponse response = store.purchaseUpdates(reset);
		answer(() -> listener.onPurchaseUpdatesResponse(response));
	}

	public static void purchase(String sku) {
		final PurchasingListener listener = sListener;
		final PurchaseResponse response = store.purchase(sku);
		answer(() -> listener.onPurchaseResponse(response));
	}

	private static void answer(Runnable delivery) {
		new Handler(Looper.getMainLooper()).post(delivery);
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		store.notifyFulfillment(receiptId, result);
	}
}
