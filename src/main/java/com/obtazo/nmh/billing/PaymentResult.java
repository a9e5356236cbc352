/*
 * Two outcomes only: the call worked, or the billing service was unreachable.
 */
package com.obtazo.nmh.billing;

/**
 * The outcome of a call to the billing service.
 */
public enum PaymentResult {
    Successful,
    ServiceNotAvailable
}
