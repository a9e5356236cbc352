package com.obtazo.nmh.streamingapp.widget.googlebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.StubStore;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.oauth.AccountApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSubscriptionViewsTest {
    private GoogleSubscriptionInfoView info;
    private GoogleSubscriptionView plan;

    @Before
    public void setUp() {
        StubStore.reset();
        AccountApplication.getInstance().setPlatinumAccount(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        info = new GoogleSubscriptionInfoView(activity, null);
        plan = new GoogleSubscriptionView(activity, null);
        screen.addView(info);
        screen.addView(plan);
        activity.setContentView(screen);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Purchase purchase(String sku, boolean autoRenewing) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"autoRenewing\":" + autoRenewing + "}", "");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(ProductDetails details) {
        plan.updateUISubscription(new GoogleSubscriptionView.UISubscription(details, null), 0);
        idle();
    }

    /** A product as the store would describe it; offers as in catalogue.tsv. */
    private static ProductDetails product(String id, String offers) throws Exception {
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class, String.class, String.class);
        c.setAccessible(true);
        return c.newInstance(id, "subs", offers);
    }

    @Test
    public void showsPurchaseStateAndStorePrices() throws Exception {
        info.setPurchasedSubscription(null);
        assertEquals("Professional", text(info, R.id.title_sub_info));

        String[][] plans = {{"vip_weekly_nsp", "Weekly"}, {"vip_monthly_nsp", "Monthly"},
                {"vip_yearly_nsp", "Yearly"}, {"vip_lifetime_nsp", "Lifetime"}};
        for (String[] p : plans) {
            info.setPurchasedSubscription(purchase(p[0], true));
            assertEquals("VIP", text(info, R.id.title_sub_info));
            assertEquals(p[1], text(info, R.id.tvProfile));
        }

        BillingClient client = BillingClient.newBuilder(info.getContext()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) { }
            public void onBillingServiceDisconnected() { }
        });
        idle();
        List<ProductDetails> found = new ArrayList<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId("vip_yearly_nsp").setProductType("subs").build())).build(),
                (r, list) -> found.addAll(list));
        idle();
        show(found.get(0));

        assertEquals("Yearly", text(plan, R.id.txtTitle));
        assertEquals("$29.99", text(plan, R.id.txtPrice_Dynamic));
        assertEquals("$39.99", text(plan, R.id.txtPrice_Fixed));
        assertEquals(View.VISIBLE, plan.mUIPriceFixed.getVisibility());
        assertTrue((plan.mUIPriceFixed.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, plan.mUIThreeDayTrail.getVisibility());
        assertEquals("vip_yearly_nsp:offer0", plan.getUISubscription().getOfferToken());
    }

    @Test
    public void purchaseThatNoLongerRenewsIsCancelled() throws Exception {
        info.setPurchasedSubscription(purchase("vip_monthly_nsp", false));
        assertEquals("Renews automatically every month", text(info, R.id.subtitle_sub_info));
        assertEquals("Cancelled", text(info, R.id.tvProfile));
    }

    @Test
    public void currencyMissingFromPriceTableShowsNoFormerPrice() throws Exception {
        show(product("vip_yearly_nsp", "P1Y:29990000:CHF"));
        assertEquals(View.GONE, plan.mUIPriceFixed.getVisibility());
    }

    @Test
    public void weeklyPhaseDisablesTheTrial() throws Exception {
        show(product("vip_yearly_nsp", "P3D:0:USD,P1W:990000:USD,P1Y:29990000:USD"));
        assertEquals("$29.99", text(plan, R.id.txtPrice_Dynamic));
        assertEquals(View.GONE, plan.mUIThreeDayTrail.getVisibility());
    }
}
