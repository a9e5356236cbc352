/*
 * Two maps keyed by product id, filled by IabHelper through the package-private adders and read by
 * sku. A second entry with the same id replaces the first, and an unknown sku gives null.
 */
package com.obtazo.nmh.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What IabHelper.queryInventoryAsync found: the owned purchases that passed the signature check,
 * and the details of the items asked for.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
