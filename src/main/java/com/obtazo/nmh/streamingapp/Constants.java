/*
 * Ad unit ids as string constants; the private constructor prevents instances, and
 * AdsConsentHelper passes the interstitial id to the interstitial manager.
 */
package com.obtazo.nmh.streamingapp;

/**
 * Ad unit ids of the app's ad placements.
 */
public final class Constants {
    public static final String Mobile_UNIT_ID_Interstitial = "splash_interstitial";
    public static final String Mobile_UNIT_ID_YouTube_RewardedAds = "youtube_rewarded";

    private Constants() {
    }
}
