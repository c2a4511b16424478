/*
 * Serves as the entry screen: it waits for a connection and an update check, then sets up
 * notifications and ads and picks the next screen. init creates an UpdateManager that checks with
 * request code 1 and calls loadContent when done; an update flow that returns code 1 either loads
 * content or asks the user to retry or quit. loadContent looks up the current session through
 * Authentication: with a session and fetched attributes it opens HomeActivity, and without one it
 * shows WelcomeActivity once and HomeActivity after that.
 */
package com.ne.prediction11.ui.auth;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.storage.LocalStorage;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.home.welcome.WelcomeActivity;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.UpdateManager;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "MainActivity";

    private RelativeLayout mainLogo;
    private RelativeLayout mainContent;
    private TextView mainText;
    /**
     * Stays null until init runs with a connection, which is why onResume and onStop check it
     * first.
     */
    private UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mainLogo = findViewById(R.id.main_logo);
        mainContent = findViewById(R.id.main_content);
        mainText = findViewById(R.id.main_text);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updateManager != null) {
            // Checks again on every resume with the same request code 1 that init uses, so results
            // from a resumed update also reach onActivityResult.
            updateManager.checkAndResumeUpdate(1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (updateManager != null) {
            updateManager.clearResources();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Any result other than RESULT_CANCELED counts as accepted and goes straight to
            // loadContent.
            if (resultCode != RESULT_CANCELED) {
                loadContent();
            } else {
                // App Update not accepted by user
                AlertDialog updExitDialog = new AlertDialog.Builder(this).create();
                View view = LayoutInflater.from(this).inflate(R.layout.immediate_update_dialog, null);
                Button acceptBtn = view.findViewById(R.id.acceptButton);
                Button cancelBtn = view.findViewById(R.id.cancelButton);
                // Accept closes the dialog and reruns init, which builds a new UpdateManager and
                // checks again. Cancel finishes the activity.
                acceptBtn.setOnClickListener(v -> {
                    updExitDialog.dismiss();
                    init();
                });
                cancelBtn.setOnClickListener(v -> {
                    updExitDialog.dismiss();
                    finish();
                });
                // The dialog cannot be cancelled, so the user must choose between trying again and
                // leaving.
                updExitDialog.setCancelable(false);
                updExitDialog.setView(view);
                updExitDialog.show();
            }
        }
    }

    private void init() {
        // Offline, the alert cannot be cancelled and REFRESH reruns init, so the screen waits here
        // until a connection is found.
        if (ConnectivityChecker.checkConnection(MainActivity.this)) {
            CallBack callBack = () -> loadContent();
            updateManager = new UpdateManager(getApplicationContext(), MainActivity.this);
            updateManager.checkForUpdates(1, callBack);
        } else {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Connection Problem")
                    .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                    .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                    .setCancelable(false)
                    .setPositiveButton("REFRESH", (dialog, which) -> init())
                    .show();
        }
    }

    private void loadContent() {
        // Navigation starts first, and channel, Firebase and ad setup follow whichever screen
        // opens.
        loadDefault();

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // On failure the token is not stored and no topic is subscribed; they are
                    // retried only on the next loadContent.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    // Stores the messaging token through Authentication before any topic
                    // subscription.
                    Authentication.setFireBaseUserToken(token);

                    // Log the token
                    Log.d(TAG, getString(R.string.msg_token_fmt, token));

                    // Subscribe to topic channels
                    subscribeToNotifications();
                });
        MobileAds.initialize(this, status -> Log.w(TAG, "Google AdMob initialised" + status.toString()));
    }

    private void subscribeToNotifications() {
        // Subscribe to topic channels
        FirebaseMessaging.getInstance().subscribeToTopic("TeamsAlerts")
                .addOnCompleteListener(task -> {
                    // The outcome of the topic subscription is only logged, never shown to the
                    // user.
                    String msg = getString(R.string.msg_subscribed);
                    if (!task.isSuccessful()) {
                        msg = getString(R.string.msg_subscribe_failed);
                    }
                    Log.d(TAG, msg);
                });
    }

    private void loadDefault() {
        try {
            // The session lookup starts before the config text is read; any exception from either
            // is logged and the screen keeps its layout text.
            findCurrent();
            String mainTextVal = ConfigData.getConfig("mainText", "");
            // A null or empty "mainText" value leaves the layout's own text in place.
            if (mainTextVal != null && !mainTextVal.isEmpty()) {
                mainText.setText(mainTextVal);
            }
        } catch (Exception e) {
            Log.e(TAG, "Config Retrieval Failed" + e);
        }
    }

    private void findCurrent() {
        CallBack onSessionReturned = () -> retrieveUserDetails();

        CallBack onErrorOnFetch = () -> launchWelcome();
        // Both failure callbacks lead to launchWelcome, so having no session sends the user to the
        // first-run path.
        Authentication.findCurrentSession(onSessionReturned, onErrorOnFetch, onErrorOnFetch);
    }

    private void retrieveUserDetails() {
        CallBack onSuccessCallback = () -> launchUser();
        // If the attributes cannot be loaded, the error is only logged and this screen stays open.
        CallBack onError = () -> Log.e(TAG, "Failed to fetch user attributes.");
        Authentication.getUserAttributes(onSuccessCallback, onError);
    }

    public void redirectToLogin(View view) {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }

    public void redirectToRegister(View view) {
        Intent i = new Intent(this, RegisterUser.class);
        startActivity(i);
    }

    private void launchWelcome() {
        // "welcome_page" defaults to false; the first call sets it to true and shows
        // WelcomeActivity, and later calls open HomeActivity directly.
        boolean welcomeShown = LocalStorage.get(getApplicationContext(), "welcome_page", false);
        Intent intent = null;
        if (welcomeShown){
            this.launchUser();
        } else {
            LocalStorage.put(getApplicationContext(), "welcome_page", true);
            intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        }
    }

    private void launchUser() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }
}
