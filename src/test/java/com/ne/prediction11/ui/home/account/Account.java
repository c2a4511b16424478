package com.ne.prediction11.ui.home.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.ui.home.HomeActivity;

import java.time.Duration;

/** Helpers of the account tests: the signed-in Account tab, and looks at the backend replacement. */
final class Account {

    private Account() {
    }

    /** A new user signed in, the app started from the launcher and the Account tab opened; returns Home. */
    static Activity tab(String given, String family) {
        Intent launch = AppDriver.host();
        AppDriver.signIn(given, family);
        AppDriver.start(launch);
        Activity home = AppDriver.follow(HomeActivity.class);
        reopen(home);
        return home;
    }

    /** Opens the Account tab anew (away to Matches and back) and waits for its balance; returns the shown text. */
    static String reopen(Activity home) {
        home.findViewById(R.id.navigation_teams).performClick();
        AppDriver.settle(100);
        home.findViewById(R.id.navigation_account).performClick();
        AppDriver.waitFor("the balance", () -> home.findViewById(R.id.account_page_progress) != null
                && !home.findViewById(R.id.account_page_progress).isShown());
        return ((TextView) home.findViewById(R.id.balance_text_view)).getText().toString();
    }

    /** Runs the main looper's clock on, so animations end. */
    static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The signed-in customer's backend call (path under /staging, with its ID token); returns the body. */
    static String call(String method, String path, String body) {
        try {
            return AppDriver.backend(method, path, Authentication.getAccessToken(), body);
        } catch (AuthFailureError e) {
            throw new AssertionError(e);
        }
    }

    static String balance() {
        return call("GET", "credits/" + Authentication.getUserId() + "/balance", null);
    }

    /** n rewarded-ad credits of 20 paise, as adsVerifyView makes them. */
    static void adCredits(int n) {
        for (int i = 0; i < n; i++) {
            call("GET", "ads/" + Authentication.getUserId() + "/verify", null);
        }
    }
}
