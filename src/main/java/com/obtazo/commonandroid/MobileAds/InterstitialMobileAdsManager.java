/*
 * Keeps at most one loaded interstitial in a process-wide singleton, with a flag that blocks a
 * second load while one is running. loading fills mInterstitialAd from the SDK's asynchronous load
 * callback, isLoaded reports it, and show takes it out before showing. The usual order is loading,
 * then isLoaded or show, then loading again for the next ad.
 */
package com.obtazo.commonandroid.MobileAds;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds one loaded interstitial. show() hands its full-screen callbacks to the listener and drops
 * the ad, so each loaded ad is shown once.
 */
public class InterstitialMobileAdsManager {
    private static InterstitialMobileAdsManager s_instance = new InterstitialMobileAdsManager();

    /**
     * Null when no ad is ready: before a load finishes, after a failed load, and after show took
     * it.
     */
    private InterstitialAd mInterstitialAd = null;

    /**
     * True from the start of InterstitialAd.load until one of its two callbacks runs.
     */
    private boolean mLoading = false;

    public static InterstitialMobileAdsManager getInstance() {
        return s_instance;
    }

    /**
     * Loads an interstitial for unitId unless one is loaded or loading; onLoadEnded runs once the
     * load has ended, loaded or not.
     */
    public void loading(Context context, String unitId, final Runnable onLoadEnded) {
        // Only one ad is held and only one load runs at a time, so this returns without making a
        // new request.
        if (mInterstitialAd != null || mLoading) {
            if (onLoadEnded != null && !mLoading) onLoadEnded.run();
            return;
        }
        // Set before the request so a call made before the callback comes back sees the load as
        // running.
        mLoading = true;
        InterstitialAd.load(context, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mLoading = false;
                mInterstitialAd = interstitialAd;
                if (onLoadEnded != null) onLoadEnded.run();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mLoading = false;
                // Cleared on failure so isLoaded stays false and the next loading call starts a
                // fresh request.
                mInterstitialAd = null;
                if (onLoadEnded != null) onLoadEnded.run();
            }
        });
    }

    public boolean isLoaded() {
        return mInterstitialAd != null;
    }

    public void show(Activity activity, final InterstitialMobileAdListener listener) {
        // With nothing loaded no listener method runs, so a caller that waits for a dismiss event
        // should check isLoaded first.
        if (mInterstitialAd == null) {
            return;
        }
        // The ad is moved into a local and the field cleared before showing, so isLoaded turns
        // false at once, the same ad cannot be shown twice, and a later loading call can fetch the
        // next one.
        InterstitialAd ad = mInterstitialAd;
        mInterstitialAd = null;
        // The callback is attached before show so the showed and impression events already reach
        // the listener.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                listener.onAdShowedFullScreenContent();
            }

            @Override
            public void onAdImpression() {
                listener.onAdImpression();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                listener.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                listener.onAdFailedToShowFullScreenContent(adError);
            }
        });
        ad.show(activity);
    }
}
