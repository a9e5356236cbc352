/*
 * Answers whether features are unlocked from two sources: a store purchase cached in the
 * "billing_state" preferences and a serial number checked by SerialNumberManager. The purchase is
 * kept as the store's original JSON and signature and rebuilt on every read. A separate
 * AlreadyBought flag is stored beside them and read on its own.
 */
package com.obtazo.nmh.billing;

import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.streamingapp.MainApplication;

import org.json.JSONException;

/**
 * What the user owns: the cached store purchase (refreshed at each start), a serial number, and
 * the in-app Sonos item. State lives in shared preferences.
 */
public class InAppBillingStateManager {
    private static final InAppBillingStateManager s_instance = new InAppBillingStateManager();

    public static InAppBillingStateManager getInstance() {
        return s_instance;
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        return MainApplication.getInstance().getSharedPreferences("billing_state", 0);
    }

    /** Stores the purchase as the store gave it; null clears the cache. */
    public void saveAndUpdateCachedPurchase(Purchase purchase) {
        if (purchase == null) {
            // Both keys are removed together so a stored JSON never pairs with a stale signature.
            prefs().edit().remove("PurchaseJson").remove("PurchaseSignature").apply();
        } else {
            // apply writes to disk in the background; reads in this process right after already
            // see the new values.
            prefs().edit().putString("PurchaseJson", purchase.getOriginalJson())
                    .putString("PurchaseSignature", purchase.getSignature()).apply();
        }
    }

    public Purchase getCachedPurchase() {
        String json = prefs().getString("PurchaseJson", null);
        // No stored JSON means no purchase.
        if (json == null) {
            return null;
        }
        try {
            // A missing signature is read as an empty string, and JSON that does not parse gives
            // null, so a damaged cache reads as not bought.
            return new Purchase(json, prefs().getString("PurchaseSignature", ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean boughtFromGoogleStore() {
        return getCachedPurchase() != null;
    }

    public boolean boughtFromSerialNumber() {
        return SerialNumberManager.getInstance().isValid();
    }

    public boolean isAllFeaturesAllowed() {
        // Either source unlocks everything; the AlreadyBought flag plays no part here.
        return boughtFromGoogleStore() || boughtFromSerialNumber();
    }

    public boolean alreadyBought() {
        return prefs().getBoolean("AlreadyBought", false);
    }

    public void setAlreadyBought(boolean bought) {
        prefs().edit().putBoolean("AlreadyBought", bought).apply();
    }
}
