/*
 * Stand-in for com.adcolony.sdk.AdColonyReward (AdColony SDK).
 */
package com.adcolony.sdk;

/**
 * AdColony's reward also has a name and zone ID.
 */
public class AdColonyReward {
    private final int rewardAmount;
    private final boolean success;

    AdColonyReward(int rewardAmount, boolean success) {
        this.rewardAmount = rewardAmount;
        this.success = success;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public boolean success() {
        return success;
    }
}
