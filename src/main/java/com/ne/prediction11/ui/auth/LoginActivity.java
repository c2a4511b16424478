/*
 * Runs the sign-in screen. It checks an email and password and signs in through Amplify Auth, or
 * runs Google Sign-In and posts the returned ID token to a backend whose answer feeds the same
 * Amplify sign-in. After Amplify accepts the user, findCurrent and retrieveUserDetails chain
 * through Authentication to load the session and the user's attributes before HomeActivity starts.
 * Child screens report back to onActivityResult by request code: 1 carries credentials, 2 a
 * password change, 3 the return from home, and RC_SIGN_IN the Google result. One wait dialog and
 * one message dialog are kept in fields and reused by every flow.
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
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amplifyframework.core.Amplify;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.TokenSignInResult;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.utils.ConnectivityChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Used as the log tag and as the Volley request tag, so onDestroy cancels only the requests
     * this screen queued.
     */
    private final String TAG = "LoginActivity";

    /**
     * Holds the most recent message dialog; its OK handler dismisses whatever this field points to
     * at click time.
     */
    private AlertDialog userDialog;
    /**
     * At most one progress dialog is live, because showWaitDialog closes the previous one before
     * it creates a new one.
     */
    private ProgressDialog waitDialog;
    /**
     * Last submitted email; confirmUser and getForgotPasswordCode forward it to the next screen.
     */
    private String username;
    /**
     * Last submitted password; confirmUser forwards it only when it is non-empty.
     */
    private String password;
    private EditText inUsername;
    private EditText inPassword;
    private TextInputLayout userIdLabel;
    private TextInputLayout passwordLabel;
    private RequestQueue requestQueue;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google chooser, kept apart from codes 1, 2 and 3 so that
     * onActivityResult can route each result.
     */
    private static final int RC_SIGN_IN = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Locks the screen to portrait, so rotation does not recreate the activity while a sign-in
        // is pending.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        userIdLabel = findViewById(R.id.textViewUserIdLabel);
        passwordLabel = findViewById(R.id.textViewUserPasswordLabel);

        Toolbar toolbar = findViewById(R.id.toolbar_Login);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow goes through onBackPressed, which opens MainActivity and finishes this
        // screen instead of only popping it.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Set up Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.prediction11_web_client_id))
                .requestEmail()
                .build();
        // Because the options request an ID token for the web client id, the returned account
        // carries the token that tokenSignIn posts; without that request getIdToken would give
        // null.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        findViewById(R.id.google_sign_in_button).setOnClickListener(view -> googleSignIn());

        // initApp assigns inUsername and inPassword, which signInUser and onActivityResult read,
        // so it must run before any user action.
        initApp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancelling by TAG stops pending token sign-in listeners from firing and touching
            // dialogs after the activity is gone.
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes each child result by the request code that started it; RC_SIGN_IN is the only
        // case that does not check resultCode.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("name");
                    // A non-empty name fills the email field and clears the password field, then
                    // gives it focus; a non-empty password is written in next.
                    if (!name.isEmpty()) {
                        inUsername.setText(name);
                        inPassword.setText("");
                        inPassword.requestFocus();
                    }
                    String userPassword = data.getStringExtra("password");
                    if (!userPassword.isEmpty()) {
                        inPassword.setText(userPassword);
                    }
                    // Sign-in starts on its own only when both extras are non-empty; the values
                    // are also copied to the fields so confirmUser can pass them on again.
                    if (!name.isEmpty() && !userPassword.isEmpty()) {
                        username = name;
                        password = userPassword;
                        showWaitDialog("Signing in...");
                        Amplify.Auth.signIn(
                                username,
                                password,
                                result -> runOnUiThread(() -> {
                                    closeWaitDialog();
                                    // Unlike signInUser, this path opens home directly without
                                    // loading the session and attributes, and an incomplete
                                    // sign-in goes to confirmation.
                                    if (result.isSignInComplete()) {
                                        launchUser();
                                    } else {
                                        confirmUser();
                                    }
                                }),
                                // Runs on the UI thread, so that we can call startActivity() safely
                                error -> runOnUiThread(() -> {
                                    closeWaitDialog();
                                    String msg = "";
                                    // An unconfirmed user gets the confirmation screen and leaves
                                    // msg empty, so the check below shows no dialog for that case.
                                    if (error.getCause() instanceof UserNotConfirmedException) {
                                        confirmUser();
                                    } else if (error.getCause() instanceof NotAuthorizedException) {
                                        msg = "Incorrect username or password.";
                                    } else if (error.getCause() instanceof LimitExceededException) {
                                        msg = "Password attempt limit exceeded. Please try again later.";
                                    } else {
                                        msg = "Can't login now. Please try again later.";
                                    }
                                    if(!"".equalsIgnoreCase(msg)) {
                                        showDialogMessage("Sign-in failed", msg);
                                    }
                                })
                        );
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Code 2 is the result from ForgotPasswordActivity, which
                    // getForgotPasswordCode starts.
                    Toast.makeText(getApplicationContext(), "Your password was changed.", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    clearInput();
                    String todoValue = data.getStringExtra("TODO");
                    if (todoValue != null && !todoValue.isEmpty()) {
                        if (todoValue.equals("exit")) {
                            onBackPressed();
                        }
                    }
                }
                break;
            case RC_SIGN_IN:
                // A cancelled or failed chooser still arrives here; its failure surfaces as an
                // ApiException inside handleSignInResult.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult with ApiException.class rethrows the task's failure as that type, so the
            // catch below receives its status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in with Google, exchange the ID token with the backend.
            String idToken = account.getIdToken();
            // The wait dialog opened here is closed by tokenSignIn on each failure path, or by
            // retrieveUserDetails or findCurrent once the Amplify chain ends.
            showWaitDialog("Signing in...");
            tokenSignIn(idToken, "GOOGLE");
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            // Cancelling the chooser, or a sign-in already in progress, is only logged; any other
            // status code shows the failure dialog.
            if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED != e.getStatusCode() &&
                    GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS != e.getStatusCode()) {
                showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
            }
        }
    }

    /**
     * Posts {"id": token, "provider": provider} as JSON. On SUCCESS, the response's username and
     * token become the Amplify sign-in credentials. Every failure path closes the wait dialog and
     * shows a "Sign-in failed" dialog, or the connection alert when offline.
     */
    private void tokenSignIn(String token, String provider) {
        // The offline check runs before anything is queued; the wait dialog that
        // handleSignInResult opened is closed first.
        if (!ConnectivityChecker.checkConnection(this)) {
            closeWaitDialog();
            showConnectionAlert();
            return;
        }
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("id", token);
        requestMap.put("provider", provider);
        // For a Google account this becomes a JSON body with keys "id" (the ID token) and
        // "provider" with value "GOOGLE".
        JSONObject requestObj = new JSONObject(requestMap);

        // The endpoint is read from ConfigData under "tokenSignInUrl", and the second argument is
        // used when that key has no value.
        String baseUrl = ConfigData.getConfig("tokenSignInUrl", "https://auth-api.example/staging/customer/tokensignin");
        // Volley delivers both listeners on the main thread, which is why they close and show
        // dialogs without runOnUiThread.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, baseUrl, requestObj, response -> {
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // Gson maps the response onto TokenSignInResult; only a non-null result whose
                // status equals Status.SUCCESS reaches Amplify.
                TokenSignInResult result = gson.fromJson(response.toString(), TokenSignInResult.class);
                if (result != null && TokenSignInResult.Status.SUCCESS.equals(result.getStatus())) {
                    // The backend's username and token act as the Amplify username and password.
                    Amplify.Auth.signIn(
                            result.getUsername(),
                            result.getToken(),
                            signInResult -> findCurrent(true),
                            // Runs on the UI thread, so that we can call startActivity() safely
                            error -> runOnUiThread(() -> {
                                closeWaitDialog();
                                String msg = "";
                                if (error.getCause() instanceof UserNotConfirmedException) {
                                    msg = "user not confirmed";
                                } else if (error.getCause() instanceof NotAuthorizedException) {
                                    msg = "Incorrect username or password.";
                                } else if (error.getCause() instanceof LimitExceededException) {
                                    msg = "Password attempt limit exceeded. Please try again later.";
                                } else {
                                    msg = "Can't login now. Please try again later.";
                                }
                                // Each branch above sets a non-empty message, so this line always
                                // logs it, and unconfirmed users here get a dialog rather than the
                                // confirmation screen.
                                if(!"".equalsIgnoreCase(msg)) {
                                    Log.e(TAG, msg);
                                }
                                showDialogMessage("Sign-in failed", msg);
                            })
                    );
                } else {
                    closeWaitDialog();
                    String msg;
                    // The backend message is compared without regard to case; only that exact text
                    // maps to the existing-account message.
                    if("Email is already in use.".equalsIgnoreCase(result.getMessage())) {
                        msg = "An account with the given email already exists.";
                    } else {
                        msg = "Can't use google login now. Please try again later.";
                    }
                    showDialogMessage("Sign-in failed", msg);
                }
            } catch (Exception e) {
                // Any exception while parsing or starting the Amplify call ends in the generic
                // Google-login message.
                closeWaitDialog();
                String msg = "Can't use google login now. Please try again later.";
                Log.e(TAG, msg + e);
                showDialogMessage("Sign-in failed", msg);
            }
        }, error -> {
            // Network and HTTP errors from Volley end in the same generic message.
            closeWaitDialog();
            String msg = "Can't use google login now. Please try again later.";
            Log.e(TAG, msg);
            showDialogMessage("Sign-in failed", msg);
        });
        // The queue comes from the shared PredictionAPICalls instance. It is kept in a field so
        // onDestroy can cancel by TAG; it stays null until the first token sign-in.
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        request.setTag(TAG);
        requestQueue.add(request);
    }

    public void signUp(View view) {
        signUpNewUser();
    }

    public void logIn(View view) {
        // Checks the connection before validating, so an offline user sees the connection alert
        // even with an empty form.
        if (ConnectivityChecker.checkConnection(LoginActivity.this)) {
            signInUser();
        } else {
            showConnectionAlert();
        }
    }

    private void showConnectionAlert() {
        // The dialog cannot be cancelled; the OK button has no listener and only dismisses it.
        new android.app.AlertDialog.Builder(LoginActivity.this)
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public void forgotPassword(View view) {
        if (ConnectivityChecker.checkConnection(LoginActivity.this)) {
            forgotPasswordUser();
        } else {
            showConnectionAlert();
        }
    }

    private void signUpNewUser() {
        Intent intent = new Intent(this, RegisterUser.class);
        startActivity(intent);
    }

    private void signInUser() {
        // Checks stop at the first failing field and set that field's error on its label; the
        // watchers in initApp clear it on the next keystroke.
        username = inUsername.getText().toString();
        if (username == null || username.length() < 1) {
            userIdLabel.setError("Email is required");
            return;
        }
        // For example, "user@" fails the EMAIL_ADDRESS pattern, so the user sees "Please provide a
        // valid Email" and the password is not read.
        if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            userIdLabel.setError("Please provide a valid Email");
            return;
        }
        password = inPassword.getText().toString();
        if (password == null || password.length() < 1) {
            passwordLabel.setError("Password is required");
            return;
        }

        showWaitDialog("Signing in...");
        Amplify.Auth.signIn(
            username,
            password,
            result -> findCurrent(result.isSignInComplete()),
            // Runs on the UI thread, so that we can call startActivity() safely
            error -> runOnUiThread(() -> {
                closeWaitDialog();
                String msg = "";
                if (error.getCause() instanceof UserNotConfirmedException) {
                    // An unconfirmed account opens SignUpConfirm with the credentials just stored
                    // in the fields, and no dialog is shown.
                    confirmUser();
                } else if (error.getCause() instanceof NotAuthorizedException) {
                    msg = "Incorrect username or password.";
                } else if (error.getCause() instanceof LimitExceededException) {
                    msg = "Password attempt limit exceeded. Please try again later.";
                } else {
                    msg = "Can't login now. Please try again later.";
                }
                if(!"".equalsIgnoreCase(msg)) {
                    showDialogMessage("Sign-in failed", msg);
                }
            })
        );
    }

    private void findCurrent(final boolean success) {
        // The attributes are fetched only after a session is found.
        CallBack onSessionReturned = () -> retrieveUserDetails(success);
        // Runs on the UI thread, so that we can call startActivity() safely
        CallBack onError = () -> runOnUiThread(() -> {
            closeWaitDialog();
            showDialogMessage("Sign-in failed", "Can't login now. Please try again later.");
        });
        // The same onError is passed as both of findCurrentSession's failure callbacks, so either
        // failure ends in one generic dialog.
        Authentication.findCurrentSession(onSessionReturned, onError, onError);
    }

    private void retrieveUserDetails(final boolean success) {
        // Runs on the UI thread, so that we can call startActivity() safely
        CallBack onSuccessCallback = () -> runOnUiThread(() -> {
            closeWaitDialog();
            // This is where the wait dialog from sign-in finally closes; home opens only when the
            // sign-in result was complete.
            if(success) {
                launchUser();
            } else {
                showDialogMessage("Sign-in failed", "Can't login now. Please try again later.");
            }
        });
        // Runs on the UI thread, so that we can call startActivity() safely
        CallBack onError = () -> runOnUiThread(() -> {
            closeWaitDialog();
            showDialogMessage("Sign-in failed", "Can't login now. Please try again later.");
        });
        // Either callback closes the wait dialog, so the progress dialog cannot outlive this
        // chain.
        Authentication.getUserAttributes(onSuccessCallback, onError);
    }

    private void forgotPasswordUser() {
        // Uses the same email checks as signInUser; no password is needed to request a reset.
        username = inUsername.getText().toString();
        if (username == null || username.length() < 1) {
            userIdLabel.setError("Email is required");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            userIdLabel.setError("Please provide a valid Email");
            return;
        }
        showWaitDialog("Resetting password...");
        // A successful reset request opens the code-entry screen; a rate limit gets its own
        // message.
        Amplify.Auth.resetPassword(
            username,
            // Runs on the UI thread, so that we can call startActivity() safely
            result -> runOnUiThread(() -> {
                closeWaitDialog();
                getForgotPasswordCode();
            }),
            // Runs on the UI thread, so that we can call startActivity() safely
            error -> runOnUiThread(() -> {
                closeWaitDialog();
                String msg = "";
                if (error.getCause() instanceof LimitExceededException) {
                    msg = "Attempt limit exceeded. Please try again after sometime.";
                } else {
                    msg = "Can't change the password now. Please try again later.";
                }
                showDialogMessage("Forget password failed", msg);
            })
        );
    }

    private void getForgotPasswordCode() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // The "destination" extra carries the email the reset was requested for.
        intent.putExtra("destination", username);
        // Request code 2 makes onActivityResult show a toast when the reset screen returns
        // RESULT_OK.
        startActivityForResult(intent, 2);
    }

    private void confirmUser() {
        Intent intent = new Intent(this, SignUpConfirm.class);
        // The "source" value "main" is always sent; name and password are added only when
        // non-empty.
        intent.putExtra("source", "main");
        if (username != null && username.length()>0) {
            intent.putExtra("name", username);
        }
        if (password != null && password.length()>0) {
            intent.putExtra("password", password);
        }
        // Started without a request code, so no result from this screen returns to
        // onActivityResult.
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back always returns to MainActivity and finishes this screen, including when
        // onActivityResult calls it for "exit".
        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    private void launchUser() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Request code 3 lets onActivityResult clear the form and handle the "exit" extra when
        // home returns.
        startActivityForResult(intent, 3);
    }

    private void initApp() {
        inUsername = findViewById(R.id.editTextUserId);
        inUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) {  }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher looks up the label again by id; it is the same view as userIdLabel,
                // and its error clears on the first edit.
                TextInputLayout label = findViewById(R.id.textViewUserIdLabel);
                if (label.getError() != null) {
                    label.setError(null);
                }
            }
        });

        inPassword = findViewById(R.id.editTextUserPassword);
        inPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the password field's error on the next edit in the same way.
                TextInputLayout label = findViewById(R.id.textViewUserPasswordLabel);
                if (label.getError() != null) {
                    label.setError(null);
                }
            }
        });
    }

    private void clearInput() {
        // Finds the fields again if initApp has not assigned them, so clearing works even before
        // initialisation.
        if (inUsername == null)
            inUsername = findViewById(R.id.editTextUserId);
        if (inPassword == null)
            inPassword = findViewById(R.id.editTextUserPassword);

        inUsername.setText("");
        inUsername.requestFocus();
        inPassword.setText("");
    }

    private void showDialogMessage(String title, String message) {
        // Skips the dialog while the activity is finishing, since it has no window left to attach
        // it to.
        if(!this.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, i) -> {
                        try {
                            // Dismisses through the field, so the most recent dialog closes; any
                            // exception here is swallowed.
                            userDialog.dismiss();
                        } catch (Exception e) {
                        }
                    });
            userDialog = builder.create();
            userDialog.show();
        }
    }

    private void showWaitDialog(String message) {
        // Closing first keeps only one progress dialog in the waitDialog field.
        this.closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        try {
            // waitDialog is null before the first showWaitDialog; the swallowed exception lets
            // callers close it at any time.
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void googleSignIn() {
        // Signing out first makes the chooser show each time instead of reusing the last account.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
