/*
 * Stand-in for the mobile ads SDK's entry point (com.google.android.gms.ads), which needs Google's
 * ad servers. It records that the SDK was started; asks no consent form.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static synchronized void initialize(Context context) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
