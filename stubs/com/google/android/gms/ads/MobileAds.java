/*
 * Stand-in for the mobile ads SDK's entry point (com.google.android.gms.ads), which needs Google's
 * ad servers. Starting it asks no consent form and has nothing to set up: the stand-in network
 * (StubAdNetwork) serves the ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "ads SDK stand-in started");
    }
}
