package com.ne.prediction11;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the backend replacement, lets Robolectric run the manifest's launcher activity
 * with the app's Application, follows the activities the app opens, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity activity = AppDriver.start(AppDriver.host());
        for (int hops = 0; hops < 5; hops++) {
            AppDriver.settle(3000);
            Intent next = AppDriver.nextStarted();
            if (next == null) {
                break;
            }
            activity = AppDriver.start(next);
        }
        System.out.println("\nScreen: " + activity.getClass().getName());
        System.out.println("Texts: " + AppDriver.screen(activity));
        String dialog = AppDriver.dialog();
        if (!dialog.isEmpty()) {
            System.out.println("Dialog: " + dialog);
        }
    }
}
