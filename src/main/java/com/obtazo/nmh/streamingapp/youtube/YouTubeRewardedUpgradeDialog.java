/*
 * Adapts the rewarded-ads dialog for YouTube. It sets the join-VIP title, text and button label,
 * and keeps the watch-video button and progress bar in step with whether an ad is opening. It
 * closes itself once one reward has been counted. showDefault builds and shows the dialog, and on
 * dismissal reports whether any reward was earned.
 */
package com.obtazo.nmh.streamingapp.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.Constants;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.widget.RewardedAdsDialog;

public class YouTubeRewardedUpgradeDialog extends RewardedAdsDialog {
    protected YouTubeRewardedUpgradeDialog(Context context) {
        super(context);
    }

    @Override
    protected void initDefault() {
        TextView txtTitle = findViewById(R.id.txtTitle);
        final TextView txtContent = findViewById(R.id.txtContent);

        // Clears the extra content line so only the join-VIP text is shown.
        mUIContentExtra.setText("");
        txtTitle.setText(R.string.join_vip_now);
        txtContent.setText(R.string.youtube_upgrade_to_pro_join_vip);

        mBtnUpgrade.setText(R.string.Join);
    }

    @Override
    protected void UpdateUI() {
        //如果正在加载中，则禁用看广告按钮并显示进度条，否则启用按钮并隐藏进度条
        if (mInOpeningAds) {
            mBtnWatchVideo.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mBtnWatchVideo.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
        }

        // The hours image may be absent from the layout, so it is hidden only when it is found.
        View imgHours = findViewById(R.id.imgHours);
        if (imgHours != null) imgHours.setVisibility(View.GONE);
        //不在加载广告时可以看广告
        mBtnWatchVideo.setEnabled(!mInOpeningAds);
        mBtnWatchVideo.setText(R.string.common_watch_video);
        mTxtFreeVideoHint.setVisibility(View.VISIBLE);

        //观看了一个广告后自动关闭
        if (getCountOfRewarded() >= 1) {
            dismiss();
        }

    }

    @Override
    protected String getAdvUnitId() {
        return Constants.Mobile_UNIT_ID_YouTube_RewardedAds;
    }

    public static void showDefault(Activity context, final OnRewardDismissListener onDismissListener) {
        // A null activity returns without building or showing a dialog.
        if(context == null) return;
        final RewardedAdsDialog rewardedAdsDialog = new YouTubeRewardedUpgradeDialog(context);
        if(onDismissListener != null) {
            // The dismiss listener is registered only when a callback is given; otherwise closing
            // the dialog reports nothing.
            rewardedAdsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The reward count is read when the dialog closes, so a count of 1 reports
                    // true and 0 reports false.
                    if(onDismissListener != null) onDismissListener.onDismiss(rewardedAdsDialog.getCountOfRewarded() > 0);
                }
            });
        }
        rewardedAdsDialog.show();
    }

    public interface OnRewardDismissListener {
        /**
         * 返回是否有看过Ads
         * @param hasRewarded
         */
        void onDismiss(boolean hasRewarded);
    }


}
