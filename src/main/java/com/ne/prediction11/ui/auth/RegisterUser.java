/*
 * Collects an email, password, first and last name and an optional invite code, checks them on the
 * device, and registers the account through Amplify Auth before opening the SignUpConfirm screen.
 * The sign-up button handler validates the fields in order and shows a wait dialog. With an invite
 * code, a Volley GET request checks the code first, and only a SUCCESS status goes on to
 * startSignUp; without one, startSignUp runs at once. Every path that ends, whether offline,
 * answered or failed, closes the wait dialog. The email and password are kept in fields so
 * confirmSignUp can forward them.
 */
package com.ne.prediction11.ui.auth;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.core.Amplify;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ne.prediction11.R;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.Result;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.ui.web.ContentDialog;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.Validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/***
 * This class deals with api calls from sign up
 */
public class RegisterUser extends AppCompatActivity {
    private EditText userName, password, givenName, familyName,inviteCode;
    private Button signUp;
    private TextInputLayout userIdLabel, passwordLabel, givenNameLabel, familyNameLabel, inviteCodeLabel;
    private AlertDialog userDialog;
    private ProgressDialog waitDialog;
    private final String TAG = "RegisterUser";
    /**
     * Set by the sign-up click handler and read later by confirmSignUp, so confirmSignUp must only
     * run after a click has filled them.
     */
    private String userNameInput, userPassword;
    private RelativeLayout relativeLayout;
    /**
     * Stays null until an invite code is validated, which is why onDestroy checks it before
     * cancelling.
     */
    private RequestQueue requestQueue;

