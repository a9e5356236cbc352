/*
 * Acts as the launch gate and splash screen. A user who has not agreed is sent to
 * ProtocolActivity. Otherwise, each start subscribes to messaging topics and decides from a stored
 * launch count whether to raise the receive-message flag. It then takes one of two paths: for
 * users without every feature allowed, it shows an interstitial or opens MainActivity once consent
 * is updated; otherwise it connects a billing client, queries subscriptions and then in-app
 * purchases, verifies, acknowledges and caches them, and opens MainActivity after a delay. The
 * openingMainActivity flag lets onDestroy tell a deliberate hand-off from leaving the app.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdError;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obtazo.commonandroid.MobileAds.AdsConsentHelper;
import com.obtazo.commonandroid.MobileAds.InterstitialMobileAdListener;
import com.obtazo.commonandroid.MobileAds.InterstitialMobileAdsManager;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.billing.PaymentActionListener;
import com.obtazo.nmh.billing.PaymentResult;
import com.obtazo.nmh.billing.Security;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streamingapp.statement.activity.ProtocolActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements InterstitialMobileAdListener, PurchasesUpdatedListener, BillingClientStateListener {
    static final String TAG = "SplashActivity";
    /**
     * Delay in milliseconds used by delayToOpenMainActivity: 2000 on the billing path, reset to 0
     * whenever an ad finishes, fails or is not loaded.
     */
    private long ShowImageTime = 0;
    private BillingClient billingClient;
    /**
     * Becomes true only after billing setup returns OK; refreshPurchasesAsync does nothing while
     * it is false.
     */
    boolean mBillingClientInitialized;
    /**
     * Cleared on every onStart and set only when the launch count reaches its threshold; it is
     * public static so it can be read outside this activity instance.
     */
    public static boolean mIsNeedShowReceiveMessageDialog = false;
    /**
     * True once this activity hands off to another screen; while it stays false, onDestroy ends
     * the whole process.
     */
    private boolean openingMainActivity = false;

    /**
     * Static and bound to the main looper, so runnables posted here still run after the activity
     * finishes, and they hold SplashActivity.this until then.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isAgree = SharedInfoService.getInstance(this).getIsAgree();
        if (!isAgree){
            // Must be set before finish() so that onDestroy does not call System.exit while
            // ProtocolActivity is starting.
            openingMainActivity = true;
            Intent protocolIntent = new Intent(this, ProtocolActivity.class);
            startActivity(protocolIntent);
            finish();
            return;
        }

        // The splash layout is only inflated on the agreed path; the early return skips it.
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Exceptions are swallowed so a messaging failure cannot block the rest of startup.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            FirebaseMessaging.getInstance().subscribeToTopic("android");
            FirebaseMessaging.getInstance().subscribeToTopic("nsp");
        }
        catch (Exception exception){
        }


        mIsNeedShowReceiveMessageDialog = false;
        boolean canReceive = RenderSettings.getInstance().getCanReceiveMessage();
        if (!canReceive) {
            // The threshold is 10 launches when the ten-times check is on and 3 otherwise.
            boolean isCheckTenTimes = RenderSettings.getInstance().getIsNeedCheckTenTimes();
            int currentCnt = RenderSettings.getInstance().getAppLaunchCount() + 1;
            // && binds tighter than ||. Example: check off and stored count 2 gives currentCnt 3,
            // so the flag is set and the count is not saved; stored count 1 gives 2, which is
            // saved. Once the threshold is reached the count stops growing, so the flag is raised
            // on every later start while receiving stays off.
            if (isCheckTenTimes && currentCnt >= 10 || !isCheckTenTimes && currentCnt >= 3) {
                mIsNeedShowReceiveMessageDialog = true;
            } else {
                RenderSettings.getInstance().setAppLaunchCount(currentCnt);
            }
        }

        if (!InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
            // Registered before the consent update is started, so it is in place when consent
            // finishes. Passing this as the ad listener sends dismiss and show-failure back to the
            // callbacks below, which open MainActivity.
            AdsConsentHelper.getInstance().setOnFinishRunnable(new Runnable() {
                @Override
                public void run() {
                    if (InterstitialMobileAdsManager.getInstance().isLoaded())
                        InterstitialMobileAdsManager.getInstance().show(SplashActivity.this, SplashActivity.this);
                    else {
                        ShowImageTime = 0;
                        delayToOpenMainActivity();
                    }
                }
            });
            // Consent update starts 3000 ms after onStart, leaving the splash layout on screen
            // meanwhile.
            handler.postDelayed(new Runnable() {
                public void run() {
                    AdsConsentHelper.getInstance().updateConsent(SplashActivity.this);
                }
            }, 3000);
        } else {
            // With every feature allowed no ad is shown; MainActivity opens 2000 ms after the
            // purchase refresh finishes.
            ShowImageTime = 2000;
            initIABilling();
        }
    }

    protected void initIABilling() {
        // onStart runs on every start, so this guard reuses the existing client instead of
        // building and connecting a second one.
        if (billingClient != null) {
            return;
        }
        mBillingClientInitialized = false;
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // The connection result arrives in onBillingSetupFinished, which drives the rest of this
        // path.
        billingClient.startConnection(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving the splash any other way, for example by Back, terminates the process instead of
        // only closing the activity.
        if (!openingMainActivity)
            System.exit(0);
    }

    private void delayToOpenMainActivity() {
        // Each call posts its own runnable, so several calls lead to several openMainActivity
        // runs.
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMainActivity();
                }
            }, ShowImageTime);
    }

    private void openMainActivity() {
        // Set before finish() so onDestroy skips System.exit.
        openingMainActivity = true;
        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
        SplashActivity.this.startActivity(mainIntent);
        SplashActivity.this.finish();
    }

    @Override
    public void onAdShowedFullScreenContent() {
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Once the interstitial closes, MainActivity opens without further delay.
        ShowImageTime = 0;
        delayToOpenMainActivity();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        ShowImageTime = 0;
        delayToOpenMainActivity();
    }

    @Override
    public void onAdImpression() {
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // If setup fails, purchases are not refreshed and MainActivity still opens after
        // ShowImageTime.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            delayToOpenMainActivity();
            return;
        }

        //refresh purchased product
        mBillingClientInitialized = true;
        refreshPurchasesAsync();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK response with a non-null list changes state; every other code is only logged.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    processPurchaseList(purchases);
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.d(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    /**
     * Runs the subscription query, then the in-app query from inside its callback, and merges both
     * lists. Example: one subscription and no in-app items give a list of one. The merged list is
     * processed only when both queries succeed; two empty results give an empty list, which saves
     * a null purchase.
     */
    public void refreshPurchasesAsync() {
        if (!mBillingClientInitialized) {
            return;
        }

        final QueryPurchasesParams affirmativeSubQueryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        final QueryPurchasesParams affirmativeInAppQueryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        refreshPurchasedInfo(affirmativeSubQueryParams, (subRet, lsRestSub) -> refreshPurchasedInfo(affirmativeInAppQueryParams, (inAppRet, lsRestInApp) -> {
            List<Purchase> lsTotal = new ArrayList<>();
            if (lsRestSub != null && lsRestSub.size() > 0) {
                lsTotal.addAll(lsRestSub);
            }

            if (lsRestInApp != null && lsRestInApp.size() > 0) {
                lsTotal.addAll(lsRestInApp);
            }

            if (subRet == PaymentResult.Successful && inAppRet == PaymentResult.Successful) {
                processPurchaseList(lsTotal);
            }
        }));
    }

    private void refreshPurchasedInfo(QueryPurchasesParams affirmativeQueryParams, final PaymentActionListener callback) {
        // Converts the billing response into a PaymentResult; a non-OK response passes a null
        // list, which the merge step skips.
        billingClient.queryPurchasesAsync(affirmativeQueryParams, (billingResult, lsRest) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                callback.onPaymentActionResult(PaymentResult.ServiceNotAvailable, null);
            } else {
                callback.onPaymentActionResult(PaymentResult.Successful, lsRest);
            }
        });
    }

    private boolean isSignatureValid(Purchase purchase) {
        // Checks the purchase's original JSON against its signature using Security.verifyPurchase.
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Only PURCHASED items with a valid signature are cached. Unacknowledged ones are acknowledged
     * first and cached only if the acknowledgement returns OK and they list at least one product;
     * acknowledged ones are cached at once. An empty or null list saves a null purchase. A
     * non-empty list whose items are all skipped saves nothing and schedules no navigation.
     */
    private void processPurchaseList(List<Purchase> purchases) {
        if (null != purchases) {
            for (final Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!isSignatureValid(purchase)) {
                        Log.d(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                        continue;
                    }
                    // Grant entitlement to the user since they have bought the item
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Purchase acknowledged, grant the item to the user
                                HashSet<String> hsProductset = new HashSet<>();
                                for (String product : purchase.getProducts()) {
                                    hsProductset.add(product);
                                }

                                if (hsProductset.size() > 0) {
                                    refreshPurchased(purchase);
                                }
                            }
                        });
                    } else {
                        refreshPurchased(purchase);
                    }
                }
            }

            if (purchases.size() == 0) {
                refreshPurchased(null);
            }
        } else {
            refreshPurchased(null);
        }
    }

    private void refreshPurchased(final Purchase purchase) {
        // Runs the cache update and the navigation on the main looper, whatever thread the billing
        // callback arrived on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(purchase);
                delayToOpenMainActivity();
            }
        });
    }
}
