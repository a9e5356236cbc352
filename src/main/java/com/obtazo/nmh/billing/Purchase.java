/*
 * Wraps one store purchase in IabHelper's own type, keeping the item type, the first product id
 * and the original JSON; only code in this package can build one.
 */
package com.obtazo.nmh.billing;

/**
 * A purchase as IabHelper reports it: the store's purchase record of one item, with its type.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mOriginalJson;

    Purchase(String itemType, com.android.billingclient.api.Purchase purchase) {
        mItemType = itemType;
        // A purchase can list several products; only the first is kept, and a purchase with none
        // gets an empty sku.
        mSku = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        mOriginalJson = purchase.getOriginalJson();
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
