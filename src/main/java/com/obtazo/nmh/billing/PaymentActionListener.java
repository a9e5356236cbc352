/*
 * One callback taking a PaymentResult and the store's purchase list, so one listener serves any
 * billing call.
 */
package com.obtazo.nmh.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Told the outcome of a billing call, with the purchases it returned (null when it failed).
 */
public interface PaymentActionListener {
    void onPaymentActionResult(PaymentResult result, List<Purchase> purchases);
}
