/*
 * Robolectric tests of what the launcher activity does when it starts. Each test builds a launch
 * intent with AppDriver.host, sets up state such as a signed-in session or a disconnected network,
 * starts the intent with AppDriver.start, and then checks which screen AppDriver.follow reaches.
 * The first test starts the same intent twice to show that the first start differs from later
 * ones. The offline test replaces the ConnectivityManager's active network through its Robolectric
 * shadow, then restores the saved network before the final retry.
 */
package com.ne.prediction11.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.app.AlertDialog;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.home.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host starts Prediction11 and the launcher MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsTheWelcomeTourAndLaterRunsGoHome() {
        // The launch intent is kept so the second start below can reuse it; the first start must
        // lead to the welcome tour.
        Intent launch = AppDriver.host();
        Activity main = AppDriver.start(launch);
        AppDriver.follow(WelcomeActivity.class);
        assertTrue(AppDriver.screen(main).contains("We take utmost care"));

        // Starting again with the same intent skips the tour and opens Home, so the first start
        // leaves a record that later starts read.
        AppDriver.start(launch);
        AppDriver.follow(HomeActivity.class);
    }

    @Test
    public void signedInSessionOpensHome() {
        Intent launch = AppDriver.host();
        // Signing in before the start is what makes the launcher open Home instead of the welcome
        // tour.
        AppDriver.signIn("Asha", "Rao");
        AppDriver.start(launch);
        AppDriver.follow(HomeActivity.class);
    }

    @Test
    public void loginAndRegisterButtonsOpenTheirScreens() {
        Activity main = AppDriver.start(AppDriver.host());
        main.findViewById(R.id.main_login_button).performClick();
        AppDriver.follow(LoginActivity.class);
        // The register button is clicked on the same main activity after the login screen was
        // followed, so one launcher instance serves both buttons.
        main.findViewById(R.id.main_register_button).performClick();
        AppDriver.follow(RegisterUser.class);
    }

    @Test
    public void offlineShowsConnectionProblemUntilRefreshFindsAConnection() {
        Intent launch = AppDriver.host();
        ConnectivityManager connectivity =
                (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved before it is replaced, so it can be put back later and let
        // the retry succeed.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The active network becomes a Wi-Fi network in the DISCONNECTED state, so the app sees no
        // connection when it starts.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        AppDriver.start(launch);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(AppDriver.dialog().contains("Connection Problem"));

        // Pressing the positive button while still offline must show the dialog again and start no
        // other activity; settle gives the retry time to run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(200);
        assertTrue("still offline: asks again", AppDriver.dialog().contains("Connection Problem"));
        assertEquals(null, AppDriver.nextStarted());

        // With the saved network restored, the latest dialog's positive button is pressed again
        // and the start goes on to the welcome tour, as on a first run.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.follow(WelcomeActivity.class);
    }
}
