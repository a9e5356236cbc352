/*
 * Stand-in for the ads SDK's RewardedAd: loaded through StubAdNetwork, shown once; watching it to
 * the end earns the user one reward, then the ad is dismissed.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StubAdNetwork;

public class RewardedAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback loadCallback) {
        StubAdNetwork.load(adUnitId, () -> loadCallback.onAdLoaded(new RewardedAd()), loadCallback);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        if (shown) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            return;
        }
        shown = true;
        // The reward always comes here, whereas the SDK grants it only when the user watches long
        // enough; the activity is ignored too.
        StubAdNetwork.show(callback, () -> rewardListener.onUserEarnedReward(new RewardItem() { }));
    }
}
