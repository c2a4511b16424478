/*
 * Completes a password reset: the user enters a new password and the verification code sent
 * earlier, and Amplify Auth confirms the reset. forgotPassword checks connectivity and hands off
 * to getCode, which validates the fields and calls confirmResetPassword. On success, the new
 * password and code go back to the calling activity through the result intent. On failure, the
 * Cognito cause becomes a message in a dialog. An optional destination extra names where the code
 * was sent, and text watchers clear field errors as the user types.
 */
package com.ne.prediction11.ui.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoCodeExpiredException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amplifyframework.auth.AuthException;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputLayout;
import com.ne.prediction11.R;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.Validator;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText codeInput;
    private EditText passwordInput;
    /**
     * Null until showWaitDialog first runs; the catch in closeWaitDialog covers an earlier call.
     */
    private ProgressDialog waitDialog;
    private AlertDialog userDialog;
    private TextInputLayout passwordLabel;
    private TextInputLayout codeInputLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar_Forget_Password);
        toolbar.setTitle(" ");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        init();
    }


    /**
     * Entry point taking the clicked View. When offline, it shows a non-cancelable connection
     * dialog and skips the reset entirely.
     */
    public void forgotPassword(View view) {

        if (ConnectivityChecker.checkConnection(ForgotPasswordActivity.this)) {
            getCode();
        } else {
            new android.app.AlertDialog.Builder(ForgotPasswordActivity.this)
                    .setTitle("Connection Problem")
                    .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                    .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private void init() {

        // The destination extra is optional; when it is absent, the message text from the layout
        // stays unchanged.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("destination")) {
            String destination = extras.getString("destination");
            TextView message = findViewById(R.id.textViewForgotPasswordMessage);
            message.setText("Please check your email. We've sent a verification code to " + destination + " to set your new password.");
        }

        passwordInput = findViewById(R.id.editTextForgotPasswordPass);
        passwordLabel = findViewById(R.id.textViewForgotPasswordUserIdLabel);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears a shown error on the first keystroke; the null check avoids redundant
                // setError calls.
                if (passwordLabel.getError() != null) {
                    passwordLabel.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codeInput = findViewById(R.id.editTextForgotPasswordCode);
        codeInputLabel = findViewById(R.id.textViewForgotPasswordCodeLabel);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeInputLabel.getError() != null) {
                    codeInputLabel.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Validation runs in this order: password present, password passes Validator, then code
     * present. The first failure marks its field and returns before any network call, so an empty
     * code is only reported once the password passes.
     */
    private void getCode() {

        String password = passwordInput.getText().toString();
        if (password == null || password.length() < 1) {
            passwordLabel.setError("Password is required");
            return;
        }
        if (!Validator.validatePassword(password)) {
            passwordLabel.setError(getResources().getString(R.string.password_helper_text));
            return;
        }
        String code = codeInput.getText().toString();
        if (code == null || code.length() < 1) {
            codeInputLabel.setError("Verification code is required");
            return;
        }

        showWaitDialog("Resetting password ...");

        // The new password is passed first and the code second. Both callbacks hop to the UI
        // thread before they close the wait dialog.
        Amplify.Auth.confirmResetPassword(password, code, () -> runOnUiThread(() -> {
                    closeWaitDialog();
                    // The wait dialog is closed before exit finishes the activity, so it is not
                    // left attached to a finishing screen.
                    exit(password, code);
                }),
                error -> runOnUiThread(() -> {
                    closeWaitDialog();
                    String errorMsg = "Can't change the password now. Please try again later.";
                    // Cause checks run in this order: code mismatch, then expiry, then rate limit.
                    // A cause that matches none keeps the generic message. The Cognito and the
                    // Amplify expiry types both give the same text.
                    if (error.getCause() instanceof CodeMismatchException) {
                        errorMsg = "You didn't enter the expected verification code. Please try again.";
                    } else if (error.getCause() instanceof CognitoCodeExpiredException || error.getCause() instanceof AuthException.CodeExpiredException) {
                        errorMsg = "Verification code is expired. Please try with new code.";
                    } else if (error.getCause() instanceof LimitExceededException) {
                        errorMsg = "You have exceeded the number of attempts to reset the password. Please try after sometime.";
                    }
                    showDialogMessage("Forget password failed", errorMsg);
                })
        );
    }


    /**
     * Returns RESULT_OK with the extras newPass and code. If either argument is null, both extras
     * become empty strings: for example, ("x", null) yields "" and "", so the caller never gets a
     * half-filled pair.
     */
    private void exit(String pass, String code) {
        Intent intent = new Intent();
        if (pass == null || code == null) {
            pass = "";
            code = "";
        }
        intent.putExtra("newPass", pass);
        intent.putExtra("code", code);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void showDialogMessage(String title, String body) {
        // A failure callback can arrive after the activity has started finishing. Showing a dialog
        // then would attach it to a closing window, so the message is dropped.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(body).setPositiveButton("OK", (dialog, id) -> {
            try {
                // A failing dismiss is ignored and the screen stays open, so the user can correct
                // the code or password and retry.
                userDialog.dismiss();
            } catch (Exception e) {
            }
        });
        this.userDialog = builder.create();
        this.userDialog.show();
    }

    private void showWaitDialog(String message) {
        // Closing first keeps at most one progress dialog open when this is called again.
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        try {
            // Before any wait dialog exists this throws NullPointerException; the empty catch
            // makes that a no-op.
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }
}
