/*
 * Robolectric tests of HomeActivity's Account tab, signed in and signed out. The signed-in test
 * opens the tab through Account.tab, adds rewarded-ad credits on the backend, and reopens the tab
 * to read the balance. It then stops a freshly started backend server and checks that the shown
 * figure stays the same. The signed-out test goes through the welcome tour to Home and checks the
 * tab's login, register and Google buttons.
 */
package com.ne.prediction11.ui.home.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.auth.RegisterUser;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.home.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The Account tab of HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signedInShowsNameInitialsBalanceAndTheCachedBalanceWhenTheBackendFails() {
        Activity home = Account.tab("Meera", "Iyer");
        assertTrue(AppDriver.screen(home).startsWith("MI | Meera Iyer | Balance | ₹ 0 | Add money"));

        // Three ad credits of 20 paise each make ₹ 0.6.
        Account.adCredits(3);
        assertEquals("₹ 0.6", Account.reopen(home));
        // Starting a server and stopping it at once makes backend calls fail; the finally block
        // starts one again whatever the assert does.
        BackendServer server = BackendServer.start();
        server.stop();
        try {
            assertEquals("₹ 0.6", Account.reopen(home));
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void signedOutOffersLoginRegisterAndGoogle() {
        AppDriver.start(AppDriver.host());
        AppDriver.follow(WelcomeActivity.class).findViewById(R.id.button_get_started).performClick();
        Activity home = AppDriver.follow(HomeActivity.class);
        home.findViewById(R.id.navigation_account).performClick();
        AppDriver.waitFor("the signed-out page", () -> home.findViewById(R.id.button_log_in_account) != null);
        assertTrue(AppDriver.screen(home).contains("Log in to see your balance and account settings. | Log in | "
                + "Register | Sign in with Google"));

        home.findViewById(R.id.button_log_in_account).performClick();
        AppDriver.follow(LoginActivity.class);
        home.findViewById(R.id.button_register_account).performClick();
        AppDriver.follow(RegisterUser.class);
        home.findViewById(R.id.google_sign_in_button).performClick();
        // The Google button only starts the picker intent, which is checked by its action.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", AppDriver.nextStarted().getAction());
    }
}
