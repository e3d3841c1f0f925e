/*
 * Wraps one catalogue entry. The constructor parses the store's JSON once and copies the product
 * id, price, title and description into final fields, keeping the raw text for getOriginalJson and
 * toString.
 */
package com.king.storemodule.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the store's catalogue, from the store's JSON.
 */
public class SkuDetails {
    private final String mItemType;
    private final String mJson;
    private final String mSku;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(String itemType, String json) throws JSONException {
        mItemType = itemType;
        mJson = json;
        // Malformed JSON throws JSONException out of the constructor. A missing key yields an
        // empty string from optString, never null.
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getOriginalJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