    /***
     * this method creates RegisterUser component
     * @param savedInstanceState previous instance data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("TODO").equals("exit"))
            onBackPressed();

        relativeLayout = findViewById(R.id.register_content);

        userIdLabel = findViewById(R.id.textViewRegUserIdLabel);
        userName = findViewById(R.id.editTextRegUserId);

        Toolbar toolbar = findViewById(R.id.toolbar_Register);

        password = findViewById(R.id.editTextRegUserPassword);

        passwordLabel = findViewById(R.id.textViewRegUserPasswordLabel);

        givenName =  findViewById(R.id.editTextRegGivenName);
        givenNameLabel = findViewById(R.id.textViewRegGivenNameLabel);
        familyName =  findViewById(R.id.editTextRegFamilyName);
        familyNameLabel = findViewById(R.id.textViewRegFamilyNameLabel);
        inviteCode = findViewById(R.id.editTextInviteCode);
        inviteCodeLabel = findViewById(R.id.textViewInviteCodeLabel);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null here because setSupportActionBar was called just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(view -> {
             onBackPressed();
        });
        init();

        TextView termsOfUse = findViewById(R.id.textViewTermsOfUse);
        // Both links call ConfigData.getConfig with a key and a built-in address as the second
        // argument, then open the page through loadWebContent.
        termsOfUse.setOnClickListener(view -> loadWebContent("Terms and Conditions", ConfigData.getConfig("termsConditions", "https://www.company.example/terms-conditions")));
        TextView privacyPolicy = findViewById(R.id.textViewPrivacyPolicy);
        privacyPolicy.setOnClickListener(view -> loadWebContent("Privacy Policy", ConfigData.getConfig("privacyPolicy", "https://www.company.example/privacy-policy")));

    }

    /**
     * Opens the in-app ContentDialog only when ConnectivityChecker reports a connection; otherwise
     * it shows the blocking connection alert instead.
     */
    private void loadWebContent(String title, String baseURL) {
        if (ConnectivityChecker.checkConnection(this)) {
            ContentDialog.display(getSupportFragmentManager(), baseURL, title);
        }
        else
            showConnectionAlert();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling every request tagged TAG stops Volley from delivering a pending invite-code
        // response after the activity is gone.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    /***
     * this method intializes various components of register page
     */
    private void init() {
        // Each field's watcher clears its label's error as soon as the text changes, so an error
        // from a failed submit disappears once the user edits that field.
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(userIdLabel.getError() != null)
                    userIdLabel.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(passwordLabel.getError() != null)
                    passwordLabel.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        givenName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(givenNameLabel.getError() != null)
                    givenNameLabel.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        familyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(familyNameLabel.getError() != null)
                    familyNameLabel.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        inviteCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(inviteCodeLabel.getError() != null)
                    inviteCodeLabel.setError(null);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        signUp = findViewById(R.id.signUp);
        // Fields are checked in screen order and the handler returns at the first failure. Only
        // one label shows an error per tap, and no network call starts until every required field
        // passes.
        signUp.setOnClickListener(view -> {
            List<AuthUserAttribute> userAttributes = new ArrayList<>();

            userNameInput = userName.getText().toString();
            if (userNameInput == null || userNameInput.isEmpty()) {
                userIdLabel.setError("Email is required");
                return;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(userNameInput).matches()) {
                userIdLabel.setError("Please provide a valid Email");
                return;
            }
            userPassword = password.getText().toString();
            if (userPassword == null || userPassword.isEmpty()) {
                passwordLabel.setError("Password is required");
                return;
            } else if (!Validator.validatePassword(userPassword)) {
                passwordLabel.setError(getResources().getString(R.string.password_helper_text));
                return;
            }

            String givenNameValue = givenName.getText().toString();
            if (givenNameValue == null || givenNameValue.isEmpty()) {
                givenNameLabel.setError("First name is required");
                return;
            }
            // Attributes are added only after their check passes, so the list that reaches sign-up
            // holds given name, family name and, optionally, profile.
            userAttributes.add(new AuthUserAttribute(AuthUserAttributeKey.givenName(), givenNameValue));

            String familyNameValue = familyName.getText().toString();
            if (familyNameValue == null || familyNameValue.isEmpty()) {
                familyNameLabel.setError("Last name is required");
                return;
            }
            userAttributes.add(new AuthUserAttribute(AuthUserAttributeKey.familyName(), familyNameValue));

            String inviteCodeValue = inviteCode.getText().toString();
            // The invite code is not trimmed, so a code of only spaces counts as present and is
            // sent for validation.
            if (inviteCodeValue != null && !inviteCodeValue.isEmpty())
                userAttributes.add(new AuthUserAttribute(AuthUserAttributeKey.profile(), inviteCodeValue));

            // The wait dialog is opened before branching. Both startSignUp and
            // validateInviteCodeAndSignUp close it on each of their exits.
            showWaitDialog("Signing up...");
            if(inviteCodeValue != null && !inviteCodeValue.isEmpty())
                validateInviteCodeAndSignUp(inviteCodeValue, userNameInput, userPassword, userAttributes);
            else {
                startSignUp(userNameInput, userPassword, userAttributes);
            }
        });
    }

    private void startSignUp(String userNameInput, String userPassword, List<AuthUserAttribute> userAttributes) {
        // An offline check happens before the Amplify call. When offline, the wait dialog is
        // closed and the alert is shown without contacting the service.
        if (ConnectivityChecker.checkConnection(RegisterUser.this)) {
            Amplify.Auth.signUp(
                    userNameInput,
                    userPassword,
                    AuthSignUpOptions.builder().userAttributes(userAttributes).build(),
                    result -> runOnUiThread(() -> {
                        closeWaitDialog();
                        // A complete sign-up moves on to the confirmation screen, and any other
                        // result shows a generic failure dialog.
                        if (result.isSignUpComplete()) {
                            confirmSignUp();
                        } else {
                            showDialogMessage("Sign up failed","Can't register now. Please try again later.");
                        }
                    }),
                    error -> runOnUiThread(() -> {
                        closeWaitDialog();
                        String message;

                        // The Amplify error wraps the Cognito exception, so the cause is tested.
                        // An existing email gets its own message. An unconfirmed user is sent to
                        // the confirmation screen, and the empty message means no dialog is shown.
                        if (error.getCause() instanceof UsernameExistsException) {
                            message = "An account with the given email already exists.";
                        }
                        else if(error.getCause() instanceof UserNotConfirmedException) {
                            confirmSignUp();
                            message = "";
                        }
                        else {
                            message = "Please try again later.";
                        }
                        if(!"".equalsIgnoreCase(message))
                            showDialogMessage("Sign up failed",message);
                    })
            );
        }
        else {
            closeWaitDialog();
            showConnectionAlert();
        }
    }

    private void showConnectionAlert() {
        // The platform AlertDialog is used here rather than the appcompat one. It cannot be
        // dismissed by tapping outside, so the user must press OK.
        new android.app.AlertDialog.Builder(this)
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    private void validateInviteCodeAndSignUp(String inviteCodeValue, String userNameInput, String userPassword, List<AuthUserAttribute> userAttributes) {
        // The connection is checked before building the request so the wait dialog is closed and
        // the alert shown when offline.
        if (!ConnectivityChecker.checkConnection(RegisterUser.this)) {
            closeWaitDialog();
            showConnectionAlert();
            return;
        }
        String url = ConfigData.getConfig("inviteCodeValidation","https://api.example/staging/customer/referral/{0}/validate");
        // MessageFormat replaces the {0} placeholder with the raw invite code. For example, a
        // template ending in "/{0}/validate" with code ABC12 becomes ".../ABC12/validate".
        url = MessageFormat.format(url, inviteCodeValue);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, response -> {
                    // The wait dialog closes as soon as any response arrives, before the body is
                    // inspected.
                    closeWaitDialog();
                    try {
                        Gson gson = new GsonBuilder().create();
                        Result result = gson.fromJson(response.toString(), Result.class);
                        // The JSON body is mapped onto Result with Gson. Only status SUCCESS
                        // continues to sign-up. A null result or any other status puts an error on
                        // the invite-code label and stops, so the user must correct or clear the
                        // code and tap again.
                        if(result != null && Result.Status.SUCCESS.equals(result.getStatus())) {
                            startSignUp(userNameInput, userPassword, userAttributes);
                        }
                        else {
                            inviteCodeLabel.setError("Please provide a valid invite code");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Can't validate the invite code" + e);
                        showMessage("Unable to validate the invite code at the moment. Please proceed without invite code.");
                    }
                }, error -> {
                    closeWaitDialog();
                    Log.e(TAG, "Can't validate the invite code" + String.valueOf(error));
                    showMessage("Unable to validate the invite code at the moment. Please proceed without invite code.");
                });

        // The queue comes from the shared PredictionAPICalls instance and is kept in a field so
        // onDestroy can reach it.
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        // The tag matches the one cancelled in onDestroy.
        jsObjRequest.setTag(TAG);
        requestQueue.add(jsObjRequest);
    }

    private void showMessage(String message) {
        Snackbar snackbar = Snackbar
                .make(relativeLayout, message, Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(this, snackbar);
        snackbar.show();
    }

    private void confirmSignUp() {
        Intent confirmIntent = new Intent(RegisterUser.this, SignUpConfirm.class);
        // SignUpConfirm receives "signup" as its source along with the email and password captured
        // by the click handler.
        confirmIntent.putExtra("source", "signup");
        confirmIntent.putExtra("name", userNameInput);
        confirmIntent.putExtra("password", userPassword);
        RegisterUser.this.startActivity(confirmIntent);
    }

    /***
     * this method shows dialog with given message with title and ok button
     * @param title title of popup
     * @param message description of popup
     */
    private void showDialogMessage(String title, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, id) -> {
                    try {
                        // The button dismisses whatever dialog the userDialog field currently
                        // holds, which is the one created just below. Any exception from dismiss
                        // is ignored.
                        userDialog.dismiss();
                    } catch (Exception e) {

                    }
                });
        userDialog = alertDialogBuilder.create();
        userDialog.show();
    }

    /***
     * this method shows progress bar with the given message
     * @param message progress message
     */
    private void showWaitDialog(String message) {
        // Closing first keeps at most one progress dialog referenced; overwriting waitDialog
        // without it would leave the earlier one on screen with no way to close it.
        closeWaitDialog();
        waitDialog = new ProgressDialog(RegisterUser.this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    /***
     * this method removes if any wait progress pop up exist
     */
    private void closeWaitDialog() {
        try {
            // Before the first showWaitDialog the field is null, and the resulting exception is
            // swallowed, so this can be called on any path without checking.
            waitDialog.dismiss();
        } catch (Exception e) {

        }
    }
}
