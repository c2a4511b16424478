/*
 * Shows the account tab in one of two states. A signed-out user sees a panel with login,
 * registration and Google sign-in. A signed-in user sees their name, short name and credit balance
 * in a collapsing toolbar, plus actions to add credit, change password, invite a friend and sign
 * out. Balance and invite-code fetches go through a shared Volley queue with the access token as
 * the Authorization header; on an auth failure the session is refreshed and the call is retried,
 * falls back, or signs out. Google sign-in comes back through onActivityResult, and its ID token
 * is exchanged with the backend before an Amplify sign-in, a session and attribute load, and a
 * jump to HomeActivity.
 */
package com.ne.prediction11.ui.home.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.core.Amplify;
import com.android.volley.AuthFailureError;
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
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.CustomerCredits;
import com.ne.prediction11.data.model.Referral;
import com.ne.prediction11.data.model.TokenSignInResult;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.storage.LocalStorage;
import com.ne.prediction11.ui.auth.ChangePasswordActivity;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.auth.RegisterUser;
import com.ne.prediction11.ui.framework.view.AppBarStateChangeListener;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.NameUtils;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wires both the signed-in and signed-out views from onViewCreated. The dialog fields let any
 * callback path close or replace the dialog that is showing.
 */
public class AccountFragment extends Fragment {

    /**
     * Serves both as the log tag and as the Volley request tag that onDestroy cancels by.
     */
    private final String TAG = "AccountFragment";

    /**
     * Assigned only in the signed-in branch of onViewCreated, yet showAttributes and getInviteCode
     * both use it, so those paths depend on the user being signed in when the view was created.
     */
    private ProgressBar progressBar;
    /**
     * Reassigned from PredictionAPICalls before each request is added, and stays null until the
     * first one; onDestroy checks for that null.
     */
    private RequestQueue requestQueue;

    /**
     * Holds the most recent alert so its OK button can dismiss it; each showDialogMessage call
     * replaces it.
     */
    private AlertDialog userDialog;
    /**
     * Null until showWaitDialog first runs; closeWaitDialog swallows the exception raised when it
     * is still null.
     */
    private ProgressDialog waitDialog;

    private ViewFlipper viewFlipper;
    private TextView shortNameTextView;
    private TextView balanceTextView;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Button login, register;
    private NestedScrollView nestedScrollView;
    private GoogleSignInClient mGoogleSignInClient;

