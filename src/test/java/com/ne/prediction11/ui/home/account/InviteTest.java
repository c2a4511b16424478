/*
 * Tests the referral flow reached from the Account tab: the invite screen's offer, the shared
 * invite text with the customer's own code, and a friend who registers with that code. code()
 * reads the signed-in customer's referral through Account.call and cuts the code out of the JSON
 * with a regex. shared() drives Home to InviteActivity to the share chooser and returns both texts
 * joined. The second test must run its steps in order: owner captured, logout, friend signs up and
 * confirms, a repeated invite POST, then the owner logs back in so both sides' ₹100 credit can be
 * checked once each.
 */
package com.ne.prediction11.ui.home.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.amplifyframework.auth.AuthUserAttributeKey;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.auth.RegisterUser;
import com.ne.prediction11.ui.auth.SignUpConfirm;
import com.ne.prediction11.ui.home.HomeActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Invite friends from the Account tab; the referral bonus of a friend who signs up with the code, for both. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private static String code() {
        String referral = Account.call("GET", "customer/" + Authentication.getUserId() + "/referral", null);
        // The greedy leading .* means the last "code" field in the body wins, and \w+ stops at the
        // first non-word character. For {"code":"AB12","count":0} this gives AB12. With no match,
        // replaceAll returns the whole body unchanged.
        return referral.replaceAll(".*\"code\":\"(\\w+)\".*", "$1");
    }

    /**
     * Joins the invite screen's visible text with the text carried by the share, so one contains()
     * check can cover either.
     */
    private static String shared(Activity home) {
        home.findViewById(R.id.invite_friend).performClick();
        Activity invite = AppDriver.follow(InviteActivity.class);
        invite.findViewById(R.id.share_referral_code).performClick();
        Intent chooser = AppDriver.nextStarted();
        // The share is wrapped in a chooser, so the real share intent and its EXTRA_TEXT sit in
        // the chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return AppDriver.screen(invite) + "\n" + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void inviteShowsTheOfferAndSharesTheInviteTextWithTheCode() {
        Activity home = Account.tab("Anil", "Kapoor");
        String shared = shared(home);
        assertTrue(shared, shared.contains("Invite friends and earn ₹100"));
        assertTrue(shared.contains("you get ₹100 credit."));
        assertTrue(shared.contains("Give it a try with a free credit of 100 INR.\nUse code " + code() + " when you register."));
        // A second share from the same Home must produce identical text, so the code and offer
        // stay stable across shares.
        assertEquals(shared, shared(home));
    }

    @Test
    public void aFriendWhoSignsUpWithTheCodeGetsTheBonusOnce() {
        Activity home = Account.tab("Sunil", "Verma");
        // Read while the owner is still signed in, because the login at the end needs this email
        // after the friend has taken over the session.
        String owner = Authentication.getUserAttribute(AuthUserAttributeKey.email());
        String code = code();
        home.findViewById(R.id.logout).performClick();
        AppDriver.follow(LoginActivity.class);

        Activity register = AppDriver.start(new Intent(AppDriver.app(), RegisterUser.class));
        // nanoTime makes the address unique, so repeated runs against the same backend never
        // collide on an existing user.
        String email = "friend" + System.nanoTime() + "@example.com";
        ((EditText) register.findViewById(R.id.editTextRegUserId)).setText(email);
        ((EditText) register.findViewById(R.id.editTextRegUserPassword)).setText(AppDriver.PASSWORD);
        ((EditText) register.findViewById(R.id.editTextRegGivenName)).setText("Gita");
        ((EditText) register.findViewById(R.id.editTextRegFamilyName)).setText("Pal");
        ((EditText) register.findViewById(R.id.editTextInviteCode)).setText(code.toLowerCase());
        // The code was typed in lowercase just above, so signup must accept it without regard to
        // case.
        register.findViewById(R.id.signUp).performClick();
        Activity confirm = AppDriver.follow(SignUpConfirm.class);
        ((EditText) confirm.findViewById(R.id.editTextConfirmCode)).setText(BackendServer.lastCode(email));
        confirm.findViewById(R.id.confirm_button).performClick();
        Activity friend = AppDriver.follow(HomeActivity.class);
        // The friend's shown balance is exactly the ₹100 bonus right after confirming.
        assertEquals("₹ 100", Account.reopen(friend));

        // Posts the same id and inviteCode again. Because the balance is still ₹ 100 afterwards,
        // the bonus is credited only once per friend.
        String again = "{\"id\":\"" + Authentication.getUserId() + "\",\"inviteCode\":\"" + code + "\"}";
        Account.call("POST", "customer", again);
        assertEquals("₹ 100", Account.reopen(friend));

        // The code's owner gets the same credit once, shown in the Account tab and the transactions.
        friend.findViewById(R.id.logout).performClick();
        LoginActivity login = (LoginActivity) AppDriver.follow(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextUserId)).setText(owner);
        ((EditText) login.findViewById(R.id.editTextUserPassword)).setText(AppDriver.PASSWORD);
        // logIn is called directly, with null for its argument, instead of through a click.
        login.logIn(null);
        Activity inviter = AppDriver.follow(HomeActivity.class);
        assertEquals("₹ 100", Account.reopen(inviter));
        inviter.findViewById(R.id.add_balance).performClick();
        AppDriver.follow(AddCreditV2Activity.class).findViewById(R.id.my_transactions_title).performClick();
        Activity transactions = AppDriver.follow(RecentTransactionsActivity.class);
        RecyclerView rows = transactions.findViewById(R.id.recent_transactions_main);
        // Exactly one row, the owner's single referral credit of ₹100.
        AppDriver.waitFor("the credit row", () -> rows.getChildCount() == 1);
        assertTrue(AppDriver.texts(rows.getChildAt(0)).containsAll(List.of("Credit", "+", "₹100")));
    }
}
