/*
 * Shows the signed-in customer's own matches in a list filtered by upcoming, live or completed. A
 * signed-out user sees a login page instead, which also offers Google sign-in. A Volley GET fills
 * allCustomerMatches, the filtered chosenMatches and recyclerViewItems, a mixed list of Match
 * objects and banner AdViews that backs MatchesAdapter; the filter tabs then refilter that same
 * list in place without a new request. An AuthFailureError from the fetch triggers a session
 * lookup that either repeats the fetch or signs the user out. Google sign-in exchanges the Google
 * ID token with the backend for a username and token, signs into Amplify with them, checks the
 * session and the user attributes, and only then opens HomeActivity.
 */
package com.ne.prediction11.ui.home.matches.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amplifyframework.core.Amplify;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.Match;
import com.ne.prediction11.data.model.PreRegistration;
import com.ne.prediction11.data.model.TokenSignInResult;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.auth.RegisterUser;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.framework.view.CardsOnClickListener;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.home.matches.MatchesAdapter;
import com.ne.prediction11.ui.home.matches.PreBookConfirmationDialog;
import com.ne.prediction11.ui.teams.TeamsActivity;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.MatchFinder;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Most view fields are looked up only on the signed-in path of onViewCreated, so they stay null
 * for a fragment created signed out; the lifecycle methods check for null before touching them.
 */
public class CustomerMatchesFragment extends Fragment {

    public static final String TAG = "CustomerMatchesFragment";

    /**
     * Spacing of banner ads: addBannerAds inserts the first ad at index 7 and then one every 8
     * positions, and loadBannerAd hops from ad to ad with the same stride, so both depend on this
     * one value.
     */
    public static final int ITEMS_PER_AD = 8;

    private RecyclerView recyclerView;
    private LinearLayout matchesContent, noMatchesContent, emptyCustomerMatchesGenericText, emptyCustomerMatchesErrorText;
    private MatchesAdapter matchesAdapter;
    /**
     * Rows handed to MatchesAdapter, holding Match objects mixed with AdView banners. It is null
     * until the first successful fetch; toggleMatchType refills this same list so the adapter that
     * holds it sees the change.
     */
    private List<Object> recyclerViewItems;
    /**
     * allCustomerMatches is the whole fetch result; chosenMatches is its subset for
     * chosenMatchType and is the list that card clicks search by id.
     */
    private List<Match> allCustomerMatches, chosenMatches;
    private TextView upcomingMatches, liveMatches, completedMatches;
    /**
     * Current filter, always one of the three lowercase values set by toggleMatchOption. The fetch
     * filters by it, so a tab picked before the first response still applies when the response
     * arrives.
     */
    private String chosenMatchType = "upcoming";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept in a field so onStop can cancel the tagged match request.
     */
    private RequestQueue requestQueue;
    /**
     * Holds the last message dialog so that its own OK button can dismiss it.
     */
    private AlertDialog userDialog;
    /**
     * The single progress dialog shown while a Google sign-in is exchanged and checked.
     */
    private ProgressDialog waitDialog;
    private Button login, register, retry;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in activity; onActivityResult ignores results that carry
     * any other code.
     */
    private int RC_SIGN_IN = 12;
    private ViewFlipper viewFlipper;
    private LinearLayout emptyCustomerMatches;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_matches, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewFlipper = view.findViewById(R.id.customerMatchesViewFlipper);
        // Signed out: flip to the next child, the login page, and skip all list setup, which
        // leaves the list view fields null.
        if (!Authentication.isSignedIn()) {
            viewFlipper.showNext();
        } else {
            emptyCustomerMatches = view.findViewById(R.id.empty_customer_matches);
            recyclerView = view.findViewById(R.id.your_matches);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            upcomingMatches = view.findViewById(R.id.upcoming_customer_matches);
            liveMatches = view.findViewById(R.id.live_customer_matches);
            completedMatches = view.findViewById(R.id.completed_customer_matches);
            matchesContent = view.findViewById(R.id.customer_matches_content);
            noMatchesContent = view.findViewById(R.id.no_customer_matches);
            emptyCustomerMatchesGenericText = view.findViewById(R.id.empty_customer_matches_general_text);
            emptyCustomerMatchesErrorText = view.findViewById(R.id.empty_customer_matches_error_text);
            retry = view.findViewById(R.id.customer_matches_retry);
            // Retry runs the same fetch as pull-to-refresh and the first load.
            retry.setOnClickListener(v -> updateCustomerMatches());

            upcomingMatches.setOnClickListener(v -> {
                // Tapping the tab that is already selected does nothing, so the list and its ads
                // are not rebuilt needlessly; the comparison ignores case.
                if (!"upcoming".equalsIgnoreCase(chosenMatchType)) {
                    toggleMatchType("upcoming");
                }
            });

            liveMatches.setOnClickListener(v -> {
                if (!"live".equalsIgnoreCase(chosenMatchType)) {
                    toggleMatchType("live");
                }
            });

            completedMatches.setOnClickListener(v -> {
                if (!"completed".equalsIgnoreCase(chosenMatchType)) {
                    toggleMatchType("completed");
                }
            });

            mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_customer_matches);
            mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
            mSwipeRefreshLayout.setOnRefreshListener(() -> {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                updateCustomerMatches();
            });

