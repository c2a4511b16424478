/*
 * Covers the top teams of the completed M105 for a signed-out user. It checks the ranked list text
 * and the team dialog, along with its image download behind the storage permission. It also covers
 * the error panel and retry while the backend is down, the dialog after recreation, and the rank
 * label of a row reached by scrolling straight to the end. topTeams captures the intent that the
 * card tap starts and builds TeamsActivity through its own controller, so tests can drive its
 * lifecycle.
 */
package com.ne.prediction11.ui.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.home.matches.MatchScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import backend.BackendServer;

/** The top teams of the completed M105 (Australia v South Africa) and a team's details. */
@RunWith(RobolectricTestRunner.class)
public class TeamsTest {

    @Test
    public void topTeamsInRankOrderAndTeamDetailsDownload() {
        HomeActivity home = MatchScreens.home(false);
        // The completed filter puts M105 in the list, and the card is found by a team name.
        home.findViewById(R.id.completed_matches).performClick();
        MatchScreens.card(home.findViewById(R.id.all_matches), "Australia").performClick();
        TeamsActivity teams = (TeamsActivity) AppDriver.follow(TeamsActivity.class);
        RecyclerView list = teams.findViewById(R.id.teams);
        // Rows arrive asynchronously, so the test waits for an adapter and at least one bound row.
        AppDriver.waitFor("the top teams", () -> list.getAdapter() != null && list.getChildCount() > 0);
        assertTrue(AppDriver.screen(teams).contains("Our Top Teams | Rank 1 | Total Points : | 510 | WK | 1 | BAT | 5"
                + " | AR | 2 | BOWL | 3 | C | Cooper Lane | VC | Mason Reid | Rank 2 | Total Points : | 495"));

        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        View dialog = MatchScreens.fragment(teams, TeamDialog.TAG);
        // The dialog lists both sides with their player counts and total points, then the players
        // grouped by role with C and VC marked.
        assertTrue(MatchScreens.texts(dialog).startsWith("Rank 1 and Team 2 | AUS (6) | Total Points 510 | SA (5)"
                + " | WICKET-KEEPERS | Liam Carter | 31 | BATSMEN |"));
        assertTrue(MatchScreens.texts(dialog).contains("ALL-ROUNDERS | VC | Mason Reid | 61 |"));
        assertTrue(MatchScreens.texts(dialog).contains("BOWLERS | C | Cooper Lane | 36 |"));
        // The first tap only requests the permission with code 121. After it is granted, a second
        // tap writes the image.
        dialog.findViewById(R.id.download).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(teams).getLastRequestedPermission();
        assertEquals(121, request.requestCode);
        shadowOf(teams).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.download).performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Prediction11");
        // The saved image must exist under Pictures/Prediction11 with some content.
        assertTrue(new File(folder, "AUS_SA_SL_Team_2.jpg").length() > 0);
    }

    @Test
    public void backendDownShowsTheErrorPanelAndRetryLoads() {
        HomeActivity home = MatchScreens.home(false);
        home.findViewById(R.id.completed_matches).performClick();
        // The backend goes down before the card tap so the teams request fails. It is restarted in
        // finally even if the wait fails.
        BackendServer.start().stop();
        TeamsActivity teams;
        try {
            MatchScreens.card(home.findViewById(R.id.all_matches), "Australia").performClick();
            teams = (TeamsActivity) AppDriver.follow(TeamsActivity.class);
            AppDriver.waitFor("the error panel", () -> teams.findViewById(R.id.empty_teams_error_text).isShown());
        } finally {
            BackendServer.start();
        }
        // With the backend back, retry must show the list with rows in place of the error panel.
        teams.findViewById(R.id.teams_retry).performClick();
        RecyclerView list = teams.findViewById(R.id.teams);
        AppDriver.waitFor("the top teams", () -> list.isShown() && list.getChildCount() > 0);
    }

    @Test
    public void teamDetailsAreBackAfterRecreation() {
        ActivityController<TeamsActivity> controller = topTeams();
        ((RecyclerView) controller.get().findViewById(R.id.teams)).getChildAt(0).findViewById(R.id.card_view).performClick();
        String shown = MatchScreens.texts(MatchScreens.fragment(controller.get(), TeamDialog.TAG));
        controller.recreate();
        // The dialog is found by tag again after recreate, and its texts must match those from
        // before.
        assertEquals(shown, MatchScreens.texts(MatchScreens.fragment(controller.get(), TeamDialog.TAG)));
    }

    @Test
    public void rankFollowsTheListPositionWhenScrolledStraightToAFarRow() {
        RecyclerView list = topTeams().get().findViewById(R.id.teams);
        int last = list.getAdapter().getItemCount() - 1;
        // The rank comes from the list position: with 10 rows, the last is at position 9 and must
        // read "Rank 10".
        list.scrollToPosition(last);
        AppDriver.settle(100);
        View row = list.findViewHolderForAdapterPosition(last).itemView;
        assertEquals("Rank " + (last + 1), ((TextView) row.findViewById(R.id.team_title)).getText().toString());
    }

    /** The top teams of M105 on a TeamsActivity whose controller the test holds. */
    private static ActivityController<TeamsActivity> topTeams() {
        HomeActivity home = MatchScreens.home(false);
        home.findViewById(R.id.completed_matches).performClick();
        MatchScreens.card(home.findViewById(R.id.all_matches), "Australia").performClick();
        // The started intent is captured instead of followed, so the test owns the controller.
        Intent[] started = new Intent[1];
        AppDriver.waitFor("the teams screen", () -> (started[0] = AppDriver.nextStarted()) != null);
        ActivityController<TeamsActivity> controller = Robolectric.buildActivity(TeamsActivity.class, started[0]).setup();
        RecyclerView list = controller.get().findViewById(R.id.teams);
        AppDriver.waitFor("the top teams", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return controller;
    }
}
