/*
 * Feeds push messages straight into PredictionMessagingService, built and created by Robolectric,
 * then reads what the shadow NotificationManager holds. A message with only data keys must post
 * nothing. The same bundle with notification keys added must post one notification on the app's
 * default channel. Its title and text must come from those keys, and tapping it must open
 * MainActivity.
 */
package com.ne.prediction11.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.ui.auth.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message reaching PredictionMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void notificationPayloadShowsANotificationThatOpensTheAppDataOnlyIsOnlyLogged() {
        // Resets the app's static sign-in state and installs the manifest's content providers,
        // Firebase's init provider among them, before the service is created.
        AppDriver.host();
        Bundle message = new Bundle();
        message.putString("from", "/topics/TeamsAlerts");
        message.putString("match", "IND vs AUS");
        receive(message);
        assertTrue(notifications().getAllNotifications().isEmpty());

        // These gcm.n keys are how RemoteMessage carries a notification payload; the data keys
        // stay in the bundle, so this message has both.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Teams are out");
        message.putString("gcm.n.body", "IND vs AUS teams are ready.");
        receive(message);
        // Index 0 is the notification from this second message, since the first posted none.
        Notification shown = notifications().getNotification(0);
        assertEquals(AppDriver.app().getString(R.string.default_notification_channel_id), shown.getChannelId());
        assertEquals("Teams are out", shadowOf(shown).getContentTitle());
        assertEquals("IND vs AUS teams are ready.", shadowOf(shown).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private static void receive(Bundle message) {
        Robolectric.buildService(PredictionMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
