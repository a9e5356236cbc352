/*
 * Brings up the ads SDK and then one interstitial load, handing control back through a runnable.
 * Callers set the finish runnable first and then call updateConsent with an activity; the runnable
 * is read when the load ends, not when it is set.
 */
package com.obtazo.commonandroid.MobileAds;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.obtazo.nmh.streamingapp.Constants;

/**
 * Starts the ads SDK once consent is settled, loads the splash interstitial, and runs the finish
 * runnable when that load has ended.
 */
public class AdsConsentHelper {
    private static AdsConsentHelper s_instance = new AdsConsentHelper();

    private Runnable mOnFinishRunnable;

    public static AdsConsentHelper getInstance() {
        return s_instance;
    }

    public void setOnFinishRunnable(Runnable runnable) {
        mOnFinishRunnable = runnable;
    }

    public void updateConsent(Activity activity) {
        MobileAds.initialize(activity.getApplicationContext());
        InterstitialMobileAdsManager.getInstance().loading(activity, Constants.Mobile_UNIT_ID_Interstitial, new Runnable() {
            @Override
            public void run() {
                // The runnable is read and cleared before it runs, so it runs at most once, and a
                // new runnable set from inside it is kept for the next call.
                Runnable finish = mOnFinishRunnable;
                mOnFinishRunnable = null;
                if (finish != null) finish.run();
            }
        });
    }
}
