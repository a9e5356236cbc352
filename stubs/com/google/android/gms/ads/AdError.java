/* Stand-in for the ads SDK's AdError: why an ad could not load or show. */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message, String domain) {
        this.code = code;
        // The domain is dropped, unlike the SDK's AdError, which keeps it.
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
