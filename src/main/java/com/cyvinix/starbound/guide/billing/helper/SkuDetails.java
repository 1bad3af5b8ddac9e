/*
 * Parses a SKU details JSON once, in the constructor, into fields that never change.
 */
package com.cyvinix.starbound.guide.billing.helper;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's store listing, parsed from the store's SKU details JSON. */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // productId is required and throws if absent. Title, description and price fall back to an
        // empty string, so a listing with only productId still parses.
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
    }

    String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
