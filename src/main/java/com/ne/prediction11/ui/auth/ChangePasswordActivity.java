/*
 * Lets a signed-in user change their password through Amplify Auth. The change button runs
 * changePassword, which checks both fields locally, then the network, then calls updatePassword.
 * The success and error callbacks move onto the UI thread to close the wait dialog and then either
 * leave the screen or explain the failure. Field errors show on the TextInputLayout wrappers, and
 * text watchers clear them as soon as the user edits the matching field. waitDialog and userDialog
 * hold the dialog of each kind currently shown.
 */
package com.ne.prediction11.ui.auth;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputLayout;
import com.ne.prediction11.R;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.Validator;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText currPassword;
    private EditText newPassword;
    private Button changeButton;
    /**
     * Null until the first showWaitDialog call; closeWaitDialog relies on its catch to cover that
     * case.
     */
    private ProgressDialog waitDialog;
    /**
     * Kept so the OK button's listener can dismiss the dialog it belongs to.
     */
    private AlertDialog userDialog;
    private TextInputLayout currPasswordLabel;
    private TextInputLayout newPasswordLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Locks the screen to portrait, so turning the device does not recreate the activity.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar_ChangePassword);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        init();
    }

    private void init() {
        currPassword = findViewById(R.id.editTextChangePassCurrPass);
        currPasswordLabel = findViewById(R.id.textViewChangePassCurrPassLabel);
        currPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears a shown error on the first keystroke; the null check skips setError calls
                // while no error is shown.
                if (currPasswordLabel.getError() != null) {
                    currPasswordLabel.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        newPassword = findViewById(R.id.editTextChangePassNewPass);
        newPasswordLabel = findViewById(R.id.textViewChangePassNewPassLabel);
        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (newPasswordLabel.getError() != null) {
                    newPasswordLabel.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        changeButton = findViewById(R.id.change_pass_button);
        changeButton.setOnClickListener(view -> changePassword());
    }


    /**
     * Checks run in this order: current password present, new password present, new password
     * passes Validator, then connectivity. The first failure sets one error and returns, so an
     * empty current field hides any problem with the new one.
     */
    private void changePassword() {

        String currPass = currPassword.getText().toString();
        if (currPass == null || currPass.length() < 1) {
            currPasswordLabel.setError("Current password is required");
            return;
        }

        String newPass = newPassword.getText().toString();
        if (newPass == null || newPass.length() < 1) {
            newPasswordLabel.setError("New password is required");
            return;
        }
        if (!Validator.validatePassword(newPass)) {
            newPasswordLabel.setError(getResources().getString(R.string.password_helper_text));
            return;
        }

        // The Amplify call is made only when a connection is found; otherwise a non-cancelable
        // dialog asks the user to go online and nothing is sent.
        if (ConnectivityChecker.checkConnection(ChangePasswordActivity.this)) {
            showWaitDialog("Changing password...");
            // Amplify may run these callbacks off the main thread, so each one posts its work
            // through runOnUiThread before touching views or dialogs.
            Amplify.Auth.updatePassword(currPass, newPass, () -> runOnUiThread(() -> {
                        closeWaitDialog();
                        Toast.makeText(getApplicationContext(), "Your password was changed", Toast.LENGTH_LONG).show();
                        // The fields are emptied before leaving, so the typed passwords do not
                        // stay in the inputs.
                        clearInput();
                        onBackPressed();
                    }),
                    error -> runOnUiThread(() -> {
                        String errorMsg = "Please try after sometime.";
                        // The Amplify error carries the Cognito exception as its cause. A rate
                        // limit is checked first and a wrong current password second; any other
                        // cause keeps the generic message.
                        if (error.getCause() instanceof LimitExceededException) {
                            errorMsg = "Change password limit exceeded. Please try after sometime.";
                        } else if (error.getCause() instanceof NotAuthorizedException) {
                            errorMsg = "Incorrect password.";
                        }
                        closeWaitDialog();
                        showDialogMessage("Password change failed", errorMsg);
                    })
            );
        } else {
            new android.app.AlertDialog.Builder(ChangePasswordActivity.this)
                    .setTitle("Connection Problem")
                    .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                    .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private void clearInput() {
        currPassword.setText("");
        newPassword.setText("");
    }

    private void showDialogMessage(String title, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // If dismissing throws, the screen is left instead.
        builder.setTitle(title).setMessage(body).setPositiveButton("OK", (dialog, id) -> {
            try {
                userDialog.dismiss();
            } catch (Exception e) {
                onBackPressed();
            }
        });
        this.userDialog = builder.create();
        this.userDialog.show();
    }

    private void showWaitDialog(String message) {
        // Closing first keeps at most one progress dialog open if this is called twice.
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        try {
            // Throws NullPointerException before any wait dialog exists; the empty catch turns
            // that, and any other dismiss failure, into a no-op.
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }
}
