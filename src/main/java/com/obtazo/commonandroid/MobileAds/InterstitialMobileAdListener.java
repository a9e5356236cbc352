/*
 * Each method mirrors the SDK's FullScreenContentCallback method of the same name and is called as
 * the SDK reports that event for the ad being shown.
 */
package com.obtazo.commonandroid.MobileAds;

import com.google.android.gms.ads.AdError;

/**
 * The full-screen callbacks of an interstitial, passed on by InterstitialMobileAdsManager.show.
 */
public interface InterstitialMobileAdListener {
    void onAdShowedFullScreenContent();

    void onAdDismissedFullScreenContent();

    void onAdFailedToShowFullScreenContent(AdError adError);

    void onAdImpression();
}
