/* Stand-in for Google Play Billing's BillingFlowParams: the product (and offer) to buy. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private ProductDetailsParams productDetailsParams;

    ProductDetails getProductDetails() {
        return productDetailsParams.productDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            // Only the first entry of the list is kept here, while Play Billing keeps the whole
            // list; an empty list throws IndexOutOfBoundsException at this line.
            params.productDetailsParams = list.get(0);
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static final class ProductDetailsParams {
        private ProductDetails productDetails;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return params;
            }
        }
    }
}
