/*
 * Tests what Home does as it starts: the offers dialog, today's customer message, sending the
 * messaging token to the backend, and the review request. home() launches the app again from the
 * same intent and follows it to a new Home. dialog() looks a fragment up by tag. registeredToken()
 * reads the token the backend holds by reflection. The second test depends on local storage
 * carried across its four launches: the stored offers title decides whether offers show, and the
 * stored token decides whether a new one is sent. Offers and the daily message never appear on the
 * same start.
 */
package com.ne.prediction11.ui.home.matches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.storage.LocalStorage;
import com.ne.prediction11.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;

import java.util.Map;

/** The popups, the registration token and the review flow when the matches screen starts. */
@RunWith(RobolectricTestRunner.class)
public class StartupPopupsTest {

    /**
     * Text of today's message in the backend's data, used to tell it from yesterday's.
     */
    private static final String TODAYS_MESSAGE = "Top teams for today's match are out. Good luck!";

    @Test
    public void homeShowsTheOffersSendsTheTokenAndAsksForAReview() {
        Intent launch = AppDriver.host();
        AppDriver.signIn("Kiran", "Das");
        // The token is set before Home starts, so Home finds it and sends it on that start.
        Authentication.setFireBaseUserToken("token-1");
        FragmentActivity home = home(launch);

        AppDriver.waitFor("the offers dialog", () -> dialog(home, OffersDialog.TAG) instanceof OffersDialog);
        WebView offers = dialog(home, OffersDialog.TAG).getView().findViewById(R.id.offers_content);
        assertEquals(ConfigData.getConfig("specialOffers", null), shadowOf(offers).getLastLoadedUrl());
        // After a rotation-like recreate, the restored offers WebView loads the same configured
        // URL.
        FragmentActivity rotated = MatchScreens.recreate(home);
        WebView restored = dialog(rotated, OffersDialog.TAG).getView().findViewById(R.id.offers_content);
        assertEquals(ConfigData.getConfig("specialOffers", null), shadowOf(restored).getLastLoadedUrl());
        AppDriver.waitFor("the token on the backend", () -> "token-1".equals(registeredToken()));
        // The review request is detected by a log entry under the ReviewManager tag.
        AppDriver.waitFor("the review request", () -> ShadowLog.getLogsForTag("ReviewManager").size() > 0);
    }

    @Test
    public void offersOncePerTitleDailyMessageOncePerDayTokenOnlyWhenChanged() {
        Intent launch = AppDriver.host();
        AppDriver.signIn("Ravi", "Nair");
        Authentication.setFireBaseUserToken("token-1");
        FragmentActivity home = home(launch);
        AppDriver.waitFor("the offers dialog", () -> dialog(home, OffersDialog.TAG) != null);
        // The sent token is stored locally, which is what later starts compare against.
        AppDriver.waitFor("the stored token", () -> "token-1".equals(LocalStorage.get(home, "fireBaseUserToken", "")));
        AppDriver.settle(500);
        // Offers were shown on this start, so the daily message was not.
        assertNull("offers instead of the daily message", dialog(home, CustomerDailyMessagesDialog.TAG));

        // Same title again: today's daily message instead (the backend lists yesterday's first); a token the app
        // has already sent is not sent again.
        LocalStorage.put(home, "fireBaseUserToken", "token-2");
        // The stored token and the current token are both token-2, so this start does not send it,
        // and the backend keeps token-1.
        Authentication.setFireBaseUserToken("token-2");
        FragmentActivity second = home(launch);
        // The offers title is unchanged, so the daily message shows in its place.
        AppDriver.waitFor("the daily message", () -> dialog(second, CustomerDailyMessagesDialog.TAG) != null);
        assertNull(dialog(second, OffersDialog.TAG));
        assertTrue(AppDriver.texts(dialog(second, CustomerDailyMessagesDialog.TAG).getView()).contains(TODAYS_MESSAGE));
        FragmentActivity rotated = MatchScreens.recreate(second);
        assertTrue(AppDriver.texts(dialog(rotated, CustomerDailyMessagesDialog.TAG).getView()).contains(TODAYS_MESSAGE));
        AppDriver.settle(1000);
        assertEquals("token-1", registeredToken());

        // Later that day: no popup; a new token is sent.
        Authentication.setFireBaseUserToken("token-3");
        // token-3 differs from the stored token-2, so this start sends it.
        FragmentActivity third = home(launch);
        AppDriver.waitFor("the new token on the backend", () -> "token-3".equals(registeredToken()));
        AppDriver.settle(500);
        assertNull(dialog(third, OffersDialog.TAG));
        // Offers already seen and today's message already shown, so this third start opens
        // neither.
        assertNull(dialog(third, CustomerDailyMessagesDialog.TAG));

        // A new offers title is shown again.
        LocalStorage.put(home, "offersTitle", "SpecialOffer1");
        // A stored title that differs from the config's makes offers show again.
        FragmentActivity fourth = home(launch);
        AppDriver.waitFor("the new offers", () -> dialog(fourth, OffersDialog.TAG) != null);
        // Showing the offers stores the config's current specialOffersTitle.
        assertEquals(ConfigData.getConfig("specialOffersTitle", null), LocalStorage.get(home, "offersTitle", ""));
    }

    /**
     * Each call launches the app again and returns the new Home it reaches.
     */
    private static FragmentActivity home(Intent launch) {
        AppDriver.start(launch);
        return (FragmentActivity) AppDriver.follow(HomeActivity.class);
    }

    private static Fragment dialog(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The registration token the backend replacement holds for the signed-in customer. */
    private static String registeredToken() {
        // Returns null when the backend has no customer under the signed-in id.
        Map<?, ?> customers = (Map<?, ?>) AppDriver.field(AppDriver.field(BackendServer.start(), "store"), "customers");
        Object customer = customers.get(Authentication.getUserId());
        return customer == null ? null : (String) AppDriver.field(customer, "registrationToken");
    }
}
