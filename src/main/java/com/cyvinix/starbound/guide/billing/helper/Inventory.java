/*
 * Keeps purchases and SKU details in two maps keyed by SKU. IabHelper fills them through the
 * package-private adders during a query, and callers outside the package can only read them.
 */
package com.cyvinix.starbound.guide.billing.helper;

import java.util.HashMap;
import java.util.Map;

/** What one inventory query found: the purchases owned and the SKU details asked for. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    void addSkuDetails(SkuDetails details) {
        // A second entry for the same SKU replaces the first; the same holds for purchases.
        mSkuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    /** The purchase of this SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /** The details of this SKU, or null if the query did not return them. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
