/*
 * Drives email sign-up confirmation from a single screen. init fills the fields from the intent
 * and wires two buttons: sendConfCode confirms the code and resendConfCode is reached through
 * reqConfCode. A successful confirmation starts a chain in which each step's callback starts the
 * next one: signIn, then findCurrent, then retrieveUserDetails, then createUser, then launchUser.
 * The userName and password fields carry credentials along that chain. The waitDialog and
 * userDialog fields hold the single progress dialog and the latest alert, which every step opens
 * or closes. Amplify callbacks are moved to the UI thread with runOnUiThread before they touch any
 * view or dialog.
 */
package com.ne.prediction11.ui.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoCodeExpiredException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.core.Amplify;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.utils.ConnectivityChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Confirms a pending sign-up with the emailed code, signs in with the password passed in the
 * intent, loads the session and user attributes, then registers the user with the backend by a
 * POST before opening HomeActivity. A failed sign-in or registration still ends in HomeActivity;
 * a failed session or attribute lookup shows an error dialog instead.
 */
public class SignUpConfirm extends AppCompatActivity {

    /**
     * Log tag used by signIn and by the createUser error handler.
     */
    private final String TAG = SignUpConfirm.class.getSimpleName();

    private EditText username;
    private EditText confCode;
    private TextInputLayout userNameLabel;
    private TextInputLayout confCodeLabel;
    private TextView reqCode;
    private Button confirm;
    /**
     * Holds the email used for confirming and signing in; sendConfCode and reqConfCode overwrite
     * it from the text field, so an edited email wins over the intent value.
     */
    private String userName;
    /**
     * Set only in init, and only when the intent carries a "name" extra; signIn passes it to
     * Amplify as given.
     */
    private String password;
    /**
     * At most one progress dialog exists at a time because showWaitDialog dismisses the previous
     * one; it is null until the first show.
     */
    private ProgressDialog waitDialog;
    /**
     * Replaced by every showDialogMessage call, so its OK button always dismisses the most recent
     * alert.
     */
    private AlertDialog userDialog;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_confirm);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar_Confirmation);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        init();
    }

    private void init() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // A "name" extra switches the screen to prefilled mode, with the email and the
            // password taken from the intent; without it, the text invites the user to request a
            // code.
            if (extras.containsKey("name")) {
                userName = extras.getString("name");
                username = findViewById(R.id.editTextConfirmUserId);
                username.setText(userName);
                password = extras.getString("password");
                confCode = findViewById(R.id.editTextConfirmCode);
                confCode.requestFocus();
                TextView subHeader1 = findViewById(R.id.textViewConfirmSubtext_1);
                // A null or empty name falls back to a generic sentence instead of "sent to null".
                if (userName != null && userName.length() > 0) {
                    subHeader1.setText("A confirmation code was sent to " + userName + " via email.");
                } else {
                    subHeader1.setText("A confirmation code was sent.");
                }
            } else {
                TextView subText1 = findViewById(R.id.textViewConfirmSubtext_1);
                subText1.setText("Request for a confirmation code or confirm with the code you already have.");
            }
        }
        // The views are looked up again outside the branch so the fields and listeners are bound
        // even when there are no extras or no "name" key.
        username = findViewById(R.id.editTextConfirmUserId);
        userNameLabel = findViewById(R.id.textViewConfirmUserIdLabel);
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error set by sendConfCode or reqConfCode as soon as the user edits
                // the field.
                userNameLabel.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        confCode = findViewById(R.id.editTextConfirmCode);
        confCodeLabel = findViewById(R.id.textViewConfirmCodeLabel);
        confCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confCodeLabel.setError(null);
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        confirm = findViewById(R.id.confirm_button);
        confirm.setOnClickListener(view -> sendConfCode());
        reqCode = findViewById(R.id.resend_confirm_req);
        reqCode.setOnClickListener(view -> reqConfCode());
    }

    private void sendConfCode() {
        userName = username.getText().toString();
        String code = confCode.getText().toString();
        // Only emptiness is checked here; unlike reqConfCode, the email format is not validated
        // before confirming.
        if (userName == null || userName.length() < 1) {
            userNameLabel.setError("Email cannot be empty");
            return;
        }

        if (code == null || code.length() < 1) {
            confCodeLabel.setError("Verification code cannot be empty");
            return;
        }

        // When offline, no wait dialog is shown and only the connection alert appears.
        if (ConnectivityChecker.checkConnection(this)) {
            showWaitDialog("Signing up...");
            Amplify.Auth.confirmSignUp(
                    userName, code,
                    result -> runOnUiThread(() -> {
                        // The wait dialog closes before signIn, which shows none of its own; the
                        // next one appears in createUser.
                        closeWaitDialog();
                        if (result.isSignUpComplete()) {
                            signIn();
                        } else {
                            showDialogMessage("Confirmation failed", "");
                        }
                    }),
                    error -> runOnUiThread(() -> {
                        closeWaitDialog();
                        String errorMsg = "Can't confirm the registration now. Please try again later.";
                        // The Amplify error wraps the service exception, so the cause is checked.
                        // For example, a cause of LimitExceededException selects the attempt-limit
                        // text; an unmatched cause keeps the default message.
                        if (error.getCause() instanceof CodeMismatchException) {
                            errorMsg = "You didn't enter the expected verification code. Please try again.";
                        } else if (error.getCause() instanceof LimitExceededException) {
                            errorMsg = "Confirm email attempt limit exceeded. Please try again later.";
                        } else if (error.getCause() instanceof CognitoCodeExpiredException || error.getCause() instanceof AuthException.CodeExpiredException) {
                            errorMsg = "Verification code is expired. Please try with new code.";
                        }
                        showDialogMessage("Confirmation failed", errorMsg);
                    })
            );
        } else {
            showConnectionAlert();
        }
    }

    private void signIn() {
        // On success, findCurrent is called directly from the Amplify callback; only its own
        // callbacks switch to the UI thread.
        Amplify.Auth.signIn(
                userName,
                password,
                result -> findCurrent(),
                error -> runOnUiThread(() -> {
                    closeWaitDialog();
                    String errorMsg = "Can't login now. Please try again later.";
                    // An empty message suppresses the log line below, but every branch still goes
                    // on to launchUser.
                    if (error.getCause() instanceof UserNotConfirmedException) {
                        errorMsg = "";
                    } else if (error.getCause() instanceof NotAuthorizedException) {
                        errorMsg = "Incorrect username or password.";
                    } else if (error.getCause() instanceof LimitExceededException) {
                        errorMsg = "Password attempt limit exceeded. Please try again later.";
                    }
                    if (!"".equalsIgnoreCase(errorMsg)) {
                        Log.e(TAG, "Sign in failed after sing up" + errorMsg);
                    }
                    launchUser();
                }));
    }

    private void findCurrent() {
        // findCurrentSession takes a success, a no-session and a failure callback; the last two
        // share one handler, so both end in the same error dialog.
        CallBack sessionSuccess = () -> retrieveUserDetails();
        CallBack sessionFailed = () -> runOnUiThread(() -> {
            closeWaitDialog();
            showDialogMessage("Sign-in failed", "Can't register now. Please try again later.");
        });
        CallBack noSession = sessionFailed;
        Authentication.findCurrentSession(sessionSuccess,noSession, sessionFailed);
    }

    /**
     * The attributes must be fetched before createUser, because createUser reads them through
     * Authentication.getUserAttribute.
     */
    private void retrieveUserDetails() {
        CallBack attributesFetched = () -> runOnUiThread(() -> {
            closeWaitDialog();
            createUser();
        });
        CallBack attributesFailed = () -> runOnUiThread(() -> {
            closeWaitDialog();
            showDialogMessage("Sign-Up failed", "Can't login now. Please try again later.");
        });
        Authentication.getUserAttributes(attributesFetched, attributesFailed);
    }

    /**
     * Uses the framework AlertDialog rather than the AppCompat one; setCancelable(false) means
     * only the OK button dismisses it.
     */
    private void showConnectionAlert() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    private void reqConfCode() {
        userName = username.getText().toString();
        if (userName == null || userName.length() < 1) {
            userNameLabel.setError("Email cannot be empty");
            return;
        }
        // Resending requires a well-formed email address according to Patterns.EMAIL_ADDRESS, so
        // "abc" stops here with an error on the label.
        if (!Patterns.EMAIL_ADDRESS.matcher(userName).matches()) {
            userNameLabel.setError("Please provide a valid Email");
            return;
        }

        // The wait dialog is shown before the connectivity check, which is why the offline branch
        // must close it again.
        showWaitDialog("Resending verification code..");

        if (ConnectivityChecker.checkConnection(this)) {
            Amplify.Auth.resendSignUpCode(userName,
                    result -> runOnUiThread(() -> {
                        closeWaitDialog();
                        Log.e("AuthQuickstart", result.toString());
                        Toast.makeText(getApplicationContext(),
                                "Verification code was sent.",
                                Toast.LENGTH_LONG).show();
                    }),
                    error -> runOnUiThread(() -> {
                        closeWaitDialog();
                        String errorMsg = "Can't confirm the registration now. Please try again later.";
                        // Uses the same cause mapping as sendConfCode; only the attempt-limit
                        // wording differs.
                        if (error.getCause() instanceof CodeMismatchException) {
                            errorMsg = "You didn't enter the expected verification code. Please try again.";
                        } else if (error.getCause() instanceof LimitExceededException) {
                            errorMsg = "Resend code attempt limit exceeded. Please try again later.";
                        } else if (error.getCause() instanceof CognitoCodeExpiredException || error.getCause() instanceof AuthException.CodeExpiredException) {
                            errorMsg = "Verification code is expired. Please try with new code.";
                        }
                        showDialogMessage("Resend code failed", errorMsg);
                    })
            );
        } else {
            closeWaitDialog();
            showConnectionAlert();
        }
    }

    private void createUser() {
        // This dialog stays open until launchUser or the error handler closes it.
        showWaitDialog("Signing up...");
        Map<String, String> params = new HashMap<>();
        // The id comes from Authentication, and the other four fields come from the attributes
        // cached by retrieveUserDetails, so these values depend on that call having succeeded
        // first.
        params.put("id", Authentication.getUserId());
        params.put("emailId", Authentication.getUserAttribute(AuthUserAttributeKey.email()));
        params.put("firstName", Authentication.getUserAttribute(AuthUserAttributeKey.givenName()));
        params.put("lastName", Authentication.getUserAttribute(AuthUserAttributeKey.familyName()));
        params.put("inviteCode",  Authentication.getUserAttribute(AuthUserAttributeKey.profile()));
        // The endpoint is read from the config key "registerUser"; the second argument is used
        // when the config has no value for it.
        String url = ConfigData.getConfig("registerUser", "https://api.example/staging/customer");

        JSONObject requestObj = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                requestObj,
                response -> launchUser(),
                error -> {
                    closeWaitDialog();
                    Log.e(TAG, "Can't create user " + String.valueOf(error));
                    // On an authorisation failure the session is looked up again and createUser
                    // runs anew, which sends a fresh POST with a fresh token. A repeated
                    // authorisation failure repeats this cycle; a failed or missing session ends
                    // in HomeActivity.
                    if (error instanceof AuthFailureError) {
                        Log.i(TAG, "Failed to authorise , recreating session");
                        // Moved to the UI thread because createUser opens a progress dialog.
                        CallBack sessionSuccess = () -> runOnUiThread(() -> createUser());
                        CallBack sessionFailed = () -> launchUser();
                        CallBack noSession = sessionFailed;
                        Authentication.findCurrentSession(sessionSuccess,noSession, sessionFailed);
                    } else {
                        // Any other error, a transport or server error included, ends at
                        // HomeActivity without registration; only an authorisation failure
                        // retries, after the session lookup.
                        launchUser();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };
        // Uses the shared queue from the PredictionAPICalls instance, so this request runs
        // alongside the app's other API calls.
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Reached from both the success and the failure paths. It starts HomeActivity without calling
     * finish, so this screen stays on the back stack.
     */
    private void launchUser() {
        closeWaitDialog();
        Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(homeIntent);
    }

    private void showDialogMessage(String title, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Dismisses whichever dialog is stored in userDialog. If that throws, exit ends the
        // activity instead.
        builder.setTitle(title).setMessage(body).setPositiveButton("OK", (dialog, which) -> {
            try {
                userDialog.dismiss();
            } catch (Exception e) {
                exit();
            }
        });
        userDialog = builder.create();
        userDialog.show();
    }

    private void showWaitDialog(String message) {
        // Dismisses any dialog that is still showing, so one is never left behind when a new one
        // starts.
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        // The exception is swallowed so a call made before any dialog exists, when waitDialog is
        // null, does nothing.
        try {
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the current email to the caller under "name" with RESULT_OK, using an empty string
     * when the email is null.
     */
    private void exit() {
        Intent goBack = new Intent();
        if (userName == null) userName = "";
        goBack.putExtra("name", userName);
        setResult(Activity.RESULT_OK, goBack);
        finish();
    }
}
