/*
 * Tests pre-booking teams for the England match while signed in, and the pre-booked card in My
 * Matches. The flow is ordered: open PreBookDialog from the card, survive a recreate, move to the
 * assign-teams sheet, then a cancelled billing answer, then a paid one through
 * MatchScreens.payLatestOrder. The confirmation must then appear, close, and reopen from My
 * Matches and after another recreate.
 */
package com.ne.prediction11.ui.home.matches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pre-book teams for M102 England v South Africa, and the signed-in My Matches. */
@RunWith(RobolectricTestRunner.class)
public class PreBookTest {

    @Test
    public void preBookedTeamsAreConfirmedAndShownInMyMatches() {
        HomeActivity first = MatchScreens.home(true);
        MatchScreens.card(first.findViewById(R.id.all_matches), "England").performClick();
        MatchScreens.fragment(first, PreBookDialog.TAG);
        // The pre-book dialog must be restored after a rotation-like recreate, so the rest runs on
        // the new activity.
        HomeActivity home = MatchScreens.recreate(first);
        View preBook = MatchScreens.fragment(home, PreBookDialog.TAG);
        assertTrue(preBook.findViewById(R.id.continue_pre_book).isShown());
        preBook.findViewById(R.id.continue_pre_book).performClick();
        View sheet = MatchScreens.sheet(home);
        sheet.findViewById(R.id.small_league_action_bar).performClick();
        // Choosing the small league, then deleting a team, leaves 2 teams at ₹25 in total.
        sheet.findViewById(R.id.delete_team).performClick();
        assertTrue(MatchScreens.texts(sheet).contains("| 2 | Teams | Total | ₹25 | Pay ₹25 from card"));
        sheet.findViewById(R.id.button_get_teams).performClick();
        // The billing's first answer is a cancellation; the paid result is then delivered by hand
        // for the latest order.
        AppDriver.waitFor("the billing's answer", () -> AppDriver.dialog().contains("Payment process cancelled."));
        MatchScreens.payLatestOrder(home);
        AppDriver.waitFor("the confirmation", () -> home.getSupportFragmentManager()
                .findFragmentByTag("AssignTeamsBottomDialogFragment") == null);
        String confirmed = "Teams Pre-Booked | Your teams are assigned as soon as they are available. | 2 | Small League Teams";
        assertEquals(confirmed, AppDriver.dialog());
        MatchScreens.fragment(home, PreBookConfirmationDialog.TAG).findViewById(R.id.pre_book_close).performClick();
        // An empty dialog() text means no dialog is showing.
        AppDriver.waitFor("the confirmation closed", () -> AppDriver.dialog().isEmpty());

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1, My Matches, now lists the England match marked as pre-booked.
        RecyclerView mine = home.findViewById(R.id.your_matches);
        View card = MatchScreens.card(mine, "England");
        assertTrue(AppDriver.texts(card).contains("Teams Pre-Booked"));
        card.performClick();
        AppDriver.waitFor("the confirmation again", () -> confirmed.equals(AppDriver.dialog()));
        // The confirmation reopened from the card must survive a recreate with the same text.
        MatchScreens.fragment(MatchScreens.recreate(home), PreBookConfirmationDialog.TAG);
        assertEquals(confirmed, AppDriver.dialog());
    }
}
