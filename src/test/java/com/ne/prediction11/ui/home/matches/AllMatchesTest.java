/*
 * Tests Home's matches tab on the backend's seeded matches: bottom navigation and the exit prompt,
 * the upcoming, live and completed filters, the error and empty panels, a banner ad slot, filter
 * taps made before the first answer, and the signed-out My Matches page. Most tests get Home
 * through MatchScreens.home(false), signed out. Several tests reach into the backend by
 * reflection, through its store's matches map and its lock object, to force empty or delayed
 * answers. Each change is undone in a finally block so later tests see the seeded data again.
 */
package com.ne.prediction11.ui.home.matches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.BackendServer;

/** Home, All Matches and the signed-out My Matches, on the seeded matches. */
@RunWith(RobolectricTestRunner.class)
public class AllMatchesTest {

    @Test
    public void homeOpensOnMatchesNavigatesToAccountAndBackAsksToExit() {
        // Signed out, Home opens with navigation_teams selected.
        HomeActivity home = MatchScreens.home(false);
        BottomNavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals(R.id.navigation_teams, nav.getSelectedItemId());
        nav.findViewById(R.id.navigation_account).performClick();
        AppDriver.waitFor("the account screen", () -> nav.getSelectedItemId() == R.id.navigation_account);
        assertTrue(AppDriver.screen(home).startsWith("Log in to see your balance and account settings."));
        // Back from the Account tab opens the exit confirmation rather than closing at once.
        home.onBackPressed();
        assertTrue(AppDriver.dialog().contains("Are you sure you want to exit?"));
    }

