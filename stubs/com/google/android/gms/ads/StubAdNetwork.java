/*
 * The ad network behind the ads SDK stand-in. A load completes on the main looper: an empty ad unit
 * id fails as an invalid request, as with the real SDK; otherwise the ad is filled unless a test
 * turned filling off (setFill), which plays a network with no ad to give.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StubAdNetwork {
    private static boolean fill = true;
    private static int shownCount;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private StubAdNetwork() {
    }

    /** Test use only. */
    public static synchronized void setFill(boolean hasAds) {
        fill = hasAds;
    }

    /** Runs onLoaded, or onFailed with the reason, on the main looper. */
    public static void load(String adUnitId, final Runnable onLoaded, final AdLoadCallback<?> failed) {
        final LoadAdError error;
        if (adUnitId == null || adUnitId.isEmpty()) {
            error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id.", "com.google.android.gms.ads");
        } else if (!fill) {
            error = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
        } else {
            error = null;
        }
        main.post(() -> {
            if (error == null) onLoaded.run();
            else failed.onAdFailedToLoad(error);
        });
    }

    /** How many full-screen ads have been shown. */
    public static synchronized int getShownCount() {
        return shownCount;
    }

    /** Plays a full-screen ad: showed, impression, then (for a rewarded ad) the reward, then dismissed. */
    public static void show(final FullScreenContentCallback callback, final Runnable reward) {
        // All four events run back to back in one main-looper task, whereas with the SDK the ad is
        // dismissed only when the user closes it.
        main.post(() -> {
            synchronized (StubAdNetwork.class) {
                shownCount++;
            }
            if (callback != null) callback.onAdShowedFullScreenContent();
            if (callback != null) callback.onAdImpression();
            if (reward != null) reward.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
