/*
 * Drives SplashActivity through its start paths: terms not yet agreed, a free start with and
 * without an ad to show, the launch counter, and paid starts checked against a cached purchase and
 * StubStore. setUp resets StubStore, lets the ad network fill and marks the terms as agreed, so
 * each test changes only what it checks. startSplashAndWait runs the splash's delays on the looper
 * clock and returns the first activity it started.
 */
package com.obtazo.nmh.streamingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StubStore;
import com.google.android.gms.ads.StubAdNetwork;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streamingapp.statement.activity.ProtocolActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Purchase JSON with token t1 and acknowledged true, cached by the paid tests; with it cached,
     * features stay allowed when billing setup fails.
     */
    private static final String CACHED = "{\"orderId\":\"GPA.1\",\"productId\":\"vip_monthly_nsp\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":true}";

    @Before
    public void setUp() {
        StubStore.reset();
        StubAdNetwork.setFill(true);
        SharedInfoService.getInstance(RuntimeEnvironment.getApplication()).setIsAgree(true);
    }

    private Intent startSplashAndWait(long millis) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // null when the splash started nothing within the given time.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String started(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstStartShowsTermsAndAgreeingReturnsToSplash() {
        SharedInfoService.getInstance(RuntimeEnvironment.getApplication()).setIsAgree(false);
        // With the terms not agreed, the splash starts ProtocolActivity at once, with no delay.
        assertEquals(ProtocolActivity.class.getName(), started(startSplashAndWait(0)));

        ProtocolActivity terms = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        terms.findViewById(R.id.btnAgree).performClick();
        assertTrue(SharedInfoService.getInstance(terms).getIsAgree());
        // Agreeing stores the choice, starts the splash again and finishes the terms screen.
        assertEquals(SplashActivity.class.getName(), started(shadowOf(terms).getNextStartedActivity()));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void freeStartShowsTheInterstitialAfterConsentThenMain() {
        int shown = StubAdNetwork.getShownCount();
        // Nothing has started by 2900 ms; within 200 ms more the interstitial is shown once and
        // MainActivity is started.
        assertNull(startSplashAndWait(2900));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(shown + 1, StubAdNetwork.getShownCount());
        assertEquals(MainActivity.class.getName(), started(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    @Test
    public void freeStartWithNoAdOpensMainAtOnce() {
        StubAdNetwork.setFill(false);
        int shown = StubAdNetwork.getShownCount();
        // With no fill, MainActivity is started by 3001 ms and the shown count does not change.
        assertEquals(MainActivity.class.getName(), started(startSplashAndWait(3001)));
        assertEquals(shown, StubAdNetwork.getShownCount());
    }

    @Test
    public void launchCounterStopsAtThresholdMinusOne() {
        RenderSettings settings = RenderSettings.getInstance();
        // The last counter value is 2 without the ten-times flag and 9 with it; starting one
        // below, e.g. 8, one start raises it to 9 and a second start leaves it at 9.
        for (boolean tenTimes : new boolean[]{false, true}) {
            MainApplication.getInstance().getSettings().edit().putBoolean("IsNeedCheckTenTimes", tenTimes).commit();
            int last = tenTimes ? 9 : 2;
            settings.setAppLaunchCount(last - 1);
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertEquals(last, settings.getAppLaunchCount());
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertEquals(last, settings.getAppLaunchCount());
        }
    }

    @Test
    public void paidStartWithNoPurchasesLeftClearsTheCacheAndOpensMain() throws Exception {
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(new Purchase(CACHED, "sig"));
        // StubStore has no purchases after reset, so the cached purchase is dropped and features
        // are no longer allowed.
        assertEquals(MainActivity.class.getName(), started(startSplashAndWait(2100)));
        assertFalse(InAppBillingStateManager.getInstance().isAllFeaturesAllowed());
    }

    @Test
    public void paidStartDoesNotCacheAPurchaseWithABadSignature() throws Exception {
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(new Purchase(CACHED, "sig"));
        // The same JSON with token t2 and acknowledged false, granted with a signature other than
        // the cached one's; the cache must still hold the original JSON afterwards.
        String other = CACHED.replace("t1", "t2").replace("true", "false");
        StubStore.grantPurchase(new Purchase(other, "bm90IGEgc2lnbmF0dXJl"));
        startSplashAndWait(2100);
        assertEquals(CACHED, InAppBillingStateManager.getInstance().getCachedPurchase().getOriginalJson());
    }

    @Test
    public void paidStartWithBillingSetupFailureStillOpensMainAndKeepsTheCache() throws Exception {
        // With setup failing as BILLING_UNAVAILABLE, MainActivity still opens by 2100 ms, the
        // cache is kept and features stay allowed.
        StubStore.setSetupResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(new Purchase(CACHED, "sig"));
        assertEquals(MainActivity.class.getName(), started(startSplashAndWait(2100)));
        assertTrue(InAppBillingStateManager.getInstance().isAllFeaturesAllowed());
    }
}
