package com.ne.prediction11.ui.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amplifyframework.auth.AuthSession;
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputLayout;
import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CompletableFuture;

/** Small steps on the sign-in screens shared by the tests of this package. */
final class Screens {

    private Screens() {
    }

    /** MainActivity from the launcher, then its login (or register) button. */
    static Activity fromMain(Intent launch, int button, Class<? extends Activity> screen) {
        Activity main = AppDriver.start(launch);
        main.findViewById(button).performClick();
        return AppDriver.follow(screen);
    }

    static Activity login(Intent launch) {
        return fromMain(launch, R.id.main_login_button, LoginActivity.class);
    }

    /** A confirmed user of the sign-in service who is not signed in; returns the email. */
    static String confirmedUser(String given, String family) {
        String email = AppDriver.signIn(given, family);
        Authentication.signOut();
        return email;
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Clicks the clickable view with the given text (the layouts bind some buttons by onClick only). */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No view '" + text + "' on " + AppDriver.screen(activity));
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the app to start an activity for the intent action (e.g. the Google picker) and returns the intent. */
    static Intent started(String action) {
        Intent[] found = new Intent[1];
        AppDriver.waitFor(action, () -> {
            for (Intent next = AppDriver.nextStarted(); next != null; next = AppDriver.nextStarted()) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The picker's result for the Google account, as the system hands it back. */
    static Intent googleAccount(String email, String given, String family) {
        return new Intent().putExtra("email", email).putExtra("givenName", given).putExtra("familyName", family);
    }

    static String error(Activity activity, int label) {
        CharSequence error = ((TextInputLayout) activity.findViewById(label)).getError();
        return error == null ? null : error.toString();
    }

    /** Waits until the shown dialog contains the text. */
    static void dialogSays(String text) {
        AppDriver.waitFor("dialog '" + text + "'", () -> AppDriver.dialog().contains(text));
    }

    /** Whether a wait (progress) dialog is still showing. */
    static boolean waitDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The ID token of the user signed in through Amplify. */
    static String idToken() {
        CompletableFuture<AuthSession> done = new CompletableFuture<>();
        Amplify.Auth.fetchAuthSession(done::complete, done::completeExceptionally);
        AppDriver.waitFor("the session", done::isDone);
        return ((AWSCognitoAuthSession) done.join()).getUserPoolTokens().getValue().getIdToken();
    }
}
