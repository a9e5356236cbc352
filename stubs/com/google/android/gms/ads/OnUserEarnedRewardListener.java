/* Stand-in for the ads SDK's OnUserEarnedRewardListener: told, on the main looper, of each reward. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
