/*
 * Wraps the Play Billing client in the older callback style the store screen uses: startSetup
 * connects, then queryInventoryAsync and launchPurchaseFlow each run as one asynchronous operation
 * guarded by mAsyncOperation. An inventory query chains an in-app purchase query, a subscription
 * purchase query and an optional product-details query, all filling one Inventory. A purchase flow
 * looks the product up, opens the store screen, and finishes when the client calls
 * onPurchasesUpdated on this object. Every path ends through endInventoryQuery or endPurchase,
 * which clear the busy flag and may carry out a deferred dispose.
 */
package com.obtazo.nmh.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The in-app billing helper of the store screen, over Google Play Billing's BillingClient. One
 * asynchronous operation runs at a time; every purchase the store reports must pass
 * Security.verifyPurchase with the public key this helper was given, or it is not counted.
 */
public class IabHelper implements PurchasesUpdatedListener {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = BillingClient.BillingResponseCode.OK;
    /**
     * IabHelper's own code for an item that was bought but failed Security.verifyPurchase; it is
     * not one of the store's response codes.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    /**
     * Public key passed to Security.verifyPurchase for every purchase this helper reports.
     */
    private final String mSignatureBase64;
    /**
     * Built in startSetup; null before it.
     */
    private BillingClient mBillingClient;
    private boolean mDebugLog;
    /**
     * True only after the connection finished with OK; checkSetupDone throws while it is false.
     */
    private boolean mSetupDone;
    private boolean mDisposed;
    /**
     * Set by disposeWhenFinished while an operation runs, so flagEndAsync disposes once that
     * operation ends.
     */
    private boolean mDisposeAfterAsync;
    /**
     * Name of the running asynchronous operation, or null when idle; flagStartAsync and
     * flagEndAsync are its only writers.
     */
    private String mAsyncOperation;
    /**
     * Request code of the last purchase flow, kept only for handleActivityResult.
     */
    private int mRequestCode;
    /**
     * Set with mPurchaseListener only between a successful product lookup and endPurchase;
     * onPurchasesUpdated uses the pair to match the store's answer to the flow that asked for it.
     */
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the helper does not hold on to the calling activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // The helper itself is the purchases listener, so every purchase update the client reports
        // goes to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A helper disposed before the connection answered drops the result and does not
                // call the listener.
                if (mDisposed) return;
                // Any code other than OK leaves setup undone, so later operations throw
                // IllegalStateException.
                mSetupDone = billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing setup finished: " + billingResult.getResponseCode());
                if (listener != null) listener.onIabSetupFinished(result(billingResult));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; mSetupDone is left as it was.
                logDebug("Billing service disconnected.");
            }
        });
    }

    /**
     * Owned items only, with no product details.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Lists the owned in-app items and subscriptions; with querySkuDetails, also the details of
     * those and of moreItemSkus (in-app) and moreSubsSkus (subscriptions).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws IllegalStateException before setup or after dispose, and
        // IabAsyncInProgressException while another operation runs; in both cases no callback
        // runs.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final Inventory inv = new Inventory();
        // One product list is shared by the whole chain: it starts with the extra SKUs and each
        // verified owned purchase adds its own id, so details come back for owned items too.
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        addProducts(products, BillingClient.ProductType.INAPP, moreItemSkus);
        addProducts(products, BillingClient.ProductType.SUBS, moreSubsSkus);
        // Runs strictly in order, each step started from the previous callback: in-app purchases,
        // then subscription purchases, then the details query. Example: querySkuDetails false
        // gives two purchase queries and then the listener with OK.
        queryPurchases(BillingClient.ProductType.INAPP, inv, products, listener, () ->
                queryPurchases(BillingClient.ProductType.SUBS, inv, products, listener, () -> {
                    // With no products at all the details query is skipped and the result is still
                    // OK.
                    if (!querySkuDetails || products.isEmpty()) {
                        endInventoryQuery(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
                        return;
                    }
                    mBillingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                            (billingResult, detailsList) -> {
                                for (ProductDetails details : detailsList) {
                                    inv.addSkuDetails(new SkuDetails(details));
                                }
                                // Details found are added first; the listener then gets the
                                // details query's own response code with the filled Inventory.
                                endInventoryQuery(listener, result(billingResult), inv);
                            });
                }));
    }

    private void queryPurchases(final String itemType, final Inventory inv,
            final List<QueryProductDetailsParams.Product> products,
            final QueryInventoryFinishedListener listener, final Runnable next) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(itemType).build(),
                (billingResult, purchases) -> {
                    // A failed query ends the whole inventory operation here; next is not run, so
                    // a failed in-app query also skips the subscription query.
                    if (billingResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
                        endInventoryQuery(listener, result(billingResult), inv);
                        return;
                    }
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        // Pending and other unfinished purchases are skipped; only completed ones
                        // can reach the Inventory.
                        if (purchase.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        if (!verified(purchase)) {
                            Log.w(TAG, "Purchase signature verification FAILED, not adding " + purchase.getProducts());
                            continue;
                        }
                        Purchase info = new Purchase(itemType, purchase);
                        inv.addPurchase(info);
                        // The purchase's first product id joins the product list so its details
                        // can be fetched in the last step.
                        addProducts(products, itemType, Collections.singletonList(info.getSku()));
                    }
                    // next runs only after every purchase of this type was looked at.
                    next.run();
                });
    }

    private void endInventoryQuery(QueryInventoryFinishedListener listener, IabResult result, Inventory inv) {
        // The busy flag is freed before the callback, so the listener may start another operation;
        // a disposed helper stays silent.
        flagEndAsync();
        if (!mDisposed && listener != null) listener.onQueryInventoryFinished(result, inv);
    }

    /**
     * Adds each SKU with the given type unless a product with that id is already listed, whatever
     * its type; null adds nothing. Example: with "a" listed as in-app, adding ["a","b"] as
     * subscriptions adds only "b".
     */
    private static void addProducts(List<QueryProductDetailsParams.Product> products, String type, List<String> skus) {
        if (skus == null) return;
        for (String sku : skus) {
            boolean listed = false;
            for (QueryProductDetailsParams.Product product : products) {
                listed |= product.getProductId().equals(sku);
            }
            if (!listed) {
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build());
            }
        }
    }

    /**
     * Starts the store's purchase screen for the in-app item sku. The listener hears the outcome:
     * a failure unless the store reports the item bought with a purchase that passes the signature
     * check. The store's API has no developer payload, so payload is not sent.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        // Same preconditions and exceptions as the inventory query; the payload argument is never
        // read.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // Recorded up front so handleActivityResult can match this flow's request code.
        mRequestCode = requestCode;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        addProducts(products, BillingClient.ProductType.INAPP, Collections.singletonList(sku));
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, detailsList) -> {
                    // A failed lookup keeps the store's code; an OK answer with no product becomes
                    // ITEM_UNAVAILABLE, so an unknown sku still ends the operation and frees the
                    // busy flag.
                    if (billingResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK || detailsList.isEmpty()) {
                        endPurchase(listener, billingResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK ? result(billingResult)
                                : new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
                        return;
                    }
                    // Set only once the product is known, right before the store screen opens, so
                    // onPurchasesUpdated ignores updates that arrive earlier.
                    mPurchasingSku = sku;
                    mPurchaseListener = listener;
                    BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                            Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(detailsList.get(0)).build())).build();
                    // The launch returns at once; the outcome of a launched screen comes later
                    // through onPurchasesUpdated.
                    BillingResult launched = mBillingClient.launchBillingFlow(act, params);
                    // A refused launch ends the operation here with the launch's own code.
                    if (launched.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
                        endPurchase(listener, result(launched), null);
                    }
                });
    }

    /** The store's answer to the purchase screen. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // No waiting flow means an update the helper did not ask for, and it is dropped.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null) return;
        // A non-OK code, such as the user cancelling, ends the flow with that code and no
        // Purchase.
        if (billingResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
            endPurchase(listener, result(billingResult), null);
            return;
        }
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            // Only a completed purchase that contains the requested sku counts; the others in the
            // list are passed over.
            if (!purchase.getProducts().contains(mPurchasingSku)
                    || purchase.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) continue;
            Purchase info = new Purchase(BillingClient.ProductType.INAPP, purchase);
            if (!verified(purchase)) {
                // A bought item that fails the signature check ends with
                // IABHELPER_VERIFICATION_FAILED but still hands the Purchase to the listener.
                endPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + mPurchasingSku), info);
                return;
            }
            endPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), info);
            return;
        }
        // Reached when OK came with no matching completed purchase, for instance when it is still
        // pending.
        endPurchase(listener, new IabResult(BillingClient.BillingResponseCode.ERROR,
                "The store reported no purchase of " + mPurchasingSku), null);
    }

    private void endPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase info) {
        // Clears the flow's state and the busy flag before the callback, so the listener can start
        // a new flow; a disposed helper drops the callback.
        mPurchaseListener = null;
        mPurchasingSku = null;
        flagEndAsync();
        if (!mDisposed && listener != null) listener.onIabPurchaseFinished(result, info);
    }

    /**
     * The store's purchase screen answers through onPurchasesUpdated, not through an activity
     * result; a result with the request code of the running purchase flow is still taken as its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // True only while a purchase flow is waiting and the code matches; it changes no state.
        return requestCode == mRequestCode && mPurchaseListener != null;
    }

    /** Ends the connection now, or when the running asynchronous operation ends. */
    public void disposeWhenFinished() {
        // An operation in flight still has a pending callback, so the dispose waits for
        // flagEndAsync.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        // Afterwards checkNotDisposed throws on startSetup and both end paths skip their
        // listeners.
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
        if (mBillingClient != null) mBillingClient.endConnection();
    }

    private boolean verified(com.android.billingclient.api.Purchase purchase) {
        return Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature());
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The running operation's name goes into the message, for example "refresh inventory".
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
        // Carries out a dispose that disposeWhenFinished deferred.
        if (mDisposeAfterAsync) dispose();
    }

    private static IabResult result(BillingResult billingResult) {
        // Copies the store's code and debug message; IabResult turns an empty message into
        // "response" and the code.
        return new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
