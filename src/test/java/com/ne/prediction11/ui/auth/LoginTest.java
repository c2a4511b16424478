/*
 * Robolectric tests of the ways LoginActivity reaches a signed-in Home: a typed email and
 * password, a name and password handed back as an activity result, a forgot-password reset, and
 * Google sign-in. Users come from Screens.confirmedUser, which signs a new user in, signs them out
 * and returns the email. Verification codes are read back with BackendServer.lastCode for that
 * email. Each test reaches the login screen from the launcher with Screens.login. Results from
 * other activities are delivered by hand through the Robolectric activity shadow.
 */
package com.ne.prediction11.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amplifyframework.auth.AuthUserAttributeKey;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** From LoginActivity: log in, Google sign-in, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Fills both fields, then clicks the view whose text is exactly "Log in", which Screens.click
     * finds by its label.
     */
    private static void logIn(Activity login, String email, String password) {
        Screens.type(login, R.id.editTextUserId, email);
        Screens.type(login, R.id.editTextUserPassword, password);
        Screens.click(login, "Log in");
    }

    @Test
    public void logInOpensHomeSignedInWithTheAttributes() {
        Intent launch = AppDriver.host();
        String email = Screens.confirmedUser("Asha", "Rao");
        logIn(Screens.login(launch), email, AppDriver.PASSWORD);
        AppDriver.follow(HomeActivity.class);
        assertTrue(Authentication.isSignedIn());
        assertEquals("Rao", Authentication.getUserAttribute(AuthUserAttributeKey.familyName()));
    }

    @Test
    public void logInChecksTheEmailAndRefusesAWrongPassword() {
        Intent launch = AppDriver.host();
        String email = Screens.confirmedUser("Asha", "Rao");
        Activity login = Screens.login(launch);

        // An email without an @ is refused with an error on the email field's TextInputLayout.
        logIn(login, "asha.example.com", AppDriver.PASSWORD);
        assertEquals("Please provide a valid Email", Screens.error(login, R.id.textViewUserIdLabel));

        // A wrong password for a confirmed user brings up a dialog with the sign-in service's
        // message and leaves no session.
        logIn(login, email, "Wrong1234");
        Screens.dialogSays("Incorrect username or password.");
        assertTrue(!Authentication.isSignedIn());
    }

    @Test
    public void returnedNameAndPasswordSignInShowsItsErrorAndOpensHomeWithoutAWaitDialog() {
        Intent launch = AppDriver.host();
        String email = Screens.confirmedUser("Asha", "Rao");
        Activity login = Screens.login(launch);
        // Request code 1 with name and password extras goes straight into onActivityResult, which
        // signs in with them; the wrong password gives the same error as a typed login.
        shadowOf(login).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("name", email).putExtra("password", "Wrong1234"));
        Screens.dialogSays("Incorrect username or password.");

        // Retrying on the same activity with the right password must reach Home, and no
        // ProgressDialog from the failed attempt may still be showing.
        shadowOf(login).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("name", email).putExtra("password", AppDriver.PASSWORD));
        AppDriver.follow(HomeActivity.class);
        assertFalse("wait dialog closed", Screens.waitDialogShowing());
    }

    @Test
    public void forgotPasswordResetsWithTheMailedCodeAndTheNewPasswordLogsIn() {
        Intent launch = AppDriver.host();
        String email = Screens.confirmedUser("Asha", "Rao");
        Activity login = Screens.login(launch);
        // The email typed before the click is the address the forgot screen names as the code's
        // recipient.
        Screens.type(login, R.id.editTextUserId, email);
        Screens.click(login, "Forgot password?");
        Activity forgot = AppDriver.follow(ForgotPasswordActivity.class);
        assertTrue(AppDriver.screen(forgot).contains("sent a verification code to " + email));

        Screens.type(forgot, R.id.editTextForgotPasswordPass, "Newpass123");
        // An x before the mailed code makes a code that does not match, so the mismatch message is
        // checked before the real code is used.
        Screens.type(forgot, R.id.editTextForgotPasswordCode, "x" + BackendServer.lastCode(email));
        Screens.click(forgot, "Set password");
        Screens.dialogSays("You didn't enter the expected verification code. Please try again.");

        Screens.type(forgot, R.id.editTextForgotPasswordCode, BackendServer.lastCode(email));
        Screens.click(forgot, "Set password");
        // A successful reset finishes the forgot screen; its result code and intent are then
        // passed to login through the shadow, and login answers with a toast.
        AppDriver.waitFor("the reset", forgot::isFinishing);
        ShadowActivity shadow = shadowOf(forgot);
        shadowOf(login).receiveResult(forgot.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("Your password was changed.", ShadowToast.getTextOfLatestToast());

        // Logging in with the new password shows that the reset really changed the password.
        logIn(login, email, "Newpass123");
        AppDriver.follow(HomeActivity.class);
    }

    @Test
    public void googleSignInFromLoginOpensHomeAsAGoogleUser() {
        Intent launch = AppDriver.host();
        // nanoTime makes the Google address differ on each run.
        String email = "dev" + System.nanoTime() + "@gmail.example";
        Activity login = Screens.login(launch);
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network means no connection at all; the picker still starts, and the
        // connection alert appears only after its result.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login.findViewById(R.id.google_sign_in_button).performClick();
        Intent picker = Screens.started("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        // The picker's result comes back through the shadow, carrying the email and name extras
        // that Screens.googleAccount puts in.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, Screens.googleAccount(email, "Dev", "Nair"));
        assertTrue(AppDriver.dialog().contains("Connection Problem"));
        assertFalse("wait dialog closed", Screens.waitDialogShowing());

        // Once online, the whole picker round trip runs again; Screens.started takes started
        // intents in turn until one has the picker's action.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        login.findViewById(R.id.google_sign_in_button).performClick();
        picker = Screens.started("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, Screens.googleAccount(email, "Dev", "Nair"));
        AppDriver.follow(HomeActivity.class);
        assertTrue(Authentication.isSignedIn());
        // The session must be marked as a Google login, not only signed in.
        assertTrue(Authentication.isGoogleLogin());
    }
}
