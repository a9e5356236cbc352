/*
 * Shows a one-row store list for a single in-app product and runs the billing flow behind it. When
 * the stored bought flag is unset, onCreate starts asynchronous helper setup; on success that
 * setup registers a purchase-update receiver and queries the inventory, which stores the price and
 * may set the flag. A tap on the row's button launches the purchase flow, whose result comes back
 * through onActivityResult into the helper and then to the purchase listener. Every billing
 * callback first checks mHelper, because failure paths and onDestroy dispose of it and set it to
 * null, and the adapter redraws from the shared flag and price.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nmh.billing.IabBroadcastReceiver;
import com.obtazo.nmh.billing.IabHelper;
import com.obtazo.nmh.billing.IabResult;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.billing.Inventory;
import com.obtazo.nmh.billing.Purchase;
import com.obtazo.nmh.billing.SkuDetails;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StoreActivity extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {
    static final String SKU_SONOS_SUPPORT = "sonos_support";
    /**
     * Request code given to launchPurchaseFlow; the helper uses it to recognize its own result
     * when onActivityResult passes the result on.
     */
    static final int RC_REQUEST = 12301;
    IabBroadcastReceiver mBroadcastReceiver;
    // The helper object
    IabHelper mHelper;
    // Does the helper initialized
    boolean mHelperInitialized;
    private static Logger Log4j = Logger.getLogger(StoreActivity.class);

    /**
     * Text for one list row; getView never reads these fields, so the row shows only what its
     * layout and the billing state provide.
     */
    private class StoreItem {
        public String title;
        public String detail;
    }

    private ListViewAdapter listViewAdapter;

    private ListView listView;
    private List<StoreItem> infoItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_store);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        try
        {
            if (toolbar != null) {
                // Sets the Toolbar to act as the ActionBar for this Activity window.
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setTitle(R.string.store);
        } catch (Exception e) {
        }

        // The back arrow closes the store by finishing this activity.
        toolbar.setNavigationIcon(R.drawable.nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.listview_store);
        infoItemList = new ArrayList<>();
        // The list holds exactly one row, for the product.
        StoreItem tempStoreItem = new StoreItem();
        tempStoreItem.title = getResources().getString(R.string.sonos_devices);
        tempStoreItem.detail = getResources().getString(R.string.music_streaming);
        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);

        // With the flag already stored, billing is never set up and mHelper stays null; the row's
        // button then ignores taps, because it checks the flag before calling purchaseSonos.
        if (!InAppBillingStateManager.getInstance().alreadyBought()) {
            initIABilling();
        } else {
            Log4j.debug("already bought, flag stored in device");
        }

        infoItemList.add(tempStoreItem);
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log4j.debug("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            if (result.isFailure()) {
                Log4j.debug("purchase failed " + result.getMessage());
                Toast.makeText(StoreActivity.this, R.string.purchase_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            // Only this product's SKU sets the stored flag; the redraw swaps the button icon and
            // hides the price.
            if (purchase.getSku().equals(SKU_SONOS_SUPPORT)) {
                InAppBillingStateManager.getInstance().setAlreadyBought(true);
                listViewAdapter.notifyDataSetChanged();
            }
        }
    };


    private void purchaseSonos() {
        // mHelperInitialized turns true when setup finishes even if it failed, so the null check
        // on mHelper is what catches a failed setup, since that path nulls it.
        if (mHelper == null || !mHelperInitialized) {
            Toast.makeText(this, R.string.in_app_failed, Toast.LENGTH_SHORT).show();
            Log4j.debug(getResources().getString(R.string.in_app_failed));
            return;
        }

        try {
            mHelper.launchPurchaseFlow(this, SKU_SONOS_SUPPORT, RC_REQUEST,
                    mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    /**
     * Builds the reversal by appending characters from last to first, e.g. "abc" gives "cba"; an
     * empty input gives an empty result.
     */
    private String ReverseString(String str) {
        String tempStr = "";
        for(int i=0; i<str.length(); i++) {
            tempStr = tempStr + str.charAt(str.length()-1-i);
        }

        return tempStr;
    }

    private void initIABilling() {
        // The first part of the license key is stored reversed
        String encoded0 = "YOUR_PUBLIC_KEY_PART_1";
        String encoded1 = "YOUR_PUBLIC_KEY_PART_2";

        // Order matters: the reversed first part goes before the second part to form the full key
        // handed to the helper.
        String base64EncodedPublicKey = ReverseString(encoded0) + encoded1;

        Log4j.debug("Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        if (null == mHelper) {
            Log4j.debug("Creating IAB helper failed mHelper == null");
            return;
        }

        // debug logging disabled
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log4j.debug("Starting setup.");
        // Cleared before the asynchronous setup so purchaseSonos refuses to start a purchase until
        // the setup callback has run.
        mHelperInitialized = false;

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Set before the result is checked, so it means only that setup has finished, not
                // that it succeeded.
                mHelperInitialized = true;
                Log4j.debug("Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log4j.debug("Setup finished and failed! " + result.getMessage());
                    Toast.makeText(StoreActivity.this, R.string.authentication_billing, Toast.LENGTH_LONG).show();
                    try {
                        if (null != mHelper) {
                            try {
                                mHelper.disposeWhenFinished();
                                mHelper = null;
                            } catch (Exception ex) {
                                mHelper = null;
                            }
                        }
                    } catch (Exception e) {
                        Log4j.debug(e.getMessage());
                    }
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mBroadcastReceiver = new IabBroadcastReceiver(StoreActivity.this);
                // The receiver is registered only after a successful setup, which is why onDestroy
                // checks it for null; each purchase-update broadcast leads to receivedBroadcast
                // and a fresh inventory query.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                Log4j.debug("Setup successful. Querying inventory.");

                try {
                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add(SKU_SONOS_SUPPORT);
                    // Asking for details of this one SKU is what lets the inventory listener read
                    // its price; if a query is already in progress, this request is dropped.
                    mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log4j.debug("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log4j.debug("Query inventory finished, but failed!" + result.getMessage());
                try {
                    // Disposing and nulling the helper makes later broadcasts, purchase taps and
                    // activity results return early.
                    mHelper.disposeWhenFinished();
                    mHelper = null;
                } catch (Exception ex) {
                }
                return;
            }

            SkuDetails skuDetails = inventory.getSkuDetails(SKU_SONOS_SUPPORT);
            if (null != skuDetails) {
                final String price = skuDetails.getPrice();
                // The price lives in a static field shared through SPUtility, and getView reads it
                // during the redraw requested next.
                SPUtility.s_sonos_price = price;
                listViewAdapter.notifyDataSetChanged();

                Log4j.debug("price is " + price);
            }

            // Has the item already been bought?
            Purchase subscribePurchase = inventory.getPurchase(SKU_SONOS_SUPPORT);
            // Finding an owned purchase sets the same stored flag as a completed purchase, so an
            // item bought before this screen opened shows as bought.
            if (subscribePurchase != null && verifyDeveloperPayload(subscribePurchase)) {
                Log4j.debug("after query find already bought");
                InAppBillingStateManager.getInstance().setAlreadyBought(true);
                listViewAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log4j.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper == null) return;

        // The helper claims results for its own request code; anything else falls through to the
        // default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (this is where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log4j.debug("onActivityResult handled by IABUtil.");
        }
    }

    // Returns whether the purchase is valid and we can award the item;
    // every purchase is accepted
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log4j.debug("Received broadcast notification. Querying inventory.");

        // The helper may have been disposed of after a failed query
        if (mHelper == null) return;

        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    @Override
    protected void onDestroy() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        // Nulling the helper makes any billing callback that still arrives return at its mHelper
        // check.
        if (mHelper != null) {
            Log4j.debug("Destroying helper.");
            try {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }catch (Exception e) {
            }

        }
        System.gc();
        super.onDestroy();
    }

    public class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The list is created in onCreate, so the null branch only covers calls made before
            // that.
            if (null != infoItemList) {
                return infoItemList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {

            if (null != infoItemList) {
                return infoItemList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {

            // Row ids are just positions; with the single row the id is 0.
            return position;
        }

        public class ViewHolder {
            public TextView infoTitle;
            public ImageButton imageButton;
            public TextView priceTextView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View retView;

            final ViewHolder viewHolder;
            // A recycled row keeps its ViewHolder as a tag, so the view lookups below run only
            // when a row is first inflated.
            if (null != convertView && null != convertView.getTag()) {
                viewHolder = (ViewHolder) convertView.getTag();
                retView = convertView;
            } else {
                viewHolder = new ViewHolder();
                retView = getLayoutInflater().inflate(R.layout.layout_store_item, parent, false);

                viewHolder.infoTitle = (TextView) retView.findViewById(R.id.info_title);
                viewHolder.imageButton = (ImageButton) retView.findViewById(R.id.imageButton_store);
                viewHolder.priceTextView = (TextView)retView.findViewById(R.id.textview_price);
                retView.setTag(viewHolder);
            }

            // Every bind re-reads the stored flag and the static price, which is why
            // notifyDataSetChanged alone is enough to update the row after a purchase or an
            // inventory query.
            if (InAppBillingStateManager.getInstance().alreadyBought()) {
                viewHolder.imageButton.setImageDrawable(getResources().getDrawable(R.drawable.store_3));
                viewHolder.priceTextView.setVisibility(View.GONE);
            } else {
                viewHolder.imageButton.setImageDrawable(getResources().getDrawable(R.drawable.store_2));
                viewHolder.priceTextView.setVisibility(View.VISIBLE);
                viewHolder.priceTextView.setText(SPUtility.s_sonos_price);
            }

            // The listener is replaced on every bind, and the flag is checked again at tap time,
            // so a row drawn before a purchase completed cannot start a second purchase.
            viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InAppBillingStateManager.getInstance().alreadyBought()) {
                        return;
                    }

                    purchaseSonos();
                }
            });
            return retView;
        }
    }
}
