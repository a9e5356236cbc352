/*
 * An abstract dialog with an upgrade button and a watch-video button. Watching loads a fresh
 * RewardedAd for the subclass's ad unit and shows it on the owner activity. mInOpeningAds marks
 * the wait and mCountOfRewarded counts earned rewards; each change calls UpdateUI so the subclass
 * can redraw the controls. getCountOfRewarded lets the caller read how many rewards were earned.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.obtazo.nmh.streamingapp.R;

/**
 * Offers the upgrade, or a rewarded video instead. Subclasses give the texts (initDefault), the
 * state of the controls (UpdateUI, called after each change) and the ad unit (getAdvUnitId).
 */
public abstract class RewardedAdsDialog extends Dialog {
    protected TextView mUIContentExtra;
    protected Button mBtnUpgrade;
    protected Button mBtnWatchVideo;
    protected ProgressBar mProgressBar;
    protected TextView mTxtFreeVideoHint;
    /** True from the watch-video click until the ad is on screen or has failed. */
    protected boolean mInOpeningAds;
    /**
     * Counts the rewards earned during this dialog's lifetime; it only grows, once per reward
     * callback.
     */
    private int mCountOfRewarded;

    public RewardedAdsDialog(Context context) {
        super(context);
        if (context instanceof Activity) {
            // RewardedAd.show needs the owner activity, which is set only when the dialog is built
            // on an Activity.
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rewarded_ads);
        mUIContentExtra = findViewById(R.id.txtContentExtra);
        mBtnUpgrade = findViewById(R.id.btnUpgrade);
        mBtnWatchVideo = findViewById(R.id.btnWatchVideo);
        mProgressBar = findViewById(R.id.progressBar);
        mTxtFreeVideoHint = findViewById(R.id.txtFreeVideoHint);

        // The caller learns from its dismiss listener that no video was watched.
        mBtnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mBtnWatchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watchVideo();
            }
        });
        // initDefault runs after the views are found and before the first UpdateUI.
        initDefault();
        UpdateUI();
    }

    protected abstract void initDefault();

    protected abstract void UpdateUI();

    protected abstract String getAdvUnitId();

    public int getCountOfRewarded() {
        return mCountOfRewarded;
    }

    private void watchVideo() {
        // The flag is set and shown before the load starts, so the controls reflect the wait
        // during the request.
        mInOpeningAds = true;
        UpdateUI();
        // A new ad is loaded on every click; no ad is kept between clicks.
        RewardedAd.load(getContext(), getAdvUnitId(), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // The content callback is set before show, so the end of the opening is reported
                // both when the ad appears and when it fails to show.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        openingEnded();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        openingEnded();
                    }
                });
                rewardedAd.show(getOwnerActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // The count rises once per earned reward, so watching two videos in one
                        // dialog gives 2.
                        mCountOfRewarded++;
                        UpdateUI();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load also ends the wait; this is the only reset of mInOpeningAds on
                // that path.
                openingEnded();
            }
        });
    }

    private void openingEnded() {
        mInOpeningAds = false;
        UpdateUI();
    }
}
