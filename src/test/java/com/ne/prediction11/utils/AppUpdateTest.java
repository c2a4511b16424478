/*
 * Tests in-app updates. At launch, declining the immediate update (request code 1) shows an
 * "Update required" dialog. Its accept carries on to HomeActivity, and its cancel finishes the
 * launching activity. At home, a declined flexible update (code 2) records today's date in
 * LocalStorage and is not offered again that day, while an immediate update still is. The second
 * test puts a FakeAppUpdateManager into UpdateManager's private field by reflection so no real
 * store is used.
 */
package com.ne.prediction11.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.storage.LocalStorage;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.home.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** In-app updates at launch and at home. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void declinedImmediateUpdateAsksAgainOnAcceptAndExitsOnCancel() {
        Intent launch = AppDriver.host();
        Activity main = AppDriver.start(launch);
        AppDriver.follow(WelcomeActivity.class);

        // A RESULT_CANCELED for request code 1 is how a declined immediate update reaches the
        // activity.
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(AppDriver.dialog(), AppDriver.dialog().contains("Update required"));
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.acceptButton).performClick();
        assertFalse(update.isShowing());
        AppDriver.follow(HomeActivity.class);
        assertFalse(main.isFinishing());

        // A second decline shows the dialog again, and cancel then finishes the activity.
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.cancelButton).performClick();
        assertFalse(exit.isShowing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void flexibleUpdateDeclinedAtHomeIsNotAskedAgainThatDayImmediateStillIs() throws Exception {
        AppDriver.host();
        Activity home = AppDriver.start(new Intent(AppDriver.app(), HomeActivity.class));
        FakeAppUpdateManager store = new FakeAppUpdateManager(home);
        store.setUpdateAvailable(2);
        UpdateManager manager = new UpdateManager(home.getApplicationContext(), home);
        // The fake must be set before the first checkForUpdates, since the check uses this field.
        Field playStore = UpdateManager.class.getDeclaredField("appUpdateManager");
        playStore.setAccessible(true);
        playStore.set(manager, store);
        boolean[] goesOn = new boolean[1];

        manager.checkForUpdates(2, () -> goesOn[0] = true);
        // For the flexible type the callback runs while the store's confirmation is shown, so home
        // goes on.
        AppDriver.waitFor("the flexible update", () -> goesOn[0]);
        assertTrue(store.isConfirmationDialogVisible());
        store.userRejectsUpdate();
        shadowOf(home).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
        // The decline stores today's date under FlexibleUpdate.
        assertEquals(DateTimeUtils.getTodayDate(), LocalStorage.get(home, "FlexibleUpdate", ""));

        goesOn[0] = false;
        // On the same day a flexible check goes on at once without showing the confirmation.
        manager.checkForUpdates(2, () -> goesOn[0] = true);
        AppDriver.waitFor("home going on", () -> goesOn[0]);
        assertFalse(store.isConfirmationDialogVisible());

        goesOn[0] = false;
        // The immediate type ignores the stored date: its flow shows, and the callback stays
        // uncalled.
        manager.checkForUpdates(1, () -> goesOn[0] = true);
        AppDriver.waitFor("the immediate update", store::isImmediateFlowVisible);
        assertFalse(goesOn[0]);
    }
}
