/*
 * Wraps a single interstitial ad behind one process-wide instance, and initWithAppId must run
 * first, since every other public method does nothing or returns false until it has. loadAd builds
 * the ad when first needed and requests content. The inner listener forwards events to the one
 * registered MobileAdListener and requests a fresh ad each time one closes. A call counter decides
 * on which calls isLoaded reports an ad as ready.
 */
package com.obtazo.commonandroid.MobileAds;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MobileAdsManager {
    /**
     * Created eagerly, so getInstance never returns null and all callers share the same state.
     */
    private static MobileAdsManager s_instance = new MobileAdsManager();

    private InterstitialAd mInterstitialAd = null;

    private MobileAdListener mMobileAdListener;

    private boolean mFirstAds = true;

    private int mTry2ShowCount = 0;

    private boolean mInitialized = false;

    private String mUnitId;

    public static MobileAdsManager getInstance() {
        return s_instance;
    }

    public void initWithAppId(Context context, String appID, String unitId) {
        MobileAds.initialize(context, appID);
        mUnitId = unitId;
        mInitialized = true;
    }

    public void registerListener(MobileAdListener listener) {
        mMobileAdListener = listener;
    }

    public void unRegisterLisnter() {
        mMobileAdListener = null;
    }

    private AdListener mListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // Only the first successful load is forwarded; later loads, such as those requested
            // after a close, replace the ad without telling the registered listener.
            if (mFirstAds) {
                mFirstAds = false;
                if (mMobileAdListener != null) {
                    mMobileAdListener.onAdLoaded();
                }
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (mMobileAdListener != null) {
                mMobileAdListener.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onAdOpened() {
            if (mMobileAdListener != null) {
                mMobileAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdClosed() {
            if (mMobileAdListener != null) {
                mMobileAdListener.onAdClosed();
            }

            // Requesting the next ad as soon as one closes keeps one ready for the following show.
            if (mInterstitialAd != null) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }

        @Override
        public void onAdClicked() {
        }
    };

    public void loadAd(Context context) {
        if (!mInitialized) {
            return;
        }

        // The ad is built once with the context of the first call; later contexts are ignored and
        // only a new request is issued.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(mUnitId);
            mInterstitialAd.setAdListener(mListener);
        }

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public boolean isLoaded() {
        if (!mInitialized) {
            return false;
        }

        if (!canShowAds()) {
            return false;
        }

        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    public void show() {
        if (!mInitialized) {
            return;
        }

        if (mInterstitialAd != null) {
            // show does not consult the counter, so gating by canShowAds happens only through
            // isLoaded.
            mInterstitialAd.show();
        }
    }

    public void try2ShowAds() {
        if (!mInitialized) {
            return;
        }

        mTry2ShowCount += 1;
    }

    private boolean canShowAds() {
        if (!mInitialized) {
            return false;
        }

        // True when the counter is a multiple of five: at 0 before any try2ShowAds call, then
        // after the 5th, 10th and so on. After 6 calls, 6 % 5 = 1, so it is false.
        if (mTry2ShowCount % 5 == 0) {
            return true;
        }

        return false;
    }
}
