/*
 * Runs account flows through the real screens: a signed-in user changes the password and logs out,
 * and a signed-out user tries Google sign-in. Each test calls host() for a fresh app start, signs
 * in or creates a user through the sign-in service, and starts the launcher intent. It then
 * follows the activities the app itself opens. Results are read from views, error labels, the
 * latest dialog and Authentication's static state.
 */
package com.ne.prediction11.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.core.Amplify;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.home.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

/** Change password and logout from the Account tab, and Google sign-in from the signed-out Account tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The Account tab of Home, as the app opens Home for this start. */
    private static Activity accountTab(int row) {
        // Home is not started directly: the helper waits for the app to ask for it and starts that
        // intent, so it only works after the launcher has been started.
        Activity home = AppDriver.follow(HomeActivity.class);
        home.findViewById(R.id.navigation_account).performClick();
        // The tab's rows appear only after the click is handled, so the wait needs the row present
        // and shown. change_password is the signed-in row, google_sign_in_button the signed-out
        // one.
        AppDriver.waitFor("the Account tab", () -> home.findViewById(row) != null && home.findViewById(row).isShown());
        return home;
    }

    private static Activity signedInAccountTab(Intent launch, String given) {
        // Signing in before the launcher starts makes the app open Home with a session already in
        // place.
        AppDriver.signIn(given, "Rao");
        AppDriver.start(launch);
        return accountTab(R.id.change_password);
    }

    @Test
    public void changePasswordChecksTheRuleAndCurrentPasswordAndTheNewOneLogsIn() {
        Intent launch = AppDriver.host();
        Activity home = signedInAccountTab(launch, "Vikram");
        String email = Authentication.getUserAttribute(AuthUserAttributeKey.email());
        home.findViewById(R.id.change_password).performClick();
        Activity change = AppDriver.follow(ChangePasswordActivity.class);

        Screens.type(change, R.id.editTextChangePassCurrPass, AppDriver.PASSWORD);
        // This new password has no upper-case letter, so the password rule fails and the rule text
        // shows as the label's error.
        Screens.type(change, R.id.editTextChangePassNewPass, "newpass12");
        change.findViewById(R.id.change_pass_button).performClick();
        assertEquals(change.getString(R.string.password_helper_text),
                Screens.error(change, R.id.textViewChangePassNewPassLabel));

        // The new password now passes the rule, so the wrong current password is what the sign-in
        // service rejects, and the screen reports it in a dialog.
        Screens.type(change, R.id.editTextChangePassCurrPass, "Wrong1234");
        Screens.type(change, R.id.editTextChangePassNewPass, "Newpass123");
        change.findViewById(R.id.change_pass_button).performClick();
        Screens.dialogSays("Incorrect password.");

        Screens.type(change, R.id.editTextChangePassCurrPass, AppDriver.PASSWORD);
        Screens.type(change, R.id.editTextChangePassNewPass, "Newpass123");
        change.findViewById(R.id.change_pass_button).performClick();
        AppDriver.waitFor("the screen to close", change::isFinishing);

        // join throws if this sign-in failed, so the test proves the new password reached the
        // sign-in service.
        CompletableFuture<Object> signIn = new CompletableFuture<>();
        Amplify.Auth.signIn(email, "Newpass123", signIn::complete, signIn::completeExceptionally);
        AppDriver.waitFor("sign-in with the new password", signIn::isDone);
        signIn.join();
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        Intent launch = AppDriver.host();
        Activity home = signedInAccountTab(launch, "Neha");
        home.findViewById(R.id.logout).performClick();
        AppDriver.follow(LoginActivity.class);
        assertTrue(home.isFinishing());
        assertTrue(!Authentication.isSignedIn());
        assertNull(Amplify.Auth.getCurrentUser());

        // Starting the launcher again after logout must lead to Welcome, the signed-out start
        // path.
        AppDriver.start(launch);
        AppDriver.follow(WelcomeActivity.class);
    }

    @Test
    public void googleFromTheSignedOutAccountTabIgnoresACancelAndRefusesAPasswordAccount() {
        Intent launch = AppDriver.host();
        // The account has a password but no session, so the first start goes to Welcome and the
        // second reaches Home with the signed-out Account tab.
        String email = Screens.confirmedUser("Asha", "Rao");
        AppDriver.start(launch);
        AppDriver.follow(WelcomeActivity.class);
        AppDriver.start(launch);
        Activity home = accountTab(R.id.google_sign_in_button);

        home.findViewById(R.id.google_sign_in_button).performClick();
        Intent picker = Screens.started("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        // A cancelled picker result must be ignored: after the looper runs for a while, no dialog
        // is showing.
        shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        AppDriver.settle(300);
        assertEquals("", AppDriver.dialog());

        home.findViewById(R.id.google_sign_in_button).performClick();
        picker = Screens.started("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        // A Google account with the same email as the password account must be refused with a
        // dialog and must leave no session.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Screens.googleAccount(email, "Asha", "Rao"));
        Screens.dialogSays("An account with the given email already exists.");
        assertTrue(!Authentication.isSignedIn());
    }
}