            updateCustomerMatches();
        }

        // The login page buttons are wired in both cases, so these views must be present in the
        // layout even when the list page is shown, or setOnClickListener would fail on null.
        login = view.findViewById(R.id.button_log_in);
        register = view.findViewById(R.id.button_register);
        login.setOnClickListener(v -> redirectToLogin());
        register.setOnClickListener(v -> redirectToRegister());

        // sign in button in google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.prediction11_web_client_id))
                .requestEmail()
                .build();
        // The options ask for an ID token issued for the configured web client id, which
        // tokenSignIn sends to the backend, and for the account's email address.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        Button googleSignInButton = view.findViewById(R.id.google_sign_in_button);
        googleSignInButton.setOnClickListener(v -> googleSignIn());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google sign-in result is handled here; other request codes pass through to the
        // superclass call alone.
        if (RC_SIGN_IN == requestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when Google sign-in failed. On success the ID token is
            // exchanged with the backend while a wait dialog is shown.
            String idToken = completedTask.getResult(ApiException.class).getIdToken();
            showWaitDialog("Signing in...");
            tokenSignIn(idToken, "GOOGLE");
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            // A cancelled sign-in, or one already in progress, ends silently; every other status
            // code gets a failure dialog.
            if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED != e.getStatusCode() && GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS != e.getStatusCode()) {
                showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
            }
        }
    }

    private void tokenSignIn(String tokenValue, String tokenType) {
        if (!ConnectivityChecker.checkConnection(getActivity())) {
            showConnectionAlert();
            return;
        }
        // The body sent is a JSON object with "id" set to the token and "provider" set to the
        // token type, "GOOGLE" when called from handleSignInResult.
        Map<String, String> params = new HashMap<>();
        params.put("id", tokenValue);
        params.put("provider", tokenType);
        JSONObject parameters = new JSONObject(params);

        // The URL comes from ConfigData, with a built-in default when no value is configured.
        String tokenSignInUrl = ConfigData.getConfig("tokenSignInUrl", "https://api.backend.example/staging/customer/tokensignin");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, tokenSignInUrl, parameters,
                response -> {
                    try {
                        Gson gson = new GsonBuilder().create();
                        TokenSignInResult tokenSignInResult = gson.fromJson(response.toString(), TokenSignInResult.class);
                        // Only a non-null result whose status is SUCCESS goes on to Amplify, which
                        // then uses the returned username and token as the username and password.
                        if (tokenSignInResult != null && TokenSignInResult.Status.SUCCESS.equals(tokenSignInResult.getStatus())) {
                            Amplify.Auth.signIn(
                                    tokenSignInResult.getUsername(),
                                    tokenSignInResult.getToken(),
                                    signInResult -> {
                                        // Amplify sign-in alone does not open the home screen:
                                        // findCurrent checks the session, retrieveUserDetails then
                                        // loads the attributes, and only after both does
                                        // launchUser run.
                                        findCurrent(true);
                                    },
                                    error -> ThreadUtils.runOnUiThread(() -> {
                                        closeWaitDialog();
                                        String errorMessage = "";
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
                                    })
                            );

                        } else {
                            closeWaitDialog();
                            // A backend message equal to "Email is already in use.", in any case,
                            // is shown as an existing-account message; any other result that is
                            // not a success gets the generic Google text.
                            showDialogMessage("Sign-in failed", "Email is already in use.".equalsIgnoreCase(tokenSignInResult.getMessage()) ? "An account with the given email already exists." :
                                    "Can't use google login now. Please try again later.");
                        }
                    } catch (Exception exception) {
                        // Any exception while parsing or handling the response, including a Gson
                        // error, ends in the same generic failure dialog.
                        closeWaitDialog();
                        Log.e(TAG, "Can't use google login now. Please try again later." + exception);
                        showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
                    }
                },
                error -> {
                    // A network or HTTP error on the token exchange closes the wait dialog and
                    // shows the generic failure.
                    closeWaitDialog();
                    Log.e(TAG, "Can't use google login now. Please try again later.");
                    showDialogMessage("Sign-in failed", "Can't use google login now. Please try again later.");
                });

        // Add the request to the RequestQueue.
        requestQueue = PredictionAPICalls.getInstance(getActivity()).getRequestQueue();
        // Unlike the match fetch, this request carries no tag, so onStop does not cancel it.
        requestQueue.add(request);
    }

    /**
     * Looks up the current Amplify session after sign-in. Only a found user moves on to
     * retrieveUserDetails; no user and a lookup error both close the wait dialog and show the same
     * failure text.
     */
    private void findCurrent(boolean redirectFlag) {
        CallBack callBackFunctionUserFound = () -> retrieveUserDetails(redirectFlag);
        CallBack callBackFunctionNoUser = () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            String errorMessage = "Can't login now. Please try again later.";
            showDialogMessage("Sign-in failed", errorMessage);
        });
        CallBack callBackFunctionUserError = () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            String errorMessage = "Can't login now. Please try again later.";
            showDialogMessage("Sign-in failed", errorMessage);
        });

        Authentication.findCurrentSession(callBackFunctionUserFound, callBackFunctionNoUser, callBackFunctionUserError);
    }

    /**
     * Loads the user's attributes after the session check. redirectFlag decides whether success
     * opens HomeActivity or is still reported as a failure; findCurrent is only called with true
     * here.
     */
    private void retrieveUserDetails(boolean redirectFlag) {
        CallBack callBackFunctionUserFound = () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            if (redirectFlag) {
                launchUser();
            } else {
                String errorMessage = "Can't login now. Please try again later.";
                showDialogMessage("Sign-in failed", errorMessage);
            }
        });
        CallBack callBackFunctionUserError = () -> ThreadUtils.runOnUiThread(() -> {
            closeWaitDialog();
            String errorMessage = "Can't login now. Please try again later.";
            showDialogMessage("Sign-in failed", errorMessage);
        });
        Authentication.getUserAttributes(callBackFunctionUserFound, callBackFunctionUserError);
    }

    private void launchUser() {
        // HomeActivity is started on top without finishing the current activity.
        startActivity(new Intent(getActivity(), HomeActivity.class));
    }

    @Override
    public void onPause() {
        // Banner AdViews in the row list are paused along with the fragment; onResume resumes them
        // before reloading.
        if (recyclerViewItems != null) {
            for (Object item : recyclerViewItems) {
                if (item != null && item instanceof AdView) {
                    ((AdView) item).pause();
                }
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        destroyBannerAds();
        super.onDestroy();
    }

    /**
     * Destroys the banner ads of the current item list before the list is refilled or replaced,
     * and when the screen is destroyed.
     */
    private void destroyBannerAds() {
        if (recyclerViewItems != null) {
            for (Object item : recyclerViewItems) {
                if (item instanceof AdView) {
                    ((AdView) item).destroy();
                }
            }
        }
    }

    /**
     * Switches the filter using allCustomerMatches from the last fetch, with no network request.
     */
    private void toggleMatchType(String matchType) {
        if (matchType != null) {
            // This relies on recyclerViewItems, chosenMatches' source list and matchesAdapter
            // having been built by a successful updateCustomerMatches response; before that only
            // the filter is marked, and the load shows its matches. The list is refilled in place
            // so the existing adapter can just be notified.
            if (recyclerViewItems == null) {
                toggleMatchOption(matchType);
                return;
            }
            // Old banners are destroyed before the list is cleared, since clearing drops the only
            // references to them kept here.
            destroyBannerAds();
            recyclerViewItems.clear();
            // Reassigning chosenMatches also changes what card clicks search, because the click
            // listener reads this field when it runs, not when it was made.
            chosenMatches = MatchFinder.findByType(matchType, allCustomerMatches);
            recyclerViewItems.addAll(chosenMatches);
            // Ads are added only when the googleAds config equals "true" in any case; otherwise
            // the rows are matches alone.
            if ("true".equalsIgnoreCase(ConfigData.getConfig("googleAds", "false"))) {
                addBannerAds();
                loadBannerAd();
            }

            // The adapter already holds recyclerViewItems, so a full change notice is enough to
            // redraw the refilled rows.
            matchesAdapter.notifyDataSetChanged();

            // With no matches of this type, the list is hidden and noMatchesContent is shown in
            // its place.
            if (chosenMatches == null || chosenMatches.isEmpty()) {
                noMatchesContent.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                noMatchesContent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            toggleMatchOption(matchType);
        }
    }

    /**
     * Records the filter and highlights its tab while resetting the other two. Any value other
     * than completed or live selects upcoming; for example "LIVE" selects live, and "all" selects
     * upcoming.
     */
    private void toggleMatchOption(String matchType) {
        if ("completed".equalsIgnoreCase(matchType)) {
            chosenMatchType = "completed";
            completedMatches.setBackgroundResource(R.drawable.selected_filter_background);
            liveMatches.setBackgroundResource(R.drawable.default_filter_background);
            upcomingMatches.setBackgroundResource(R.drawable.default_filter_background);
        } else if ("live".equalsIgnoreCase(matchType)) {
            chosenMatchType = "live";
            completedMatches.setBackgroundResource(R.drawable.default_filter_background);
            liveMatches.setBackgroundResource(R.drawable.selected_filter_background);
            upcomingMatches.setBackgroundResource(R.drawable.default_filter_background);
        } else {
            chosenMatchType = "upcoming";
            completedMatches.setBackgroundResource(R.drawable.default_filter_background);
            liveMatches.setBackgroundResource(R.drawable.default_filter_background);
            upcomingMatches.setBackgroundResource(R.drawable.selected_filter_background);
        }
    }

    private void showConnectionAlert() {
        // Uses the platform AlertDialog rather than the AppCompat one used by showDialogMessage;
        // it cannot be cancelled by tapping outside, only closed with OK.
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Fetches the user's matches and rebuilds the list. It runs on the first view, on each resume,
     * on pull-to-refresh, on retry and again after a renewed session.
     */
    private void updateCustomerMatches() {
        if (!ConnectivityChecker.checkConnection(getActivity())) {
            showConnectionAlert();
        }
        // The spinner stays on until a response or a non-auth error arrives; after an
        // AuthFailureError it stays on through the session check and the repeated fetch.
        mSwipeRefreshLayout.setRefreshing(true);
        String config = ConfigData.getConfig("customerMatches", "https://api.backend.example/staging/matches");
        // The configured URL is a MessageFormat pattern whose {0} receives the user id; a pattern
        // with no placeholder and no quotes, like the fallback, comes back unchanged.
        String url = MessageFormat.format(config, Authentication.getUserId());
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        Gson gson = new GsonBuilder().create();
                        Type listType = new TypeToken<List<Match>>() {
                        }.getType();
                        // The JSON array is parsed into Match objects through a TypeToken, since a
                        // generic List type cannot be passed to Gson as a plain class.
                        List<Match> matches = gson.fromJson(response.toString(), listType);
                        allCustomerMatches = matches;
                        if (matches != null) {
                            // Filtering uses the current chosenMatchType, so a refresh keeps the
                            // tab the user chose.
                            chosenMatches = MatchFinder.findByType(chosenMatchType, matches);
                            emptyCustomerMatches.setVisibility(View.GONE);

                            // Card ids are looked up in chosenMatches as it is at click time. A
                            // match without pre-registrations opens its teams; one with
                            // pre-registrations shows the pre-booked team counts instead.
                            CardsOnClickListener cardsOnClickListener = id -> {
                                Match match = MatchFinder.findByID(id, chosenMatches);
                                List<PreRegistration> preRegistrations = match.getPreRegistrations();
                                if (preRegistrations == null || preRegistrations.isEmpty()) {
                                    displayTeams(match);
                                } else {
                                    displayPreRegistrations(preRegistrations);
                                }
                            };

                            // The old list's banners are destroyed before it is replaced. Each
                            // fetch makes a new list and a new adapter, whereas toggleMatchType
                            // refills in place.
                            destroyBannerAds();
                            recyclerViewItems = new ArrayList<>();
                            recyclerViewItems.addAll(chosenMatches);
                            if ("true".equalsIgnoreCase(ConfigData.getConfig("googleAds", "false"))) {
                                addBannerAds();
                                loadBannerAd();
                            }

                            matchesAdapter = new MatchesAdapter(recyclerViewItems, getActivity(), cardsOnClickListener, "CUSTOMER_MATCHES");
                            recyclerView.setAdapter(matchesAdapter);

                            if (chosenMatches == null || chosenMatches.isEmpty()) {
                                noMatchesContent.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                noMatchesContent.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                        // There are two empty states: no matches at all hides the whole content
                        // and shows the generic text, while matches that exist but none of this
                        // type show noMatchesContent inside the content.
                        if (allCustomerMatches == null || allCustomerMatches.isEmpty()) {
                            emptyCustomerMatches.setVisibility(View.VISIBLE);
                            matchesContent.setVisibility(View.GONE);
                            emptyCustomerMatchesGenericText.setVisibility(View.VISIBLE);
                            emptyCustomerMatchesErrorText.setVisibility(View.GONE);
                        } else {
                            emptyCustomerMatches.setVisibility(View.GONE);
                            matchesContent.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Customer Matches retrieval failed" + ex.toString());
                        emptyCustomerMatches.setVisibility(View.VISIBLE);
                        matchesContent.setVisibility(View.GONE);
                        setEmptyMatches();
                        emptyCustomerMatchesGenericText.setVisibility(View.GONE);
                        emptyCustomerMatchesErrorText.setVisibility(View.VISIBLE);
                    }
                    // The spinner is turned off after both a handled response and a caught
                    // exception.
                    mSwipeRefreshLayout.setRefreshing(false);
                },
                error -> {
                    Log.e(TAG, "Customer Matches retrieval failed" + String.valueOf(error));
                    // An AuthFailureError leads to a session lookup instead of the error view: a
                    // found session repeats the whole fetch, and no session or a lookup error
                    // shows a snackbar and signs out.
                    if (error instanceof AuthFailureError) {
                        Log.i(TAG, "Failed to authorise , recreating session");
                        CallBack callBackFunctionUserFound = () -> ThreadUtils.runOnUiThread(() -> {
                            updateCustomerMatches();
                        });
                        CallBack callBackFunctionNoUser = () -> ThreadUtils.runOnUiThread(() -> {
                            showMessage(matchesContent, "Session timed out. Please login again.");
                            signOut();
                        });
                        CallBack callBackFunctionUserError = () -> ThreadUtils.runOnUiThread(() -> {
                            showMessage(matchesContent, "Session timed out. Please login again.");
                            signOut();
                        });
                        Authentication.findCurrentSession(callBackFunctionUserFound, callBackFunctionNoUser, callBackFunctionUserError);
                    } else {
                        // Any other Volley error shows the error text, clears the rows and stops
                        // the spinner.
                        emptyCustomerMatches.setVisibility(View.VISIBLE);
                        matchesContent.setVisibility(View.GONE);
                        emptyCustomerMatchesGenericText.setVisibility(View.GONE);
                        emptyCustomerMatchesErrorText.setVisibility(View.VISIBLE);
                        setEmptyMatches();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The access token is sent as the raw Authorization value with no scheme prefix,
                // read when Volley builds the headers for this request.
                Map<String, String> headers = new HashMap<>();
                String token = Authentication.getAccessToken();
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Add the request to the RequestQueue. Its tag lets onStop cancel it; onResume loads again.
        requestQueue = PredictionAPICalls.getInstance(getContext()).getRequestQueue();
        request.setTag(TAG);
        requestQueue.add(request);
    }

    private void showMessage(View view, String message) {
        // Long-duration snackbar anchored on the given view, styled by SnackbarHelper before it is
        // shown.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(getActivity(), snackbar);
        snackbar.show();
    }

    private void setEmptyMatches() {
        // Attaches a fresh empty adapter whose click listener does nothing, clearing the rows on
        // screen. recyclerViewItems and matchesAdapter are left as they were.
        List<Object> items = new ArrayList<>();
        CardsOnClickListener cardsOnClickListener = id -> {
        };
        MatchesAdapter adapter = new MatchesAdapter(items, getActivity(), cardsOnClickListener, "CUSTOMER_MATCHES");
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestQueue != null) {
            // Cancels only requests tagged with TAG, which here is the match fetch.
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    public void onResume() {
        if (recyclerViewItems != null) {
            for (Object item : recyclerViewItems) {
                if (item != null && item instanceof AdView) {
                    ((AdView) item).resume();
                }
            }
        }

        super.onResume();

        // This runs on every return to the foreground, including the first one right after
        // onViewCreated. The list views exist only if the fragment was created signed in; one
        // created signed out keeps its login page after a later sign-in.
        if (Authentication.isSignedIn() && mSwipeRefreshLayout != null) {
            updateCustomerMatches();
        }
    }

    /* Shows a dialog with the pre-booked team counts per league. */
    private void displayPreRegistrations(List<PreRegistration> preRegistrations) {
        // Both counts start at zero, so a league with no entry is shown as 0 teams.
        int smallLeagueTeams = 0;
        int grandLeagueTeams = 0;

        for (PreRegistration preRegistration : preRegistrations) {
            // Only "SL", compared without regard to case, counts as the small league. Every other
            // league counts as the grand league. When a league appears twice, the last entry wins.
            if ("SL".equalsIgnoreCase(preRegistration.getLeague())) {
                smallLeagueTeams = preRegistration.getTeamsCount();
            } else {
                grandLeagueTeams = preRegistration.getTeamsCount();
            }
        }
        // The dialog is shown through the host activity's fragment manager, with the small league
        // count first.
        PreBookConfirmationDialog.display(getActivity().getSupportFragmentManager(), smallLeagueTeams, grandLeagueTeams);
    }

    private void displayTeams(Match match) {
        // No connection means an alert and no navigation.
        if (!ConnectivityChecker.checkConnection(getActivity())) {
            showConnectionAlert();
            return;
        }
        Intent intent = new Intent(getActivity(), TeamsActivity.class);
        // The whole Match object travels to TeamsActivity under the "Match" key.
        intent.putExtra("Match", match);
        startActivity(intent);
    }

    private void signOut() {
        // The host activity is finished after starting LoginActivity, so Back does not return to
        // this screen.
        Authentication.signOut();
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        startActivity(loginIntent);
        getActivity().finish();
    }

    private void addBannerAds() {
        Context context = getContext();
        // Every banner created in one call gets the same ad unit id from config.
        String bannerId = ConfigData.getConfig("googleBannerAdUnitId", "YOUR_BANNER_AD_UNIT_ID");

        // Loop through the items array and place a new banner ad in every ith position in
        // the items List.
        if (recyclerViewItems.size() >= ITEMS_PER_AD) {
            // Trace with 16 matches: insert at 7 (size 17), then at 15 (size 18); i = 23 is past
            // the size, so it stops. Ads sit at 7 and 15 with seven matches between them. With 14
            // matches the second insert at 15 equals the size and appends at the end.
            for (int i = ITEMS_PER_AD - 1; i <= recyclerViewItems.size(); i += ITEMS_PER_AD) {
                AdView adView = new AdView(context);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(bannerId);
                recyclerViewItems.add(i, adView);
            }
        } else {
            // Fewer than eight rows, including none, still get one banner appended at the end; for
            // example 3 matches give a single ad at index 3.
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(bannerId);
            recyclerViewItems.add(adView);
        }
    }

    private void loadBannerAd() {
        // Find the first ad in the items list.
        int startIndex = 0;
        // If the list holds no AdView, startIndex ends equal to the size and the indexed overload
        // returns at once.
        for (Object item : recyclerViewItems) {
            if (item instanceof AdView) {
                break;
            }
            startIndex++;
        }
        // Load the first banner ad in the items list (subsequent ads will be loaded automatically
        // in sequence.
        loadBannerAd(startIndex);
    }

    /**
     * Load the banner ad by checking whether it is an ad view and then load the AdRequest.
     *
     * @param index the index of the item in the list.
     */
    private void loadBannerAd(final int index) {

        // If the index is past the last item in the list, then return.
        if (index >= recyclerViewItems.size()) {
            return;
        }

        Object item = recyclerViewItems.get(index);

        // Any row that is not an AdView is skipped without loading, which ends the chain.
        if (item instanceof AdView) {

            AdView adView = (AdView) item;

            // Both callbacks step ITEMS_PER_AD ahead, matching the spacing addBannerAds uses, so
            // ads at 7, 15, 23 load one at a time. The next index is checked against the list as
            // it is when the callback fires.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    loadBannerAd(index + ITEMS_PER_AD);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // The previous banner ad failed to load. Call this method again to load
                    // the next ad in the items list.
                    String error = String.format(
                            "domain: %s, code: %d, message: %s",
                            adError.getDomain(), adError.getCode(), adError.getMessage());
                    Log.e("MainActivity", "The previous banner ad failed to load with error: "
                            + error
                            + ". Attempting to"
                            + " load the next banner ad in the items list.");
                    // A failure still advances the chain, so one bad ad does not stop the later
                    // ones from loading.
                    loadBannerAd(index + ITEMS_PER_AD);
                }
            });

            // Load the banner ad.
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public void redirectToLogin() {
        // LoginActivity is started on top without finishing the host, unlike signOut.
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        startActivity(loginIntent);
    }

    public void redirectToRegister() {
        // RegisterUser is started on top without finishing the host.
        Intent registerIntent = new Intent(getActivity(), RegisterUser.class);
        startActivity(registerIntent);
    }

    private void showDialogMessage(String title, String body) {
        // No dialog is shown once the host activity is finishing.
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(body)
                    .setPositiveButton("OK", (dialog, which) -> {
                        try {
                            // The OK button dismisses the dialog through the field; any exception
                            // from that is ignored.
                            userDialog.dismiss();
                        } catch (Exception e) {
                        }
                    });
            userDialog = builder.create();
            userDialog.show();
        }
    }

    private void showWaitDialog(String message) {
        // Any earlier wait dialog is closed first, so the field never loses track of a dialog that
        // is still showing.
        closeWaitDialog();
        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setTitle(message);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        try {
            // Before any wait dialog exists the field is null; the resulting exception is ignored,
            // as are any thrown by dismiss itself.
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void googleSignIn() {
        // Signing the Google client out first clears the previously chosen account, so the sign-in
        // intent asks for an account again.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back to onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
