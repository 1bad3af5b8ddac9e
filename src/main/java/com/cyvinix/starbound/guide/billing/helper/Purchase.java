/*
 * Keeps only the productId of a purchase JSON. It throws JSONException when the text is not a JSON
 * object or lacks that field.
 */
package com.cyvinix.starbound.guide.billing.helper;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, parsed from the store's purchase JSON. */
public class Purchase {
    private final String mSku;

    public Purchase(String json) throws JSONException {
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
