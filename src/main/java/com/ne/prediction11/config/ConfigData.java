/*
 * Holds the app's remote settings. init builds a default map of endpoint URL templates, display
 * texts, ad switches and identifiers. It installs the map in the shared FirebaseRemoteConfig
 * instance with a one-hour minimum fetch interval and starts fetchAndActivate. getConfig serves
 * string reads from that instance and runs init first if it has not run. Reads made before a fetch
 * completes get these defaults; once a fetched set is activated, its values win for the keys it
 * contains.
 */
package com.ne.prediction11.config;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps Firebase Remote Config. Most keys read through getConfig get a default here so reads work
 * before the first fetch or offline.
 */
public class ConfigData {

    private static final String TAG = "ConfigData";
    /**
     * Null until init assigns it, and getConfig uses that null to trigger init on its first read.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    public static void init() {
        Map<String, Object> defaultConfig = new HashMap<>();

        // AWS Details
        defaultConfig.put("userPoolId", "YOUR_USER_POOL_ID");
        defaultConfig.put("clientId", "YOUR_CLIENT_ID");
        defaultConfig.put("clientSecret", "YOUR_CLIENT_SECRET");
        defaultConfig.put("region", "us-east-2");

        // General
        defaultConfig.put("termsConditions", "https://www.prediction-app.example/terms-conditions");
        // The later privacyPolicy put under Urls has the same value and replaces this entry in the
        // HashMap. Terms are stored under two keys, termsConditions and termsAndConditions.
        defaultConfig.put("privacyPolicy", "https://www.prediction-app.example/privacy-policy");

        // Referral
        defaultConfig.put("inviteCodeValidation", "https://api.prediction-app.example/staging/customer/referral/{0}/validate");

        // Customer
        defaultConfig.put("registerUser", "https://api.prediction-app.example/staging/customer");
        // Templates hold positional slots {0}, {1} and so on, and a caller must fill as many as
        // the template has. For example, customerTeams takes two values while getInviteCode takes
        // one.
        defaultConfig.put("getInviteCode", "https://api.prediction-app.example/staging/customer/{0}/referral");

        // Credits
        defaultConfig.put("getCustomerBalance", "https://api.prediction-app.example/staging/credits/{0}/balance");

        //Orders
        defaultConfig.put("createOrder", "https://api.prediction-app.example/staging/order/");
        defaultConfig.put("paymentKeyId", "YOUR_PAYMENT_KEY_ID");
        defaultConfig.put("verifyPayment", "https://api.prediction-app.example/staging/order/authorise/{0}");

        //Matches
        defaultConfig.put("customerMatches", "https://api.prediction-app.example/staging/matches/{0}");

        //Teams
        defaultConfig.put("topTeams", "https://api.prediction-app.example/staging/teams/{0}");
        defaultConfig.put("customerTeams", "https://api.prediction-app.example/staging/teams/{0}/{1}");

        defaultConfig.put("allMatches", "https://api.prediction-app.example/staging/matches");
        defaultConfig.put("orderAmount", "https://api.prediction-app.example/staging/order/amount/{0}/{1}");
        defaultConfig.put("orderAmountV2", "https://api.prediction-app.example/staging/order/v2/amount/{0}/{1}");
        defaultConfig.put("assignTeams", "https://api.prediction-app.example/staging/teams/{0}");
        defaultConfig.put("preOrderTeams", "https://api.prediction-app.example/staging/teams/preorder/{0}");

        // credits
        defaultConfig.put("getAllTransactions", "https://api.prediction-app.example/staging/credits/{0}/transactions?pageNo={1}&pageSize={2}");

        // Text
        defaultConfig.put("inviteText",
                "Hiya,\nI use Prediction11 mobile app to play fantasy cricket leagues.\n" +
                        "It is really easy to use and get teams to join the contest.\n" +
                        "Give it a try with a free credit of 100 INR.\n" +
                        "Use code {0} when you register.\n" +
                        "Get the free APP from play store https://play.google.com/store/apps/details?id=com.ne.prediction11");

        defaultConfig.put("mainText",
                "We take utmost care to help you make the wisest and best selection of teams by checking player’s recent form, " +
                        "research about the pitch condition and toss details. It is cheaper, faster way to get teams for Fantasy Mega Leagues.");

        // Urls
        defaultConfig.put("aboutUs", "https://www.prediction-app.example/about-us");
        defaultConfig.put("offers", "https://www.prediction-app.example/offers");
        defaultConfig.put("privacyPolicy", "https://www.prediction-app.example/privacy-policy");
        defaultConfig.put("termsAndConditions", "https://www.prediction-app.example/terms-conditions");
        defaultConfig.put("help", "https://www.prediction-app.example/how-to-get-teams");
        defaultConfig.put("contactUs", "contact@prediction-app.example");

        // Special Offers
        defaultConfig.put("specialOffers", "https://static.prediction-app.example/offers.html");
        defaultConfig.put("specialOffersTitle", "SpecialOffer2");

        // Ads related
        defaultConfig.put("rewardAdAmount", "20");
        defaultConfig.put("rewardAdAmountUnit", "paise");
        defaultConfig.put("adsVerifyView", "https://api.prediction-app.example/staging/ads/{0}/verify");

        defaultConfig.put("adColonyUUID", "YOUR_ADCOLONY_APP_ID");

        defaultConfig.put("adColonyRewardAdZoneId", "YOUR_ADCOLONY_REWARD_ZONE_ID");
        defaultConfig.put("googleRewardAdUnitId", "YOUR_GOOGLE_REWARD_AD_UNIT_ID");
        defaultConfig.put("googleBannerAdUnitId", "YOUR_GOOGLE_BANNER_AD_UNIT_ID");

        // Ad switches are stored as the strings "true" or "false", and getConfig returns them as
        // text. By default only adColonyAds is on.
        defaultConfig.put("googleAds", "false");
        defaultConfig.put("googleRewardAds", "false");
        defaultConfig.put("adColonyAds", "true");

        // How It Works
        defaultConfig.put("page1Header", "Matches");
        defaultConfig.put("page1Text", "Our predictions are fast and accurate than doing it by yourself. Predictions are done based on player’s recent form, research about the pitch condition and toss details.");
        defaultConfig.put("page2Header", "Teams");
        defaultConfig.put("page2Text", "No need to spend hours and hours of looking at teams, players performance data. Team predictions and player selections are made by the powerful analysis.");
        defaultConfig.put("page3Header", "Winnings");
        defaultConfig.put("page3Text",  "We help you to build your fantasy teams fast and accurate based on statistics. Check out our investment meter before you take investment decisions as it shows how confident we are on our predictions.");

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Within an hour of the last successful fetch, fetchAndActivate serves cached values
        // instead of calling the server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Installed as in-app defaults, so any key missing from the fetched set falls back to the
        // value in this map.
        mFirebaseRemoteConfig.setDefaultsAsync(defaultConfig);
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // True when this call activated newly fetched values, false when the
                        // active set was already current.
                        boolean updated = task.getResult();
                        Log.d(TAG, "Config params updated: " + updated);
                    } else {
                        // A failed fetch is only logged, and the defaults or the last activated
                        // values stay in effect.
                        Log.d(TAG, "Fetch failed");
                    }
                });

    }

    /**
     * Falls back to defaultValue when the stored value is empty or any exception is thrown,
     * including one from init. For example, getConfig("help", "x") returns the help URL default,
     * while an unknown key reads as "" from FirebaseRemoteConfig, so getConfig("unknownKey", "x")
     * returns "x".
     */
    public static String getConfig(String configCode, String defaultValue) {
        try {
            // init assigns the instance before it starts the fetch, so later calls skip it. If
            // init throws before that assignment, each read retries init.
            if(mFirebaseRemoteConfig == null) ConfigData.init();
            String result = mFirebaseRemoteConfig.getString(configCode);
            return result == null || result.isEmpty() ? defaultValue : result;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
