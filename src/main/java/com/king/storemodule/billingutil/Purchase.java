/*
 * Holds one purchase as the store reported it. The constructor keeps the item type, the raw JSON
 * and the signature exactly as given. It parses the JSON once to pull out the product id, purchase
 * token and developer payload, and the getters return those fields with no further parsing.
 */
package com.king.storemodule.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its item type ("inapp" or "subs"), the store's JSON and the
 * store's signature of that JSON.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed jsonPurchaseInfo throws JSONException here, so no Purchase is built. optString
        // gives an empty string, not null, for a missing key.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "):" + mOriginalJson;
    }
}
