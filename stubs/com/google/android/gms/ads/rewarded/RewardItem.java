/* Stand-in for the ads SDK's RewardItem: the reward a rewarded ad grants (the project reads none of it). */
package com.google.android.gms.ads.rewarded;

/**
 * Has no getAmount or getType, unlike the SDK's RewardItem.
 */
public interface RewardItem {
}
