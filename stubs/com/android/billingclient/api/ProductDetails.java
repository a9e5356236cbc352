/*
 * Stand-in for Google Play Billing's ProductDetails: one catalogue entry of StubStore with its
 * offers (subscriptions) or its one-time price (in-app items).
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();
    private OneTimePurchaseOfferDetails oneTime;

    /** offers: "|" between offers, "," between phases, each phase period:micros:currency. */
    ProductDetails(String productId, String productType, String offerText) {
        this.productId = productId;
        this.productType = productType;
        int index = 0;
        for (String offer : offerText.split("\\|")) {
            List<PricingPhase> phases = new ArrayList<>();
            for (String phase : offer.split(",")) {
                String[] part = phase.split(":");
                phases.add(new PricingPhase(part[0], Long.parseLong(part[1]), part[2]));
            }
            if (BillingClient.ProductType.INAPP.equals(productType)) {
                oneTime = new OneTimePurchaseOfferDetails(phases.get(0));
            } else {
                // Offer tokens here are the product id, ":offer" and a running index, readable and
                // stable, whereas the store hands out opaque tokens.
                offers.add(new SubscriptionOfferDetails(productId + ":offer" + index++, phases));
            }
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /** null for in-app items, as in the store. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType) ? offers : null;
    }

    /** null for subscriptions, as in the store. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTime;
    }

    static String format(long micros, String currency) {
        // Prices are always formatted with US conventions here, whereas Play Billing returns the
        // price as the store formatted it for the user.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(micros / 1000000.0);
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerToken, List<PricingPhase> phases) {
            this.offerToken = offerToken;
            this.phases = new PricingPhases(phases);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final String billingPeriod;
        private final long micros;
        private final String currency;

        PricingPhase(String billingPeriod, long micros, String currency) {
            this.billingPeriod = billingPeriod;
            this.micros = micros;
            this.currency = currency;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public String getFormattedPrice() {
            return micros == 0 ? "Free" : format(micros, currency);
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        public long getPriceAmountMicros() {
            return micros;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            this.price = price;
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }
    }
}
