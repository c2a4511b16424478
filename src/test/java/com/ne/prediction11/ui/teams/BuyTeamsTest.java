/*
 * Tests buying teams for the India match from All Matches. It checks the sheet's price texts for
 * each league and count, and three ways to pay: by card, by credit, and by credit plus card. It
 * also covers league limits, recreation, a stopped backend and the signed-out login dialog. A card
 * payment gets the billing answer "Payment process cancelled." The test then marks the latest
 * order paid with MatchScreens.payLatestOrder, and that paid order assigns the teams. Tests that
 * stop the backend start it again in finally so later steps and tests find it up.
 */
package com.ne.prediction11.ui.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.home.account.AddCreditV2Activity;
import com.ne.prediction11.ui.home.matches.MatchScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

import backend.BackendServer;

/** Buy teams from an upcoming "Y" match of All Matches (M101 India v Australia). */
@RunWith(RobolectricTestRunner.class)
public class BuyTeamsTest {

    @Test
    public void cardPartGoesToBillingThenPaidOrderAssignsTheTeams() {
        HomeActivity home = MatchScreens.home(true);
        MatchScreens.card(home.findViewById(R.id.all_matches), "India").performClick();
        View sheet = MatchScreens.sheet(home);
        // At first the sheet offers a single team for ₹15, and the whole total goes to the card.
        assertEquals("Small League | Grand League | Get a team for ₹15 | 1 | Team | Total | ₹15 | Pay ₹15 from card"
                + " | Get Teams", MatchScreens.texts(sheet));
        // After one add in the small league the sheet shows 4 teams, priced as 3 for ₹25 plus 1 at
        // ₹10, so ₹25 + ₹10 = ₹35.
        sheet.findViewById(R.id.small_league_action_bar).performClick();
        sheet.findViewById(R.id.add_team).performClick();
        assertTrue(MatchScreens.texts(sheet).contains("Get upto 3 teams for ₹25 and after ₹10 for each team | 4 | Teams"
                + " | 3 teams | for ₹25 | 1 team | for ₹10 | Total | ₹35 | Pay ₹35 from card"));

        sheet.findViewById(R.id.button_get_teams).performClick();
        AppDriver.waitFor("the billing's answer", () -> AppDriver.dialog().contains("Payment process cancelled."));
        // After the cancelled answer the button must be usable again so the user can retry.
        assertTrue(sheet.findViewById(R.id.button_get_teams).isEnabled());

        MatchScreens.payLatestOrder(home);
        // The paid order's 4 teams are loaded asynchronously on the teams screen, hence the wait
        // on the adapter's count.
        TeamsActivity teams = (TeamsActivity) AppDriver.follow(TeamsActivity.class);
        RecyclerView list = teams.findViewById(R.id.teams);
        AppDriver.waitFor("the bought teams", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertTrue(AppDriver.screen(teams).contains("Team 1 | Total Used Credits :"));
        // The teams were bought in the small league, so the grand-league tab shows its empty
        // panel.
        teams.findViewById(R.id.grand_league_action_bar).performClick();
        assertTrue(teams.findViewById(R.id.empty_league_teams).isShown());

        // The screen's countdown to the match start stops when the screen is destroyed.
        ActivityController<TeamsActivity> again = Robolectric.buildActivity(TeamsActivity.class, teams.getIntent()).setup();
        TextView timer = again.get().findViewById(R.id.match_timer);
        again.pause().stop().destroy();
        // The timer text is read after destroy, and three idle seconds must leave it unchanged.
        String left = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, timer.getText().toString());
    }

    @Test
    public void creditPaysTheTotalAndNoAllowedTeamGivesTheLimitAlert() {
        HomeActivity home = MatchScreens.home(true);
        // Adds ₹100 of credit first. Its order is paid the same way as a card order, and settle
        // gives the balance time to update.
        AddCreditV2Activity credit = (AddCreditV2Activity) AppDriver.start(new Intent(home, AddCreditV2Activity.class));
        ((EditText) credit.findViewById(R.id.added_amount)).setText("100");
        credit.findViewById(R.id.continue_pay).performClick();
        AppDriver.settle(1500);
        MatchScreens.payLatestOrder(credit);
        AppDriver.settle(1500);

        // Five adds in the grand league cost ₹90, all from credit, which leaves ₹100 − ₹90 = ₹10.
        home = buy(home, R.id.grand_league_action_bar, 5, "Total | ₹90 | Pay ₹90 from credit");
        // The grand league is full and the small one not: the grand league's panel names its own limit.
        MatchScreens.card(home.findViewById(R.id.all_matches), "India").performClick();
        View sheet = MatchScreens.sheet(home);
        sheet.findViewById(R.id.grand_league_action_bar).performClick();
        assertEquals("We are currently limiting 6 grand league teams for a match",
                ((TextView) sheet.findViewById(R.id.teams_limit_reach_text)).getText().toString());
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AssignTeamsBottomDialogFragment")).dismiss();
        AppDriver.settle(100);
        // ₹10 of credit left: the rest of the ₹45 goes to the card.
        home = buy(home, R.id.small_league_action_bar, 2, "Total | ₹45 | Pay ₹10 from credit and ₹35 from card");
        MatchScreens.card(home.findViewById(R.id.all_matches), "India").performClick();
        // Both leagues are now at their allowed count, so tapping the card shows an alert naming
        // both limits instead of the sheet.
        AppDriver.waitFor("the limit alert", () -> AppDriver.dialog().contains("Teams limit reached"));
        assertTrue(AppDriver.dialog().contains(
                "We are currently limiting 5 small league teams and 6 grand league teams for a match."));
    }

