package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the store's billing service (not rebuilt). It answers unpaid: SKU details come from
 * a catalogue that the host fills with putSku, nothing is owned, and a buy is never paid (its buy
 * screen, BuyActivity, finishes cancelled).
 */
public class InAppBillingService extends Service {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int DEVELOPER_ERROR = 5;
	private static final int ITEM_NOT_OWNED = 8;
	private static final int MAX_SKUS_PER_CALL = 20;

	/** sku -> its details, as the store sends them. */
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();

	public void putSku(String type, String sku, String price, String title) {
		try {
			mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type)
					.put("price", price).put("title", title));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
				if (skus == null || skus.size() > MAX_SKUS_PER_CALL) {
					return response(DEVELOPER_ERROR);
				}
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skus) {
					JSONObject item = mCatalogue.get(sku);
					if (item != null && type.equals(item.optString("type"))) {
						details.add(item.toString());
					}
				}
				Bundle bundle = response(OK);
				bundle.putStringArrayList("DETAILS_LIST", details);
				return bundle;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				JSONObject item = mCatalogue.get(sku);
				if (item == null || !type.equals(item.optString("type"))) {
					return response(ITEM_UNAVAILABLE);
				}
				Intent buy = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("sku", sku);
				Bundle bundle = response(OK);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				// Always reports nothing owned and no continuation token, where the real billing
				// service lists the user's purchases.
				Bundle bundle = response(OK);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				// Always ITEM_NOT_OWNED, since nothing is ever owned here; the real billing
				// service answers OK (0) when it consumes an owned purchase.
				return ITEM_NOT_OWNED;
			}
		};
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** The store's buy screen: the buy is not paid, so it finishes cancelled. */
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Every buy ends as a cancel carrying USER_CANCELED; the real buy screen can finish
			// with RESULT_OK and the purchase data and signature.
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
			finish();
		}
	}
}