    private Referral referral;
    private CustomerCredits customerCredits;
    private Toolbar toolbar;
    /**
     * Request code passed to startActivityForResult in googleSignIn and matched again in
     * onActivityResult.
     */
    private int RC_SIGN_IN = 12;
    /**
     * Formatted balance string, taken from the service or from the cached copy. It is null until
     * the first balance response arrives, so addCredit called before then passes null.
     */
    private String currentBalance;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewFlipper = view.findViewById(R.id.accountViewFlipper);
        // Signed-out users get the flipper's next child, the login panel. The signed-in views are
        // only looked up in the else branch, so their fields stay null otherwise.
        if (!Authentication.isSignedIn()) {
            viewFlipper.showNext();
        } else {
            progressBar = view.findViewById(R.id.account_page_progress);
            progressBar.setVisibility(View.VISIBLE);
            NavController navController = Navigation.findNavController(view);
            toolbar = view.findViewById(R.id.toolbar);
            AppBarLayout appBarLayout = view.findViewById(R.id.appbar_layout);
            shortNameTextView = view.findViewById(R.id.text_short_name);
            nestedScrollView = view.findViewById(R.id.NestedView01);
            // Hides the initials when the toolbar collapses and shows them when it is fully
            // expanded; intermediate states leave the visibility as it was.
            appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    if (state == State.COLLAPSED) {
                        shortNameTextView.setVisibility(View.GONE);
                    } else if (state == State.EXPANDED) {
                        shortNameTextView.setVisibility(View.VISIBLE);
                    }
                }
            });

            Button addBalanceBtn = view.findViewById(R.id.add_balance);
            addBalanceBtn.setOnClickListener(view1 -> addCredit());

            collapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar);
            balanceTextView = view.findViewById(R.id.balance_text_view);

            // Starts the first balance fetch. onResume also calls showBalance, so the balance is
            // requested again every time the tab resumes.
            init();

            NavigationUI.setupWithNavController(toolbar, navController);

            LinearLayout changePassword = view.findViewById(R.id.change_password);
            changePassword.setOnClickListener(view1 -> changePassword());

            LinearLayout logout = view.findViewById(R.id.logout);
            logout.setOnClickListener(view1 -> signOut());

            LinearLayout inviteFriendLayout = view.findViewById(R.id.invite_friend);
            inviteFriendLayout.setOnClickListener(view1 -> getInviteCode());
        }
        // These buttons and the Google client are wired in both states, although only the
        // signed-out panel uses them.
        login = view.findViewById(R.id.button_log_in_account);
        register = view.findViewById(R.id.button_register_account);

        login.setOnClickListener(view1 -> redirectToLogin());
        register.setOnClickListener(view1 -> redirectToRegister());
        // Requesting an ID token for the web client id gives the returned account a token that
        // tokenSignIn can post to the backend.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.prediction11_web_client_id)).requestEmail().build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        Button googleSignInButton = view.findViewById(R.id.google_sign_in_button);
        googleSignInButton.setOnClickListener(view1 -> googleSignIn());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google sign-in result is handled; any other request code goes no further than
        // super.
        if (RC_SIGN_IN == requestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed. On success the account's ID token
            // is forwarded with the provider name "GOOGLE".
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = account.getIdToken();
            showWaitDialog("Signing in...");
            tokenSignIn(idToken, "GOOGLE");
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            // A cancelled sign-in or one already in progress is only logged; any other status code
            // shows the failure dialog. For example, backing out of the account picker gives
            // SIGN_IN_CANCELLED and no dialog appears.
            if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED != e.getStatusCode() && GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS != e.getStatusCode()) {
                showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
            }
        }
    }

    /**
     * Exchanges the provider ID token for backend credentials by POSTing {"id": token, "provider":
     * provider}. On SUCCESS, signs into Amplify with the returned username and token, then
     * findCurrent(true) loads the session and attributes and opens HomeActivity. Each failure path
     * closes the wait dialog opened in handleSignInResult.
     */
    private void tokenSignIn(final String idToken, String provider) {
        // The wait dialog is already open at this point, so it must be closed before the alert
        // shows; otherwise the spinner would stay up.
        if (!ConnectivityChecker.checkConnection(getActivity())) {
            closeWaitDialog();
            showConnectionAlert();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", idToken);
        params.put("provider", provider);
        JSONObject jsonObject = new JSONObject(params);
        // The URL comes from config under "tokenSignInUrl", falling back to the literal default.
        String googleSignInApi = ConfigData.getConfig("tokenSignInUrl",
                "https://api.example/staging/customer/tokensignin");
        JsonObjectRequest googleSignInRequest = new JsonObjectRequest(Request.Method.POST, googleSignInApi, jsonObject,
                response -> {
                    try {
                        Gson gson = new GsonBuilder().create();
                        TokenSignInResult tokenSignInResult = gson.fromJson(response.toString(), TokenSignInResult.class);
                        // Only a SUCCESS status signs in. The backend's username and token are
                        // passed to Amplify as the sign-in credentials.
                        if (null != tokenSignInResult && TokenSignInResult.Status.SUCCESS.equals(tokenSignInResult.getStatus())) {
                            // On success, findCurrent(true) continues the login. The error handler
                            // is posted to the UI thread because it touches dialogs.
                            Amplify.Auth.signIn(tokenSignInResult.getUsername(), tokenSignInResult.getToken(),
                                    result -> findCurrent(true),
                                    error -> ThreadUtils.runOnUiThread(() -> {
                                        closeWaitDialog();
                                        String errorMessage = "";
                                        // Maps the Cognito cause to a user-facing message:
                                        // unconfirmed user, bad credentials, or too many attempts.
                                        // Any other cause gets the generic message.
                                        if (error.getCause() instanceof UserNotConfirmedException) {
                                            errorMessage = "user not confirmed";
                                        } else if (error.getCause() instanceof NotAuthorizedException) {
                                            errorMessage = "Incorrect username or password.";
                                        } else if (error.getCause() instanceof LimitExceededException) {
                                            errorMessage = "Password attempt limit exceeded. Please try again later.";
                                        } else {
                                            errorMessage = "Can't login now. Please try again later.";
                                        }
                                        if (!"".equalsIgnoreCase(errorMessage)) {
                                            Log.e(TAG, errorMessage);
                                        }
                                        showDialogMessage("Sign-in failed", errorMessage);
                                    }));
                        } else {
                            closeWaitDialog();
                            // The backend message is compared ignoring case. "Email is already in
                            // use." becomes the existing-account message; any other message
                            // becomes the generic Google-login failure.
                            String errorMessage = "Email is already in use.".equalsIgnoreCase(tokenSignInResult.getMessage()) ?
                                    "An account with the given email already exists." :
                                    "Can't use google login now. Please try again later.";
                            showDialogMessage("Sign-in failed", errorMessage);
                        }
                    } catch (Exception e) {
                        closeWaitDialog();
                        Log.e(TAG, "Can't use google login now. Please try again later." + e);
                        showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
                    }
                },
                error -> {
                    closeWaitDialog();
                    Log.e(TAG, "Can't use google login now. Please try again later.");
                    showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
                });
        // Shared queue from PredictionAPICalls. Keeping it in the field lets onDestroy reach it.
        requestQueue = PredictionAPICalls.getInstance(getActivity()).getRequestQueue();
        // Tagged so that cancelAll(TAG) in onDestroy drops the request if the fragment goes away
        // before it completes.
        googleSignInRequest.setTag(TAG);
        requestQueue.add(googleSignInRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels only requests whose tag equals TAG, here and not in onStop, as nothing sends
            // the invite or sign-in request again when the tab comes back.
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    public void onResume() {
        // Refreshes the balance on each resume while signed in, for example when returning from
        // AddCreditV2Activity.
        if (Authentication.isSignedIn()) {
            showBalance();
        }
        super.onResume();
    }

    /**
     * Google-login users get an explanatory dialog instead of the password screen, since their
     * password belongs to the Google account.
     */
    private void changePassword() {
        if (!ConnectivityChecker.checkConnection(getActivity())) {
            showConnectionAlert();
            return;
        }
        if (Authentication.isGoogleLogin()) {
            showDialogMessage("Change Password", "Head to the Google sign-in page to change your google account password.");
        } else {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Clears the auth state, then exit replaces the host activity with LoginActivity.
     */
    private void signOut() {
        Authentication.signOut();
        exit();
    }

    private void init() {
        showBalance();
    }

    private void showConnectionAlert() {
        // Uses the framework AlertDialog rather than the appcompat one. Because it is not
        // cancelable, the user must tap OK, which simply closes it.
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Fetches the user's referral code. A usable code opens InviteActivity; otherwise a retry
     * snackbar is shown.
     */
    private void getInviteCode() {
        if (!ConnectivityChecker.checkConnection(getActivity())) {
            showConnectionAlert();
            return;
        }
        // The spinner is hidden again on every response, parse-failure and error path below.
        progressBar.setVisibility(View.VISIBLE);
        String userId = Authentication.getUserId();
        // MessageFormat puts the user id into the {0} placeholder of the configured or default
        // URL.
        String inviteCodeApi = MessageFormat.format(ConfigData.getConfig("getInviteCode",
                "https://api.example/staging/customer/{0}/referral"), userId);
        JsonObjectRequest inviteCodeRequest = new JsonObjectRequest(Request.Method.GET, inviteCodeApi, null,
                response -> {
                    Gson gson = new GsonBuilder().create();
                    try {
                        referral = gson.fromJson(response.toString(), Referral.class);
                        progressBar.setVisibility(View.GONE);
                        // The code must be non-null and non-empty to proceed. A response without
                        // one gets the same retry snackbar as a failure.
                        if (null != referral && null != referral.getCode() && !referral.getCode().isEmpty()) {
                            inviteFriend();
                        } else {
                            showMessageWithRetry("Can't send the referral code now. Retry in 10 seconds");
                        }
                    } catch (Exception e) {
                        progressBar.setVisibility(View.GONE);
                        showMessageWithRetry("Can't send the referral code now. Retry in 10 seconds");
                    }
                },
                error -> {
                    Log.e(TAG, "Can't send the referral code now." + error);
                    progressBar.setVisibility(View.GONE);
                    // On an auth failure the session is refreshed. The first callback re-runs
                    // getInviteCode, the second shows the retry snackbar, and the third signs the
                    // user out. Each callback is posted to the UI thread.
                    if (error instanceof AuthFailureError) {
                        Log.i(TAG, "Failed to authorise , recreating session");
                        Authentication.findCurrentSession(
                                () -> ThreadUtils.runOnUiThread(this::getInviteCode),
                                () -> ThreadUtils.runOnUiThread(() ->
                                        showMessageWithRetry("Can't send the referral code now. Retry in 10 seconds.")),
                                () -> ThreadUtils.runOnUiThread(this::signOut)
                        );
                    } else {
                        showMessageWithRetry("Can't send the referral code now. Retry in 10 seconds.");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };
        inviteCodeRequest.setTag(TAG);
        requestQueue = PredictionAPICalls.getInstance(getContext()).getRequestQueue();
        requestQueue.add(inviteCodeRequest);
    }

    private void showMessageWithRetry(String message) {
        // An indefinite snackbar anchored on the scroll view; it stays until RETRY is tapped or it
        // is dismissed.
        final Snackbar snackbar = Snackbar.make(nestedScrollView, message, Snackbar.LENGTH_INDEFINITE);

        // RETRY dismisses the snackbar first, then starts a fresh getInviteCode request.
        snackbar.setAction("RETRY", view -> {
            snackbar.dismiss();
            getInviteCode();
        });
        SnackbarHelper.configSnackbar(getActivity(), snackbar);
        snackbar.show();
    }

    private void showBalance() {
        String userId = Authentication.getUserId();
        // Without a user id there is no balance URL to build, so the user is signed out and sent
        // to login instead.
        if (null == userId) {
            this.signOut();
            return;
        }
        String getCustomerBalanceUrl = MessageFormat.format(
                ConfigData.getConfig("getCustomerBalance",
                        "https://api.example/staging/credits/{0}/balance"), userId);
        JsonObjectRequest balanceRequest = new JsonObjectRequest(Request.Method.GET, getCustomerBalanceUrl, null,
                response -> {
                    try {
                        Gson gson = new GsonBuilder().create();
                        customerCredits = gson.fromJson(response.toString(), CustomerCredits.class);
                        // The "0.##" pattern keeps at most two decimals and drops trailing zeros:
                        // 100.0 becomes "100" and 150.5 becomes "150.5". The string is cached
                        // under "current_balance" for later fallbacks.
                        currentBalance = new DecimalFormat("0.##").format(customerCredits.getCredits());
                        LocalStorage.put(getActivity(), "current_balance", currentBalance);
                    } catch (Exception e) {
                        Log.e(TAG, "Customer Balance retrieval failed" + e);
                        // Falls back to the cached balance, or "0" if none was ever stored.
                        currentBalance = LocalStorage.get(getActivity(), "current_balance", "0");
                    }
                    // Runs after both success and the parse fallback, so the name and balance are
                    // drawn and the spinner hidden either way.
                    showAttributes();
                },
                error -> {
                    // On an auth failure, a session refresh either retries showBalance, falls back
                    // to the cached balance, or signs out. Any other error falls back to the cache
                    // at once.
                    if (error instanceof AuthFailureError) {
                        Log.i(TAG, "Failed to authorise , recreating session");
                        Authentication.findCurrentSession(
                                () -> ThreadUtils.runOnUiThread(AccountFragment.this::showBalance),
                                () -> ThreadUtils.runOnUiThread(() -> {
                                    /*Get the current balance from local storage if failed to retrieve from service*/
                                    currentBalance = LocalStorage.get(getActivity(), "current_balance", "0");
                                    showAttributes();
                                }),
                                () -> ThreadUtils.runOnUiThread(this::signOut)
                        );
                    } else {
                        /*Get the current balance from local storage if failed to retrieve from service*/
                        currentBalance = LocalStorage.get(getActivity(), "current_balance", "0");
                        showAttributes();
                    }
                    Log.e(TAG, "Customer Balance retrieval failed" + error);
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };
        balanceRequest.setTag(TAG);
        requestQueue = PredictionAPICalls.getInstance(getContext()).getRequestQueue();
        requestQueue.add(balanceRequest);
    }

    /**
     * The second half of Google sign-in. A session lookup is followed by an attribute load in
     * retrieveUserDetails, and both session failure callbacks show the same login-failed dialog.
     */
    private void findCurrent(boolean launch) {
        CallBack onComplete = () -> retrieveUserDetails(launch);

        CallBack onFailure = () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            String errorMessage = "Can't login now. Please try again later.";
            showDialogMessage("Sign-in failed", errorMessage);
        });
        Authentication.findCurrentSession(onComplete, onFailure, onFailure);
    }

    private void retrieveUserDetails(boolean launch) {
        // The wait dialog is closed whether attributes load or not. With launch true HomeActivity
        // opens; with false a failure dialog shows instead. The only caller shown passes true.
        Authentication.getUserAttributes(() -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            if (launch) {
                launchUser();
            } else {
                String errorMessage = "Can't login now. Please try again later.";
                showDialogMessage("Sign-in failed", errorMessage);
            }
        }), () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            String errorMessage = "Can't login now. Please try again later.";
            showDialogMessage("Sign-in failed", errorMessage);
        }));
    }

    private void launchUser() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        startActivity(intent);
    }

    private void showAttributes() {
        // Marks the end of the balance flow, so the spinner started in onViewCreated is hidden
        // here.
        progressBar.setVisibility(View.GONE);

        String firstName = Authentication.getUserAttribute(AuthUserAttributeKey.givenName());
        String lastName = Authentication.getUserAttribute(AuthUserAttributeKey.familyName());

        // NameUtils builds both the toolbar title and the initials from the stored given and
        // family names.
        String fullName = NameUtils.getDisplayName(firstName, lastName);
        toolbar.setTitle(fullName);
        collapsingToolbarLayout.setTitle(fullName);

        shortNameTextView.setText(NameUtils.getShortName(firstName, lastName));
        // Prefixes the rupee sign and a space, so a balance of "150.5" shows as "₹ 150.5".
        balanceTextView.setText("\u20b9 " + this.currentBalance);
    }


    /**
     * Uses the referral set by getInviteCode. The amount extra is added only when positive,
     * formatted with "0.##"; without it InviteActivity fills the offer text with blanks.
     */
    public void inviteFriend() {
        Intent intent = new Intent(getActivity(), InviteActivity.class);
        intent.putExtra("referralCode", referral.getCode());
        if (referral.getAmount() > 0.0) {
            intent.putExtra("amount", new DecimalFormat("0.##").format(referral.getAmount()));
        }
        startActivity(intent);
    }

    /**
     * Passes the current balance string to the add-credit screen as the "credit" extra.
     */
    public void addCredit() {
        Intent intent = new Intent(getActivity(), AddCreditV2Activity.class);
        intent.putExtra("credit", this.currentBalance);
        startActivity(intent);
    }

    /**
     * Finishes the host activity before opening login, so the signed-out user cannot navigate back
     * to it.
     */
    private void exit() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        getActivity().finish();
        startActivity(intent);
    }

    public void redirectToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    public void redirectToRegister() {
        Intent intent = new Intent(getActivity(), RegisterUser.class);
        startActivity(intent);
    }

    private void showDialogMessage(String title, String message) {
        // Skips the dialog when the host activity is already finishing.
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, which) -> {
                        // Dismissal errors are ignored; the dialog is closing either way.
                        try {
                            userDialog.dismiss();
                        } catch (Exception e) {
                            //silentlyFail
                        }
                    });
            userDialog = builder.create();
            userDialog.show();
        }
    }

    private void showWaitDialog(String message) {
        // Closes any earlier wait dialog first, so at most one stays on screen.
        closeWaitDialog();
        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        try {
            // Calling this before any wait dialog exists ends in the ignored exception.
            waitDialog.dismiss();
        } catch (Exception e) {
            //silentlyFail
        }
    }

    private void googleSignIn() {
        // Signing out of the Google client first makes the account picker appear again instead of
        // reusing the last chosen account.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
