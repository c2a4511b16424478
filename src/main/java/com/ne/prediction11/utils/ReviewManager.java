package com.ne.prediction11.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks Google Play for the in-app review card and shows it when Play allows. Play decides how
 * often the card really appears; without Play the request fails and is only logged.
 */
public class ReviewManager {

    private static final String TAG = "ReviewManager";

    public static void launchReviewFlow(Context appContext, Activity activity) {
        com.google.android.play.core.review.ReviewManager manager = ReviewManagerFactory.create(appContext);
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (request.isSuccessful()) {
                ReviewInfo reviewInfo = request.getResult();
                manager.launchReviewFlow(activity, reviewInfo)
                        .addOnCompleteListener(flow -> Log.i(TAG, "Review flow finished"));
            } else {
                Log.i(TAG, "Review flow not available " + request.getException());
            }
        });
    }
}
