/*
 * Drives the first-run welcome tour by moving the main looper's fake clock forward. The first test
 * checks three things: the pager turns a page about every seven seconds while that page's bar
 * fills, back steps one page, and get started leads on to HomeActivity. The second test shows that
 * the timer holds still while the activity is stopped. assertShows checks the shown text against
 * the configured strings for each page.
 */
package com.ne.prediction11.ui.home.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.viewpager2.widget.ViewPager2;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The welcome tour of a first run. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTourTest {

    @Test
    public void pagesMoveOnEverySevenSecondsBackGoesBackAndGetStartedOpensHome() {
        AppDriver.start(AppDriver.host());
        Activity welcome = AppDriver.follow(WelcomeActivity.class);
        ViewPager2 pager = welcome.findViewById(R.id.pager);
        ProgressBar bar1 = welcome.findViewById(R.id.welcome_progress_bar1);
        ProgressBar bar2 = welcome.findViewById(R.id.welcome_progress_bar2);
        assertEquals(0, pager.getCurrentItem());
        assertShows(welcome, "page1Header", "page1Text");

        // 3.5 s is half of a seven-second page, so the bar should be near 50; the range 45 to 55
        // leaves some room either side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, pager.getCurrentItem());
        assertTrue("half of page 1's bar: " + bar1.getProgress(), bar1.getProgress() >= 45 && bar1.getProgress() <= 55);
        // 3.5 s plus 3.6 s makes 7.1 s, just past seven seconds, so page 2 is now shown and page
        // 1's bar is full.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(100, bar1.getProgress());
        assertShows(welcome, "page2Header", "page2Text");

        // Another 7.1 s moves on to the third page and leaves the second bar full.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7100));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(100, bar2.getProgress());
        assertShows(welcome, "page3Header", "page3Text");

        // Back on the last page steps back to the middle page instead of leaving. idle lets the
        // page change run, after which page 3's bar is reset to 0.
        welcome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(100, bar1.getProgress());
        assertEquals(0, welcome.<ProgressBar>findViewById(R.id.welcome_progress_bar3).getProgress());

        welcome.findViewById(R.id.button_get_started).performClick();
        AppDriver.follow(HomeActivity.class);
    }

    @Test
    public void theTourWaitsWhileStoppedAndGoesOnWhenStartedAgain() {
        // Only host() is used, and the activity is built directly so the test holds a controller
        // for the lifecycle steps.
        AppDriver.host();
        ActivityController<WelcomeActivity> tour = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = tour.get().findViewById(R.id.pager);
        tour.pause().stop();
        // Fifteen seconds is more than two page periods, yet the pager stays on page 0 while
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(0, pager.getCurrentItem());
        tour.restart().resume();
        // After restart a full period of 7.1 s moves the pager to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7100));
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * The whole screen text is the failure message, so a mismatch shows what was displayed.
     */
    private static void assertShows(Activity welcome, String header, String text) {
        String screen = AppDriver.screen(welcome);
        assertTrue(screen, screen.contains(ConfigData.getConfig(header, null))
                && screen.contains(ConfigData.getConfig(text, null)));
    }
}
