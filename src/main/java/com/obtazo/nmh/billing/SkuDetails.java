/*
 * Reads id and price from the store's ProductDetails each time they are asked for, so the answers
 * always match the details it was built with.
 */
package com.obtazo.nmh.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * An item of the store as IabHelper reports it, read from the store's product details.
 */
public class SkuDetails {
    private final ProductDetails mDetails;

    SkuDetails(ProductDetails details) {
        mDetails = details;
    }

    public String getSku() {
        return mDetails.getProductId();
    }

    /** The store's formatted price; for a subscription, the recurring price of its first offer. */
    public String getPrice() {
        // Only one-time items have one-time offer details; anything else is read as a
        // subscription.
        if (mDetails.getOneTimePurchaseOfferDetails() != null) {
            return mDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        // The first offer's last pricing phase is the recurring one after any trial or intro
        // phases; for example, phases of a free week and then 4.99 monthly give 4.99.
        List<ProductDetails.PricingPhase> phases = mDetails.getSubscriptionOfferDetails().get(0)
                .getPricingPhases().getPricingPhaseList();
        return phases.get(phases.size() - 1).getFormattedPrice();
    }
}
