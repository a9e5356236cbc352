/*
 * Exercises the store screen under Robolectric against StubStore, a billing stub whose setup
 * response and granted purchases a test sets before the activity starts. Each test resets the stub
 * and the cached price, then starts the activity and drains the main looper so that billing
 * callbacks run. It then taps the buy button and reads the latest toast. Whether the item counts
 * as bought is read from the InAppBillingStateManager singleton. The last two tests drive
 * IabHelper directly: one checks signature verification of a granted purchase, the other checks
 * that only one async operation may run at a time.
 */
package com.obtazo.nmh.streamingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StubStore;
import com.obtazo.nmh.billing.IabHelper;
import com.obtazo.nmh.billing.IabResult;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The store screen, and IabHelper's branches under it. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    /**
     * A purchase record for sonos_support. It is granted with a signature that does not verify, so
     * it must never count as bought.
     */
    private static final String SONOS = "{\"orderId\":\"GPA.1\",\"productId\":\"sonos_support\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";

    @Before
    public void reset() {
        // StubStore and the cached Sonos price are static and outlive a test, so each test starts
        // from a clean stub and with no remembered price.
        StubStore.reset();
        SPUtility.s_sonos_price = "";
    }

    private static void idle() {
        // Billing results are posted to the main looper, so nothing a test asserts on happens
        // until this runs the queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StoreActivity start() {
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        idle();
        return store;
    }

    private static String tap(Activity store) {
        store.findViewById(R.id.imageButton_store).performClick();
        idle();
        // Returns the newest toast, which is an earlier one if the tap showed none.
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean bought() {
        return InAppBillingStateManager.getInstance().alreadyBought();
    }

    @Test
    public void showsTheItemWithTheStorePriceAndBuyingEndsUnpaid() {
        StoreActivity store = start();
        assertEquals("Sonos devices", ((TextView) store.findViewById(R.id.info_title)).getText().toString());
        TextView price = store.findViewById(R.id.textview_price);
        // The price is the one the store reported during setup, since the cached price was cleared
        // in reset.
        assertEquals("$2.99", price.getText().toString());
        assertEquals(View.VISIBLE, price.getVisibility());

        // With no purchase granted, the purchase flow ends without payment, so the failure toast
        // shows and nothing is bought.
        assertEquals(store.getString(R.string.purchase_fail), tap(store));
        assertFalse(bought());
    }

    @Test
    public void setupFailureTellsTheUserAndATapCannotBuy() {
        // Billing setup fails, so the activity toasts the authentication message as it starts. A
        // later tap reports in_app_failed instead of buying.
        StubStore.setSetupResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        StoreActivity store = start();
        assertEquals(store.getString(R.string.authentication_billing), ShadowToast.getTextOfLatestToast());
        assertEquals(store.getString(R.string.in_app_failed), tap(store));
    }

    @Test
    public void alreadyBoughtShowsTheBoughtImageAndNoPrice() {
        // This is set before the activity starts, so that its first layout already shows the
        // bought state.
        InAppBillingStateManager.getInstance().setAlreadyBought(true);
        StoreActivity store = start();
        ImageButton button = store.findViewById(R.id.imageButton_store);
        // Drawables loaded separately are different objects, so the test compares their shared
        // constant state instead.
        assertEquals(store.getResources().getDrawable(R.drawable.store_3).getConstantState(),
                button.getDrawable().getConstantState());
        assertEquals(View.GONE, store.findViewById(R.id.textview_price).getVisibility());
    }

    @Test
    public void grantedPurchaseWithBadSignatureIsAFailureAndNeverCounts() throws Exception {
        // The purchase is granted before start, so every purchase flow that follows receives it.
        StubStore.grantPurchase(new Purchase(SONOS, "c2lnbmF0dXJl"));
        StoreActivity store = start();
        assertFalse(bought());

        // A second helper, whose key does not verify the granted signature. Its flow fails with
        // IABHELPER_VERIFICATION_FAILED but still hands back the purchase and its sku.
        IabHelper helper = new IabHelper(store, "AAAA");
        helper.startSetup(null);
        idle();
        final IabResult[] result = new IabResult[1];
        final com.obtazo.nmh.billing.Purchase[] purchase = new com.obtazo.nmh.billing.Purchase[1];
        // Request code 7 and an empty developer payload; the listener copies its result out
        // through the one-element arrays.
        helper.launchPurchaseFlow(store, "sonos_support", 7, (r, p) -> {
            result[0] = r;
            purchase[0] = p;
        }, "");
        idle();
        assertTrue(result[0].isFailure());
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
        assertEquals("sonos_support", purchase[0].getSku());

        // The activity's own flow fails the same way, so the bad signature never marks the item
        // bought.
        assertEquals(store.getString(R.string.purchase_fail), tap(store));
        assertFalse(bought());
    }

    @Test
    public void secondAsyncCallWhileOneRunsThrows() throws Exception {
        // A plain Activity is enough, because only IabHelper is exercised.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper helper = new IabHelper(activity, "AAAA");
        helper.startSetup(null);
        idle();
        // The looper has not been drained, so this query is still running when the purchase flow
        // is launched.
        helper.queryInventoryAsync((r, inv) -> { });
        assertThrows(IabHelper.IabAsyncInProgressException.class,
                () -> helper.launchPurchaseFlow(activity, "sonos_support", 7, (r, p) -> { }, ""));
        idle();
        // Once the first query completes, the helper accepts a new async call without throwing.
        helper.queryInventoryAsync((r, inv) -> { });
    }
}