    @Test
    public void sheetIsBackAfterRecreation() {
        // The home that MatchScreens builds is rebuilt from its intent through a controller, so
        // that recreate can be called.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                MatchScreens.home(true).getIntent()).setup();
        MatchScreens.card(controller.get().findViewById(R.id.all_matches), "India").performClick();
        String shown = MatchScreens.texts(MatchScreens.sheet(controller.get()));
        // The sheet must come back after recreate with the same texts as before.
        controller.recreate();
        assertEquals(shown, MatchScreens.texts(MatchScreens.sheet(controller.get())));
    }

    /** Buys at the allowed count, leaves TeamsActivity by back (a new Home) and returns that Home. */
    private static HomeActivity buy(HomeActivity home, int league, int adds, String payment) {
        MatchScreens.card(home.findViewById(R.id.all_matches), "India").performClick();
        View sheet = MatchScreens.sheet(home);
        sheet.findViewById(league).performClick();
        for (int i = 0; i < adds; i++) {
            sheet.findViewById(R.id.add_team).performClick();
        }
        // The payment text is asserted before buying, and the sheet text is the failure message.
        assertTrue(MatchScreens.texts(sheet), MatchScreens.texts(sheet).contains(payment));
        // adds must bring the count exactly to the allowed number, where the add button stops
        // being clickable.
        assertFalse("at the allowed count", sheet.findViewById(R.id.add_team).isClickable());
        sheet.findViewById(R.id.button_get_teams).performClick();
        // Only a payment with a card part goes through billing, and there the test pays the order
        // itself. Credit alone goes straight on to the teams screen.
        if (payment.contains("card")) {
            AppDriver.waitFor("the billing's answer", () -> AppDriver.dialog().contains("Payment process cancelled."));
            MatchScreens.payLatestOrder(home);
        }
        // Back from the teams screen starts a new HomeActivity, which followHome returns to the
        // caller.
        AppDriver.follow(TeamsActivity.class).onBackPressed();
        return MatchScreens.followHome();
    }

    @Test
    public void aFailedOrderHidesTheProgressOverTheSheet() {
        HomeActivity home = MatchScreens.home(true);
        MatchScreens.card(home.findViewById(R.id.all_matches), "India").performClick();
        View sheet = MatchScreens.sheet(home);
        // start().stop() leaves the backend down so the order request fails.
        BackendServer.start().stop();
        try {
            sheet.findViewById(R.id.button_get_teams).performClick();
            // The button becoming enabled again marks the handled failure, and by then the
            // progress holder over the sheet must be hidden.
            AppDriver.waitFor("the failed order", () -> sheet.findViewById(R.id.button_get_teams).isEnabled());
            assertFalse(sheet.findViewById(R.id.checkout_payment_progress_holder).isShown());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void signedOutTapOpensTeamsLoginDialog() {
        // When signed out, tapping a card opens TeamsLoginDialog instead of the sheet.
        HomeActivity home = MatchScreens.home(false);
        MatchScreens.card(home.findViewById(R.id.all_matches), "India").performClick();
        MatchScreens.fragment(home, TeamsLoginDialog.TAG);
        assertTrue(AppDriver.dialog().startsWith("Log in to get teams"));
    }

    @Test
    public void teamsLoginDialogClosedBeforeGoogleSignInAnswers() {
        HomeActivity home = MatchScreens.home(false);
        BackendServer.start().stop();
        try {
            closeBeforeGoogleSignInAnswers(home); // the failure has no activity to show its message on
        } finally {
            BackendServer.start();
        }
        closeBeforeGoogleSignInAnswers(home); // the success has no activity to start Home from
        // The second run signs in even though the dialog is gone, and settle lets its remaining
        // work finish before the test ends.
        AppDriver.waitFor("the sign-in", Authentication::isSignedIn);
        AppDriver.settle(1500);
    }

    /** Google sign-in from the teams login dialog; the user cancels the wait and closes the dialog at once. */
    private static void closeBeforeGoogleSignInAnswers(HomeActivity home) {
        MatchScreens.card(home.findViewById(R.id.all_matches), "India").performClick();
        MatchScreens.fragment(home, TeamsLoginDialog.TAG).findViewById(R.id.google_sign_in_button).performClick();
        // A one-element array lets the lambda keep the intent it took.
        Intent[] picker = new Intent[1];
        // Each poll takes the next started intent until one has the Google sign-in action.
        AppDriver.waitFor("the account picker", () -> (picker[0] = AppDriver.nextStarted()) != null
                && "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(picker[0].getAction()));
        // Answers the picker with RESULT_OK and an email made unique by nanoTime, so every call
        // uses a fresh account.
        shadowOf(home).receiveResult(picker[0], Activity.RESULT_OK,
                new Intent().putExtra("email", "dev" + System.nanoTime() + "@gmail.example"));
        // Cancels the latest dialog, dismisses the login dialog and runs pending transactions, so
        // both are gone before the backend answers.
        ShadowDialog.getLatestDialog().cancel();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(TeamsLoginDialog.TAG)).dismiss();
        home.getSupportFragmentManager().executePendingTransactions();
        AppDriver.settle(1500);
    }
}
