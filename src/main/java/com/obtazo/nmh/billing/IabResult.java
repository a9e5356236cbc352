/*
 * Holds one response code and a message that is never empty; success means exactly the store's OK
 * code, so every other code, IabHelper's own included, is a failure.
 */
package com.obtazo.nmh.billing;

/**
 * The outcome of an IabHelper operation: a response code (the store's BillingResponseCode, or one
 * of IabHelper's own negative codes) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or empty message with code 7 becomes "response 7", so getMessage and toString
        // always show something.
        mMessage = (message == null || message.isEmpty()) ? "response " + response : message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
