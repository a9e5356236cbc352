/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), which needs the
 * Play Store app. Only the calls this project makes. It works against StubStore: a product catalogue
 * from catalogue.tsv and the purchases of this user, none unless a test grants one. Results are
 * delivered on the main looper, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final int code = StubStore.setupResponseCode();
        main.post(() -> {
            ready = code == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(result(code, ready ? "" : "Billing service unavailable on device."));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final BillingResult result = checkReady();
        final List<Purchase> purchases = result.getResponseCode() == BillingResponseCode.OK
                ? StubStore.purchasesOfType(params.getProductType()) : new ArrayList<Purchase>();
        main.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = checkReady();
        if (result.getResponseCode() == BillingResponseCode.OK && !StubStore.acknowledge(params.getPurchaseToken())) {
            result = result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token.");
        }
        final BillingResult answer = result;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final BillingResult result = checkReady();
        final List<ProductDetails> found = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = StubStore.productDetails(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) found.add(details);
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(result, found));
    }

    /**
     * The purchase screen of the store. This user pays for nothing, so the flow ends USER_CANCELED,
     * unless a test granted the product (StubStore.grantPurchase): then it reports that purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = checkReady();
        if (result.getResponseCode() != BillingResponseCode.OK) return result;
        final String productId = params.getProductDetails().getProductId();
        if (StubStore.productDetails(productId) == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item not available.");
        }
        main.post(() -> {
            List<Purchase> owned = new ArrayList<>();
            for (Purchase purchase : StubStore.purchasesOfType(params.getProductDetails().getProductType())) {
                if (purchase.getProducts().contains(productId)) owned.add(purchase);
            }
            if (owned.isEmpty()) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), owned);
            }
        });
        return result;
    }

    private BillingResult checkReady() {
        return ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