    @Test
    public void filtersShowTheSeededMatchesWithCountdownAndMeter() {
        HomeActivity home = MatchScreens.home(false);
        RecyclerView list = home.findViewById(R.id.all_matches);
        View card = MatchScreens.card(list, "India");
        // The countdown runs with the clock, so the pattern accepts 02h or 03h with any two-digit
        // minutes and seconds.
        assertTrue(MatchScreens.texts(card), MatchScreens.texts(card).matches("Tri-Series 2026 \\| India \\| Australia \\| Match Starts in"
                + " \\| 0[23]h \\d\\dm \\d\\ds \\| Teams Available"));
        assertTrue(card.findViewById(R.id.mainIvInvestmentMeter).isShown());
        // Three upcoming matches under the default filter.
        assertEquals(3, list.getAdapter().getItemCount());
        home.findViewById(R.id.live_matches).performClick();
        AppDriver.waitFor("live", () -> MatchScreens.texts(list).equals("Tri-Series 2026 | India | South Africa | Match in Progress | Teams Available"));
        home.findViewById(R.id.completed_matches).performClick();
        // Completed lists several cards, so only the first card's start and the last card's end
        // are checked.
        AppDriver.waitFor("completed", () -> MatchScreens.texts(list).startsWith("Tri-Series 2026 | Australia")
                && MatchScreens.texts(list).endsWith("South Africa | Match Completed | Top Teams Available"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void backendDownShowsErrorPanelThenRetryAndPullToRefreshLoad() throws Exception {
        HomeActivity home = MatchScreens.home(false);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh_all_matches);
        // The refresh listener is read from SwipeRefreshLayout's mListener field so a pull can be
        // fired without a touch gesture.
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) AppDriver.field(refresh, "mListener");
        BackendServer.start().stop();
        try {
            // A refresh while the backend is down must show the error panel.
            pull.onRefresh();
            AppDriver.waitFor("the error panel", () -> home.findViewById(R.id.empty_matches_error_text).isShown());
        } finally {
            // The backend is restarted before Retry is tapped, so Retry then loads the list.
            BackendServer.start();
        }
        home.findViewById(R.id.all_matches_retry).performClick();
        AppDriver.waitFor("the matches", () -> home.findViewById(R.id.all_matches).isShown());

        // The backend store's matches map is copied into an order-keeping map, then cleared, so a
        // refresh sees no matches. The finally block puts the seeded entries back.
        Map<?, ?> matches = (Map<?, ?>) AppDriver.field(AppDriver.field(BackendServer.start(), "store"), "matches");
        Map<Object, Object> seeded = new java.util.LinkedHashMap<>(matches);
        matches.clear();
        try {
            pull.onRefresh();
            AppDriver.waitFor("the empty panel", () -> home.findViewById(R.id.empty_matches_general_text).isShown());
        } finally {
            ((Map<Object, Object>) matches).putAll(seeded);
        }
    }

    @Test
    public void bannerAdFollowsTheMatchesWhenConfigured() {
        HomeActivity home = MatchScreens.home(false);
        // Defaults are set after Home is up, so the list is reloaded by switching to live and back
        // to upcoming.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("googleAds", "true"));
        home.findViewById(R.id.live_matches).performClick();
        home.findViewById(R.id.upcoming_matches).performClick();
        RecyclerView list = home.findViewById(R.id.all_matches);
        // 3 upcoming matches + 1 ad item = 4, with the ad at position 3 as view type 1.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("an ad after the 3 upcoming matches", 1, list.getAdapter().getItemViewType(3));
    }

    @Test
    public void filtersTappedBeforeTheFirstAnswerAreShownWhenItArrives() {
        // The launch intent is taken before signing in; the next started intent is then followed
        // by hand instead of through MatchScreens.home.
        android.content.Intent launch = AppDriver.host();
        com.ne.prediction11.storage.LocalStorage.put(AppDriver.app(), "offersTitle", "SpecialOffer2");
        AppDriver.signIn("Asha", "Rao");
        AppDriver.start(launch);
        android.content.Intent[] next = new android.content.Intent[1];
        // The one-slot array lets the lambda keep the last started intent, and the wait ends only
        // when that intent targets HomeActivity.
        AppDriver.waitFor("Home", () -> (next[0] = AppDriver.nextStarted()) != null
                && HomeActivity.class.getName().equals(next[0].getComponent().getClassName()));
        HomeActivity home;
        // Home is started and both filters are tapped while this thread holds the monitor of the
        // backend's "lock" field; the assertion below checks what the live filter shows once
        // answers arrive.
        synchronized (AppDriver.field(BackendServer.start(), "lock")) {
            home = (HomeActivity) AppDriver.start(next[0]);
            MatchScreens.click(home, R.id.live_matches);
            MatchScreens.click(home, R.id.live_customer_matches);
        }
        RecyclerView list = home.findViewById(R.id.all_matches);
        AppDriver.waitFor("live", () -> MatchScreens.texts(list).equals("Tri-Series 2026 | India | South Africa | Match in Progress | Teams Available"));
    }

    @Test
    public void signedOutMyMatchesOffersLoginRegisterAndGoogle() {
        HomeActivity home = MatchScreens.home(false);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 is My Matches, which shows the login page when signed out.
        AppDriver.waitFor("the login page", () -> home.findViewById(R.id.google_sign_in_button).isShown());
        assertTrue(AppDriver.screen(home).contains("Log in to see the matches you bought or pre-booked teams for."
                + " | Log In | Register | Sign in with Google"));

        // Signed in on the login screen, then back to this Home.
        MatchScreens.controller(home).pause();
        AppDriver.signIn("Ravi", "Kumar");
        boolean[] found = new boolean[1];
        // Only the success callback is given; it sets the flag once a session is found, so resume
        // happens after the sign-in has fully taken effect.
        com.ne.prediction11.auth.Authentication.findCurrentSession(() -> found[0] = true, null, null);
        AppDriver.waitFor("the session", () -> found[0]);
        MatchScreens.controller(home).resume();
        AppDriver.settle(200);
        // After resuming, the login page and its Google button are still shown.
        assertTrue(home.findViewById(R.id.google_sign_in_button).isShown());
    }
}
