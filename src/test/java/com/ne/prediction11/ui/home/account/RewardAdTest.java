/*
 * Tests the watch-ad button of the add-money screens. The first test watches two ads on
 * AddCreditV2Activity; each raises the backend balance by 0.2, and the shown amount follows. The
 * second test stops the backend and checks that both add-money screens show the retry error.
 */
package com.ne.prediction11.ui.home.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The watch-ad button of the add-money screen, on the ad network the config defaults choose. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {

    @Test
    public void watchedAdIsCreditedAndTheShownBalanceRises() {
        Activity home = Account.tab("Tara", "Bose");
        home.findViewById(R.id.add_balance).performClick();
        Activity screen = AppDriver.follow(AddCreditV2Activity.class);
        screen.findViewById(R.id.continue_ad).performClick();
        Account.animate();
        // Polls the backend's balance JSON until the first ad's 0.2 credit has landed before the
        // second ad starts.
        AppDriver.waitFor("the ad credit", () -> Account.balance().contains("\"credits\":0.2"));
        screen.findViewById(R.id.continue_ad).performClick();
        Account.animate();
        // 0.2 + 0.2: the screen's own amount already reads 0.4 before the backend is polled again.
        assertEquals("0.4", ((TextView) screen.findViewById(R.id.money)).getText().toString());
        AppDriver.waitFor("the second ad credit", () -> Account.balance().contains("\"credits\":0.4"));
        assertEquals("₹ 0.4", Account.reopen(home));
    }

    @Test
    public void aFailedAdVerificationIsShownAndNotRepeatedWithoutEnd() {
        Account.tab("Asha", "Rao");
        // start() returns the server and stop() leaves it down. The finally block restarts it so
        // later tests find it running.
        BackendServer.start().stop();
        try {
            // The same failure is checked on both add-money screens, started directly rather than
            // from Home.
            for (Class<?> type : new Class<?>[]{AddCreditV2Activity.class, AddCreditActivity.class}) {
                Activity screen = AppDriver.start(new Intent(AppDriver.app(), type));
                screen.findViewById(R.id.continue_ad).performClick();
                AppDriver.waitFor("the verification's error", () -> AppDriver.screen(screen)
                        .contains("Oops!, Unable to add money at the moment.Please retry."));
            }
        } finally {
            BackendServer.start();
        }
    }
}
