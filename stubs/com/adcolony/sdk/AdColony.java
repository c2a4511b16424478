/*
 * Stand-in for com.adcolony.sdk.AdColony (AdColony SDK), not served here: a request fills at
 * once (onRequestFilled on the main looper); the reward listener gets the reward of a shown ad.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AdColony {
    private static AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId,
                                    String... zoneIds) {
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener,
                                              AdColonyAdOptions adOptions) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onRequestFilled(new AdColonyInterstitial(listener)));
        return true;
    }
}
