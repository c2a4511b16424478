/*
 * Robolectric tests of RegisterUser and of SignUpConfirm. The fill helper types the form and
 * clicks sign up; the tests then check field errors, dialogs, and the screen reached after
 * confirming with the code read back from BackendServer. Invite codes come from the backend's
 * referral endpoint for a signed-in user, and the credits balance shows what a used code gives.
 * Two tests change the conditions for the rest of the flow: one edits the active remote-config map
 * so the backend registration fails, and another cuts the network. In both cases confirmation and
 * the wait dialog must still behave.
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

import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.core.Amplify;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.ui.home.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.util.Map;

/** Sign up on RegisterUser, confirm with the mailed code on SignUpConfirm. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Overwrites every field on each call, so text from an earlier attempt on the same screen
     * never carries over. The given and family names are always Meera and Iyer. Returns the
     * activity it was given so the call can be chained.
     */
    private static Activity fill(Activity register, String email, String password, String invite) {
        Screens.type(register, R.id.editTextRegUserId, email);
        Screens.type(register, R.id.editTextRegUserPassword, password);
        Screens.type(register, R.id.editTextRegGivenName, "Meera");
        Screens.type(register, R.id.editTextRegFamilyName, "Iyer");
        Screens.type(register, R.id.editTextInviteCode, invite);
        register.findViewById(R.id.signUp).performClick();
        return register;
    }

    @Test
    public void registerWithInviteCodeConfirmsWithTheMailedCodeAndGetsTheBonus() throws Exception {
        Intent launch = AppDriver.host();
        // Another user is signed in only to get a referral code: a GET on
        // customer/<userId>/referral with that user's ID token returns JSON whose code field is
        // the invite. That user is signed out before the new sign-up.
        AppDriver.signIn("Ravi", "Kumar");
        String referral = AppDriver.backend("GET", "customer/" + Amplify.Auth.getCurrentUser().getUserId()
                + "/referral", Screens.idToken(), null);
        String invite = new JSONObject(referral).getString("code");
        Authentication.signOut();

        // nanoTime keeps the new email apart from users made earlier.
        String email = "meera" + System.nanoTime() + "@example.com";
        fill(Screens.fromMain(launch, R.id.main_register_button, RegisterUser.class), email, "Secret123",
                invite);
        Activity confirm = AppDriver.follow(SignUpConfirm.class);
        assertTrue(AppDriver.screen(confirm).contains("A confirmation code was sent to " + email));

        // An x before the mailed code makes a wrong code, which brings up the mismatch dialog.
        Screens.type(confirm, R.id.editTextConfirmCode, "x" + BackendServer.lastCode(email));
        confirm.findViewById(R.id.confirm_button).performClick();
        Screens.dialogSays("You didn't enter the expected verification code. Please try again.");

        // The resend is confirmed by its toast, and the code is read again before it is typed.
        confirm.findViewById(R.id.resend_confirm_req).performClick();
        AppDriver.waitFor("resend toast", () -> "Verification code was sent.".equals(ShadowToast.getTextOfLatestToast()));
        Screens.type(confirm, R.id.editTextConfirmCode, BackendServer.lastCode(email));
        confirm.findViewById(R.id.confirm_button).performClick();
        AppDriver.follow(HomeActivity.class);

        assertTrue(Authentication.isSignedIn());
        // After confirming with an invite code, the new user's credits balance must be 100.
        String balance = AppDriver.backend("GET", "credits/" + Authentication.getUserId() + "/balance",
                Screens.idToken(), null);
        assertEquals(100.0, new JSONObject(balance).getDouble("credits"), 0.001);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void confirmedSignUpOpensHomeWhenTheBackendRefusesTheRegistration() {
        Intent launch = AppDriver.host();
        String email = "meera" + System.nanoTime() + "@example.com";
        fill(Screens.fromMain(launch, R.id.main_register_button, RegisterUser.class), email, "Secret123", "");
        // Once the confirm screen is open, the active remote-config map is read with
        // AppDriver.field and -missing is added to the registerUser value, so the registration
        // call after confirming is refused. Home must open anyway, with no wait dialog left.
        Activity confirm = AppDriver.follow(SignUpConfirm.class);
        ((Map<String, String>) AppDriver.field(FirebaseRemoteConfig.getInstance(), "active"))
                .put("registerUser", ConfigData.getConfig("registerUser", null) + "-missing");
        Screens.type(confirm, R.id.editTextConfirmCode, BackendServer.lastCode(email));
        confirm.findViewById(R.id.confirm_button).performClick();
        AppDriver.follow(HomeActivity.class);
        assertFalse("wait dialog closed", Screens.waitDialogShowing());
    }

    @Test
    public void signUpOfflineShowsTheConnectionAlertWithoutAWaitDialog() {
        Intent launch = AppDriver.host();
        Activity register = Screens.fromMain(launch, R.id.main_register_button, RegisterUser.class);
        // The network is cut only after the register screen is open, so only the sign-up meets the
        // missing connection.
        shadowOf((ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // An empty invite code and an unknown one are both tried; each must end in the connection
        // alert with no wait dialog showing.
        for (String invite : new String[] {"", "NOSUCH"}) {
            fill(register, "meera" + System.nanoTime() + "@example.com", "Secret123", invite);
            assertTrue(AppDriver.dialog().contains("Connection Problem"));
            assertFalse("wait dialog closed, invite '" + invite + "'", Screens.waitDialogShowing());
        }
    }

    @Test
    public void registerChecksEmailPasswordInviteCodeAndUsedEmailAndShowsTheTerms() {
        Intent launch = AppDriver.host();
        String used = Screens.confirmedUser("Kiran", "Das");
        Activity register = Screens.fromMain(launch, R.id.main_register_button, RegisterUser.class);

        // Checks run one at a time, each fill fixing the previous fault: a bad email, then a weak
        // password, then an unknown invite code, then an email already registered.
        fill(register, "meera@", "Secret123", "");
        assertEquals("Please provide a valid Email", Screens.error(register, R.id.textViewRegUserIdLabel));

        // secret12 has 8 characters and a number but no upper case letter.
        fill(register, "meera" + System.nanoTime() + "@example.com", "secret12", "");
        assertEquals("Password must have at least 8 characters, with an upper case letter, a lower case letter and a number.",
                Screens.error(register, R.id.textViewRegUserPasswordLabel));

        fill(register, "meera" + System.nanoTime() + "@example.com", "Secret123", "NOSUCH");
        // The invite error is waited for instead of read at once, because it shows up later than
        // the email and password errors.
        AppDriver.waitFor("invite code error",
                () -> "Please provide a valid invite code".equals(Screens.error(register, R.id.textViewInviteCodeLabel)));

        // used was created by confirmedUser, so the sign-up service refuses it and shows its own
        // dialog.
        fill(register, used, "Secret123", "");
        Screens.dialogSays("An account with the given email already exists.");

        register.findViewById(R.id.textViewTermsOfUse).performClick();
        Screens.dialogSays("Terms and Conditions");
    }

    @Test
    public void registerWithoutInviteCodeLeftUnconfirmedLogInAsksForTheCode() {
        Intent launch = AppDriver.host();
        String email = "meera" + System.nanoTime() + "@example.com";
        fill(Screens.fromMain(launch, R.id.main_register_button, RegisterUser.class), email, "Secret123", "");
        AppDriver.follow(SignUpConfirm.class);
        // AppDriver.dialog must give an empty string here, which is the check that the register
        // screen left no wait dialog behind.
        assertEquals("no wait dialog left on the register screen", "", AppDriver.dialog());

        // A second launcher start leads to login; logging in with an email that is not yet
        // confirmed opens SignUpConfirm instead of Home.
        Activity login = Screens.login(launch);
        Screens.type(login, R.id.editTextUserId, email);
        Screens.type(login, R.id.editTextUserPassword, "Secret123");
        Screens.click(login, "Log in");
        Activity confirm = AppDriver.follow(SignUpConfirm.class);
        Screens.type(confirm, R.id.editTextConfirmCode, BackendServer.lastCode(email));
        confirm.findViewById(R.id.confirm_button).performClick();
        AppDriver.follow(HomeActivity.class);
        // The second MainActivity may open Home on its own after its update check, before this sign-in ends.
        AppDriver.waitFor("Meera signed in", () -> "Meera".equals(Authentication.getUserAttribute(AuthUserAttributeKey.givenName())));
    }
}
