package com.ne.prediction11.ui.home.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the watch-ad button of the add-money screen, on the ad network the config defaults choose. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {

    @Test
    public void watchedAdIsCreditedAndTheShownBalanceRises() {
        Activity home = Account.tab("Tara", "Bose");
        home.findViewById(R.id.add_balance).performClick();
        Activity screen = AppDriver.follow(AddCreditV2Activity.class);
        screen.findViewById(R.id.continue_ad).performClick();
        Account.animate();
        AppDriver.waitFor("the ad credit", () -> Account.balance().contains("\"credits\":0.2"));
        screen.findViewById(R.id.continue_ad).performClick();
        Account.animate();
        assertEquals("0.4", ((TextView) screen.findViewById(R.id.money)).getText().toString());
        AppDriver.waitFor("the second ad credit", () -> Account.balance().contains("\"credits\":0.4"));
        assertEquals("₹ 0.4", Account.reopen(home));
    }
}
