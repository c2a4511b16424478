/*
 * Stand-in for com.adcolony.sdk.AdColonyInterstitial (AdColony SDK): show() reports the ad
 * opened, hands a successful reward (20, the app's default rewardAdAmount in paise) to the reward
 * listener and reports the ad closed.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private static final int REWARD_AMOUNT = 20;

    private final AdColonyInterstitialListener listener;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        listener.onOpened(this);
        AdColonyRewardListener rewardListener = AdColony.getRewardListener();
        if (rewardListener != null) {
            rewardListener.onReward(new AdColonyReward(REWARD_AMOUNT, true));
        }
        listener.onClosed(this);
        return true;
    }
}
