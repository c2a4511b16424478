/*
 * Full-screen DialogFragment that sends the user to the login or register activity, or signs them
 * in with Google. The Google path runs googleSignIn, then onActivityResult and handleSignInResult,
 * which show a wait dialog and pass the ID token to tokenSignIn. That posts the token to the
 * backend and, on a SUCCESS status, signs in through Amplify with the returned username and token.
 * Next come findCurrent, retrieveUserDetails and finally launchUser, which opens HomeActivity.
 * Every ending path closes the shared waitDialog, and failures show a message through userDialog;
 * callbacks that may run off the main thread are moved onto it with ThreadUtils before touching
 * UI.
 */
package com.ne.prediction11.ui.teams;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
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
import com.google.gson.GsonBuilder;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.TokenSignInResult;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.auth.RegisterUser;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.utils.ConnectivityChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TeamsLoginDialog extends DialogFragment {

    private Toolbar toolbar;
    private Button login;
    private Button register;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in activity; onActivityResult reacts only to this value.
     */
    private int RC_SIGN_IN = 12;
    public static final String TAG =  "TeamsLoginDialog";
    private ProgressDialog waitDialog;
    private AlertDialog userDialog;
    private RequestQueue requestQueue;

    /**
     * Creates and shows the dialog under TAG and returns the instance to the caller.
     */
    public static TeamsLoginDialog display(FragmentManager fragmentManager) {
        TeamsLoginDialog teamsLoginDialog = new TeamsLoginDialog();
        teamsLoginDialog.show(fragmentManager, TAG);
        return teamsLoginDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen theme is applied here, before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Set in onStart because the dialog window exists by then; this stretches it to fill
            // the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because DialogFragment adds the returned view itself.
        return inflater.inflate(R.layout.teams_login_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar_teams_login);
        toolbar.setNavigationOnClickListener(v -> dismiss());

        toolbar.setTitle("");

        login = view.findViewById(R.id.button_log_in);
        register = view.findViewById(R.id.button_register);
        login.setOnClickListener(v -> redirectToLogin());
        register.setOnClickListener(v -> redirectToRegister());

        // Asks Google for an ID token issued for the configured web client ID plus the email;
        // tokenSignIn sends that token to the backend.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.prediction11_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        Button googleSignInButton = view.findViewById(R.id.google_sign_in_button);
        googleSignInButton.setOnClickListener(v -> googleSignIn());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are left to the superclass call above.
        if (RC_SIGN_IN == requestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which the catch below handles.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = account.getIdToken();
            // The wait dialog stays open until one of the success or failure branches downstream
            // closes it.
            showWaitDialog("Signing in...");
            tokenSignIn(idToken, "GOOGLE");
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            // A cancelled sign-in or one already in progress is only logged; any other status code
            // shows the error message.
            if(GoogleSignInStatusCodes.SIGN_IN_CANCELLED != e.getStatusCode() && GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS != e.getStatusCode()) {
                showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
            }
        }
    }

    private void googleSignIn() {
        // Signing out first clears any cached Google account, so the next intent lets the user
        // pick an account again.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Started from the fragment so that the result comes back to this fragment's
        // onActivityResult.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void tokenSignIn(final String idToken, final String provider) {
        Context context = getActivity();
        // When offline, no request is sent and the wait dialog opened by the caller is closed.
        boolean connected = ConnectivityChecker.checkConnection(context);

        if(!connected) {
            closeWaitDialog();
            showConnectionAlert();
            return;
        }

        Map<String,String> reqParams = new HashMap<>();
        // Request body is {"id": token, "provider": provider}; handleSignInResult always passes
        // "GOOGLE".
        reqParams.put("id", idToken);
        reqParams.put("provider", provider);

        JSONObject params = new JSONObject(reqParams);

        // The second argument is the fallback URL passed to ConfigData for the tokenSignInUrl key.
        String tokenSignInUrl = ConfigData.getConfig("tokenSignInUrl", "https://api.example/staging/customer/tokensignin");

        // Volley sends the request asynchronously and calls these listeners on the main thread, so
        // the else and catch branches touch UI directly.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, tokenSignInUrl, params, response -> {
            try {

                // Any parse failure or other exception in this block ends in the catch below with
                // the generic message.
                TokenSignInResult tokenSignInResult = new GsonBuilder().create().fromJson(response.toString(), TokenSignInResult.class);

                if(tokenSignInResult != null && TokenSignInResult.Status.SUCCESS.equals(tokenSignInResult.getStatus())) {
                    // Amplify reports results on its own thread, so the error path moves to the UI
                    // thread; the success path continues in findCurrent, which wraps its own UI
                    // work.
                    Amplify.Auth.signIn(tokenSignInResult.getUsername(), tokenSignInResult.getToken(),
                            result -> findCurrent(true),
                            error -> ThreadUtils.runOnUiThread(() -> {
                                closeWaitDialog();
                                String message;
                                if (error.getCause() instanceof UserNotConfirmedException) {
                                    message = "user not confirmed";
                                }  else if (error.getCause() instanceof NotAuthorizedException) {
                                    message = "Incorrect username or password.";
                                } else if (error.getCause() instanceof LimitExceededException) {
                                    message = "Password attempt limit exceeded. Please try again later.";
                                } else {
                                    message = "Can't login now. Please try again later.";
                                }

                                if(!"".equalsIgnoreCase(message)) {
                                    Log.e(TAG, message);
                                }

                                showDialogMessage("Sign-in failed", message);
                            }));
                }
                else {
                    closeWaitDialog();
                    String message = "Can't use google login now. Please try again later.";
                    // Only this exact backend message, ignoring case, gets the more specific text;
                    // anything else keeps the generic one.
                    if("Email is already in use.".equalsIgnoreCase(tokenSignInResult.getMessage()))
                        message = "An account with the given email already exists.";

                    showDialogMessage("Sign-in failed", message);
                }
            } catch (Exception e) {
                closeWaitDialog();
                Log.e(TAG, "Can't use google login now. Please try again later." + e);
                showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
            }
        }, error -> {
            // Covers network failures and HTTP error responses from Volley.
            closeWaitDialog();
            Log.e(TAG, "Can't use google login now. Please try again later.");
            showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
        });

        // Access the RequestQueue through the singleton class.
        requestQueue = PredictionAPICalls.getInstance(getActivity()).getRequestQueue();
        // Added to the shared queue from PredictionAPICalls, which runs the request.
        requestQueue.add(jsObjRequest);
    }

    private void findCurrent(boolean launch) {
        CallBack onSuccess = () -> retrieveUserDetails(launch);
        // The same failure callback fills both failure slots of findCurrentSession, so either kind
        // of failure ends with the same message.
        CallBack onFailure = () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            showDialogMessage("Sign-in failed", "Can't login now. Please try again later.");
        });

        // attempt to get the current auth session
        Authentication.findCurrentSession(onSuccess, onFailure, onFailure);
    }

    /**
     * With launch false, even a successful attribute fetch ends in the failure message; the only
     * caller passes true.
     */
    private void retrieveUserDetails(boolean launch) {
        CallBack onSuccess = () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            if(launch) {
                launchUser();
            }
            else {
                showDialogMessage("Sign-in failed", "Can't login now. Please try again later.");
            }
        });
        CallBack onFailure = () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            showDialogMessage("Sign-in failed", "Can't login now. Please try again later.");
        });

        Authentication.getUserAttributes(onSuccess, onFailure);
    }

    private void launchUser() {
        // launch home, unless this dialog was closed before sign-in answered (no activity)
        if(getActivity() == null)
            return;
        // The dialog is not dismissed here; HomeActivity simply opens on top.
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        startActivity(intent);
    }

    private void showConnectionAlert() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Connection Problem");
        Drawable image = getResources().getDrawable(R.drawable.ic_connection_off);
        builder.setIcon(image);
        builder.setMessage("You need a connection to the internet to get your content. Check that you're online.");
        builder.setCancelable(false);

        // A null listener means OK only closes the alert; setCancelable(false) blocks closing it
        // by back or an outside tap.
        builder.setPositiveButton("OK", null);

        builder.show();
    }

    /**
     * Opens the login screen without closing this dialog.
     */
    public void redirectToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the registration screen without closing this dialog.
     */
    public void redirectToRegister() {
        Intent intent = new Intent(getActivity(), RegisterUser.class);
        startActivity(intent);
    }

    private void showDialogMessage(final String title, String body) {
        // Skipped once this dialog is closed (no activity) or while the activity is finishing,
        // since a dialog cannot be shown on a closing window.
        if(getActivity() == null || getActivity().isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", (dialog, which) -> {
                    try {
                        // Dismisses whatever userDialog holds when clicked, which is the most
                        // recently created alert; exceptions are swallowed.
                        userDialog.dismiss();
                    } catch (Exception e) {
                        // ignored
                    }
                });
        // Each call replaces userDialog, so only the latest alert is kept in the field.
        userDialog = builder.create();
        userDialog.show();
    }

    private void showWaitDialog(String message) {
        // Closing the current one first keeps just one progress dialog referenced, since the field
        // is overwritten next.
        closeWaitDialog();
        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        try {
            // Before the first showWaitDialog the field is null; the resulting exception, like any
            // dismiss failure, is swallowed, so callers may call this at any time.
            waitDialog.dismiss();
        } catch (Exception e) {
            // ignored
        }
    }
}
