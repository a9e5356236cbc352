/*
 * The store behind the Google Play Billing stand-in: its catalogue (catalogue.tsv beside this file)
 * and this user's purchases. The user has bought nothing; only a test's own call to grantPurchase
 * adds a purchase, and only a test's call to setSetupResponseCode makes the connection fail.
 */
package com.android.billingclient.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int setupResponseCode = BillingClient.BillingResponseCode.OK;

    private StubStore() {
    }

    /** Test use only: the user owns this purchase from now on. */
    public static synchronized void grantPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** Test use only: the answer the next connections get. */
    public static synchronized void setSetupResponseCode(int code) {
        setupResponseCode = code;
    }

    /** Test use only: back to a user who bought nothing, on a working store. */
    public static synchronized void reset() {
        purchases.clear();
        setupResponseCode = BillingClient.BillingResponseCode.OK;
    }

    static synchronized int setupResponseCode() {
        return setupResponseCode;
    }

    static synchronized List<Purchase> purchasesOfType(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.isOfType(type)) list.add(purchase);
        }
        return list;
    }

    static synchronized boolean acknowledge(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                purchase.markAcknowledged();
                return true;
            }
        }
        return false;
    }

    static synchronized ProductDetails productDetails(String productId) {
        if (catalogue.isEmpty()) load();
        return catalogue.get(productId);
    }

    private static void load() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                StubStore.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] field = line.split("\t");
                catalogue.put(field[0], new ProductDetails(field[0], field[1], field[2]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.tsv unreadable", e);
        }
    }
}
