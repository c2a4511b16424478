/*
 * Shows all matches in a pull-to-refresh list that can be filtered as upcoming, live or completed,
 * and starts the team flows when a match card is tapped. loadAllMatches fetches the match array
 * with Volley and parses it with Gson into allMatches. It then filters that by chosenMatchType
 * into chosenMatches and builds recyclerViewItems, a mixed list of Match objects and banner
 * AdViews, behind a MatchesAdapter. The filter tabs refill that same list through toggleMatchType,
 * so the adapter and click listener made by the last successful load stay in use. Card taps choose
 * a path from the match's start time and flag; displayRequestTeams fetches the user's team
 * allowance with the access token and runs again once the session is found after an auth failure.
 */
package com.ne.prediction11.ui.home.matches.main;

import android.app.AlertDialog;
import android.content.Context;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.Amount;
import com.ne.prediction11.data.model.Match;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.framework.view.CardsOnClickListener;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.ui.home.matches.MatchesAdapter;
import com.ne.prediction11.ui.home.matches.PreBookDialog;
import com.ne.prediction11.ui.teams.AssignTeamsBottomDialogFragment;
import com.ne.prediction11.ui.teams.TeamsActivity;
import com.ne.prediction11.ui.teams.TeamsLoginDialog;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.MatchFinder;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AllMatchesFragment extends Fragment {

    /**
     * Log tag and also the Volley request tag, so cancelAll(TAG) in onDestroy drops both the match
     * list request and the allowance request.
     */
    public static final String TAG = "AllMatchesFragment";
    private RecyclerView recyclerView;
    /**
     * Subset of allMatches for the selected filter. Card clicks look IDs up here, and because the
     * click lambda reads this field rather than a copy, switching filters changes the list it
     * searches.
     */
    private List<Match> chosenMatches;
    /**
     * Spacing of banner ads: addBannerAds puts an ad at positions 7, 15, 23 and so on, and the ad
     * loading chain steps by the same amount, so each ad follows seven matches. Example with 16
     * matches: ads land at 7 and 15, giving 18 items.
     */
    public static final int ITEMS_PER_AD = 8;
    private RequestQueue requestQueue;
    private MatchesAdapter matchesAdapter;
    private ProgressBar progressBar;
    private TextView upcomingMatches;
    private TextView liveMatches;
    private TextView completedMatches;
    private LinearLayout matchesContent;
    private LinearLayout noMatchesContent;
    private LinearLayout emptyMatchesGenericText;
    private LinearLayout emptyMatchesErrorText;
    private Button retry;
    /**
     * Full parsed list from the last successful load, null until then; filters are recomputed from
     * it without a new request.
     */
    private List<Match> allMatches;
    /**
     * Adapter backing list holding both Match and AdView objects. It stays null until the first
     * successful load, which toggleMatchType checks to decide whether there is a list to refill.
     */
    private List<Object> recyclerViewItems;
    /**
     * Filter used by the next load and by the tab click guards; toggleMatchOption only ever stores
     * one of the three lowercase values, so a refresh keeps the user's tab.
     */
    private String chosenMatchType = "upcoming";
    /**
     * Match to request again after the session is looked up following an auth failure in
     * displayRequestTeams.
     */
    private Match currentMatch;
    private LinearLayout emptyMatches;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_all_matches, container, false);

    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyMatches = view.findViewById(R.id.empty_matches);
        recyclerView = view.findViewById(R.id.all_matches);

        // use a linear layout manager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_all_matches);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        progressBar = view.findViewById(R.id.retrieve_amount_progress);
        upcomingMatches = view.findViewById(R.id.upcoming_matches);
        liveMatches = view.findViewById(R.id.live_matches);
        completedMatches = view.findViewById(R.id.completed_matches);
        matchesContent = view.findViewById(R.id.matches_content);
        noMatchesContent = view.findViewById(R.id.no_matches);
        emptyMatchesGenericText = view.findViewById(R.id.empty_matches_general_text);
        emptyMatchesErrorText = view.findViewById(R.id.empty_matches_error_text);
        retry = view.findViewById(R.id.all_matches_retry);

        // Retry and pull-to-refresh both reload the whole list from the server and keep the chosen
        // filter.
        retry.setOnClickListener(v -> {
            loadAllMatches();
        });

        mSwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                    // This method performs the actual data-refresh operation.
                    // The method calls setRefreshing(false) when it's finished.
                    loadAllMatches();

                }
        );

        // Each tab rebuilds the list only when it is not already selected, so repeated taps don't
        // destroy and recreate the ads.
        upcomingMatches.setOnClickListener(v -> {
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

        // Initial load runs last because the response handlers use every view looked up above.
        loadAllMatches();
    }

    @Override
    public void onResume() {
        // Ad views in the list pause and resume with the fragment; the list is still null if no
        // load has succeeded yet.
        if (recyclerViewItems != null) {
            for (Object obj : recyclerViewItems) {
                if (obj != null && obj instanceof AdView) {
                    ((AdView) obj).resume();
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (recyclerViewItems != null) {
            for (Object obj : recyclerViewItems) {
                if (obj != null && obj instanceof AdView) {
                    ((AdView) obj).pause();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ads are destroyed first, while the list still holds them.
        destroyBannerAds();
        // The requests are cancelled here and not in onStop, as nothing sends them again when
        // the screen comes back.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
        super.onDestroy();
    }

    /**
     * Destroys the banner ads of the current item list before the list is refilled or replaced,
     * and when the screen is destroyed.
     */
    private void destroyBannerAds() {
        if (recyclerViewItems != null) {
            for (final Object obj : recyclerViewItems) {
                if (obj instanceof AdView) {
                    ((AdView) obj).destroy();
                }
            }
        }
    }

    private void showConnectionAlert() {
        // Not cancelable, so back or an outside tap won't dismiss it; the OK button only closes
        // it.
        new AlertDialog.Builder(getActivity())
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Needs recyclerViewItems and matchesAdapter, which only a successful load creates; before that
     * only the filter is marked, and the load shows its matches. It refills the same list instance
     * so notifyDataSetChanged on the existing adapter shows the change. A null type leaves
     * everything unchanged.
     */
    private void toggleMatchType(final String matchType) {
        if (matchType != null) {
            if (recyclerViewItems == null) {
                toggleMatchOption(matchType);
                return;
            }
            // Old ads are destroyed before the list is cleared, since after clearing they can no
            // longer be reached from the list.
            destroyBannerAds();
            recyclerViewItems.clear();
            // The subset is recomputed from allMatches, and updating the field also changes what
            // the existing click listener searches.
            chosenMatches = MatchFinder.findByType(matchType, allMatches);
            recyclerViewItems.addAll(chosenMatches);

            // Ads are inserted only when the googleAds config reads true, ignoring case;
            // Boolean.valueOf gives false for any other text.
            if (Boolean.valueOf(ConfigData.getConfig("googleAds", "false"))) {
                addBannerAds();
                loadBannerAd();
            }
            matchesAdapter.notifyDataSetChanged();

            // An empty filter result hides the list and shows the no-matches panel while the tabs
            // stay visible.
            if (chosenMatches != null && !chosenMatches.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                noMatchesContent.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                noMatchesContent.setVisibility(View.VISIBLE);
            }
            toggleMatchOption(matchType);
        }

    }

    private void toggleMatchOption(final String matchType) {
        // Any value other than completed or live, including an unknown one, selects upcoming. The
        // stored type is the lowercase constant, not the argument's casing, and exactly one tab
        // gets the selected background.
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

    private void loadAllMatches() {
        // Unlike the team flows, this does not return after the alert, so the request is still
        // queued and a failure then reaches the error listener below.
        if (!ConnectivityChecker.checkConnection(this.getActivity())) {
            showConnectionAlert();
        }

        // The spinner is also turned on for retry and initial loads, not only for swipes; both
        // response paths turn it off.
        mSwipeRefreshLayout.setRefreshing(true);

        // Endpoint comes from config, with a built-in default.
        final String url = ConfigData.getConfig("allMatches", "https://api.matches.example/staging/matches");

        final JsonArrayRequest request = new JsonArrayRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(final JSONArray response) {
                        try {
                            final Gson gson = new GsonBuilder().create();
                            final Type targetClassType = new TypeToken<List<Match>>() {
                            }.getType();
                            // Gson maps the array text to Match objects; a parse failure throws
                            // into the catch below, which shows the error panel.
                            allMatches = gson.fromJson(response.toString(), targetClassType);
                            if (allMatches != null) {
                                emptyMatches.setVisibility(View.GONE);
                                // The filter kept in chosenMatchType is applied, so a reload stays
                                // on the tab the user picked.
                                chosenMatches = MatchFinder.findByType(chosenMatchType, allMatches);
                                // Routing per tap: a match that has not started goes to the team
                                // request when its flag is Y and to the prebook dialog otherwise.
                                // A started match opens top teams when its flag is T; otherwise a
                                // snackbar says they come later.
                                final CardsOnClickListener onClickListener = matchId -> {
                                    final Match match = MatchFinder.findByID(matchId, chosenMatches);

                                    if (MatchFinder.matchYetToStart(match.getStartTime())) {
                                        if (match.getFlag().equalsIgnoreCase("Y")) {
                                            displayRequestTeams(match);
                                        } else {
                                            PreBookDialog.display(getActivity().getSupportFragmentManager(), match);
                                        }
                                    } else {
                                        if (match.getFlag().equalsIgnoreCase("T")) {
                                            displayTopTeams(match);
                                        } else {
                                            showTeamsNotAvailable(recyclerView);
                                        }

                                    }

                                };

                                // Ads from the previous list are destroyed before a new list
                                // replaces it, because afterwards they are no longer reachable.
                                destroyBannerAds();
                                // A new list and adapter are built on every load, replacing the
                                // ones toggleMatchType refills.
                                recyclerViewItems = new ArrayList<>();
                                recyclerViewItems.addAll(chosenMatches);
                                if (Boolean.valueOf(ConfigData.getConfig("googleAds", "false"))) {
                                    addBannerAds();
                                    loadBannerAd();
                                }
                                matchesAdapter = new MatchesAdapter(recyclerViewItems, getActivity(), onClickListener, "ALL_MATCHES");
                                recyclerView.setAdapter(matchesAdapter);

                                if (chosenMatches != null && !chosenMatches.isEmpty()) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    noMatchesContent.setVisibility(View.GONE);
                                } else {
                                    recyclerView.setVisibility(View.GONE);
                                    noMatchesContent.setVisibility(View.VISIBLE);
                                }
                            }
                            // Whole-result check, separate from the filter check above. An empty
                            // array shows the generic empty panel and hides the tabs. A non-empty
                            // array with an empty filter result keeps the tabs and shows the
                            // no-matches panel.
                            if (allMatches != null && !allMatches.isEmpty()) {
                                emptyMatches.setVisibility(View.GONE);
                                matchesContent.setVisibility(View.VISIBLE);
                            } else {
                                //Need for empty matches list
                                emptyMatches.setVisibility(View.VISIBLE);
                                matchesContent.setVisibility(View.GONE);
                                emptyMatchesGenericText.setVisibility(View.VISIBLE);
                                emptyMatchesErrorText.setVisibility(View.GONE);
                            }
                        } catch (final Exception e) {
                            // Any exception while parsing or building the list shows the error
                            // text and swaps in an empty adapter, so earlier rows are not left on
                            // screen.
                            Log.e(TAG, "All Matches retrieval failed" + e.toString());
                            emptyMatches.setVisibility(View.VISIBLE);
                            matchesContent.setVisibility(View.GONE);
                            emptyMatchesGenericText.setVisibility(View.GONE);
                            emptyMatchesErrorText.setVisibility(View.VISIBLE);
                            setEmptyMatches();
                        }

                        // Runs after both success and a caught failure, ending the refresh
                        // spinner.
                        mSwipeRefreshLayout.setRefreshing(false);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Network or HTTP failure gets the same error panel and empty adapter as a
                        // parse failure.
                        Log.e(TAG, "All Matches retrieval failed" + String.valueOf(error));
                        mSwipeRefreshLayout.setRefreshing(false);
                        emptyMatches.setVisibility(View.VISIBLE);
                        matchesContent.setVisibility(View.GONE);
                        setEmptyMatches();
                        emptyMatchesGenericText.setVisibility(View.GONE);
                        emptyMatchesErrorText.setVisibility(View.VISIBLE);
                    }
                });

        requestQueue = PredictionAPICalls.getInstance(getContext()).getRequestQueue();
        request.setTag(TAG);
        requestQueue.add(request);
    }

    private void setEmptyMatches() {

        // Empty list and a click listener that does nothing, so the list shows no rows and ignores
        // taps.
        final List<Object> items = new ArrayList<Object>();
        final CardsOnClickListener onClickListener = matchId -> {
        };
        final MatchesAdapter adapter = new MatchesAdapter(items, getActivity(), onClickListener, "ALL_MATCHES");
        recyclerView.setAdapter(adapter);
    }

    private void displayTopTeams(final Match match) {
        // Without a connection only the alert is shown and no screen is opened.
        if (!ConnectivityChecker.checkConnection(this.getActivity())) {
            showConnectionAlert();
            return;
        }
        final Intent intent = new Intent(getActivity(), TeamsActivity.class);
        // The whole Match travels as an intent extra, and the from extra carries top_teams for the
        // receiving screen.
        intent.putExtra("Match", match);
        intent.putExtra("from", "top_teams");
        startActivity(intent);
    }

    /**
     * Long snackbar on the given anchor view, styled by SnackbarHelper.
     */
    private void showMessage(final View view, final String message) {
        final Snackbar snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(this.getActivity(), snackbar);
        snackbar.show();
    }

    private void showAlerts(final String title, final String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(getResources().getDrawable(R.drawable.ic_need_attention))
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }

    private void showTeamsNotAvailable(final View view) {
        final Snackbar snackbar = Snackbar
                .make(view, "Top teams for this match will be available soon. Stay tuned!", Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(this.getActivity(), snackbar);
        snackbar.show();
    }

    /**
     * The RETRY action calls displayRequestTeams again with the same match, so the connectivity
     * and sign-in checks run again too.
     */
    private void showRetrieveAmountRetry(final View view, final Match match) {
        final Snackbar snackbar = Snackbar
                .make(view, "Can't retrieve teams. Please retry in 10 seconds.", Snackbar.LENGTH_LONG);
        snackbar.setAction("RETRY", view1 -> displayRequestTeams(match));
        SnackbarHelper.configSnackbar(this.getActivity(), snackbar);
        snackbar.show();
    }

    private void displayRequestTeams(final Match match) {
        if (!ConnectivityChecker.checkConnection(this.getActivity())) {
            showConnectionAlert();
            return;
        }

        // Signed-out users get the login dialog, and no request is sent.
        if (!Authentication.isSignedIn()) {
            TeamsLoginDialog.display(getActivity().getSupportFragmentManager());
        } else {

            // Shown for the allowance request and hidden first thing in both listeners.
            progressBar.setVisibility(View.VISIBLE);
            // MessageFormat fills {0} with the user ID and {1} with the match ID in the configured
            // URL pattern.
            final String url = MessageFormat.format(ConfigData.getConfig("orderAmountV2", "https://api.matches.example/staging/order/v2/amount/{0}/{1}"), Authentication.getUserId(), match.getId());

            final JsonArrayRequest request = new JsonArrayRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(final JSONArray response) {

                            // Hidden before parsing, so it also goes away when the parse throws.
                            progressBar.setVisibility(View.GONE);
                            try {
                                final Gson gson = new GsonBuilder().create();
                                final Type targetClassType = new TypeToken<List<Amount>>() {
                                }.getType();
                                final List<Amount> amounts = gson.fromJson(response.toString(), targetClassType);
                                // The assign dialog opens when any of one or two returned
                                // allowances still permits teams. Example: two entries with
                                // allowed teams 0 and 2 open it, while a single entry with 0 does
                                // not. Lists of any other size always go to the limit branch.
                                if ((amounts.size() == 2 && (amounts.get(0).getAllowedTeams() > 0 || amounts.get(1).getAllowedTeams() > 0)) || (amounts.size() == 1 && amounts.get(0).getAllowedTeams() > 0)) {
                                    AssignTeamsBottomDialogFragment.newInstance(match, amounts, "orderTeams").show(getActivity().getSupportFragmentManager(), "AssignTeamsBottomDialogFragment");
                                } else {
                                    Log.e(TAG, "maximum teams limit reached for " + match.getId());

                                    String message = null;
                                    // With two entries the message names the SL and GL leagues,
                                    // found by league rather than by position; otherwise it uses
                                    // the first entry's maximum. An empty list makes get(0) throw,
                                    // and the catch turns that into the retry snackbar.
                                    if (amounts.size() == 2) {
                                        final Amount amountSL = getAmount(amounts, "SL");
                                        final Amount amountGL = getAmount(amounts, "GL");
                                        message = "We are currently limiting " + amountSL.getMaximumAllowedTeams() + " small league teams and " + amountGL.getMaximumAllowedTeams() + " grand league teams for a match.";
                                    } else {

                                        message = "We are currently limiting " + amounts.get(0).getMaximumAllowedTeams() + " teams for a match.";
                                    }
                                    showAlerts("Teams limit reached", message);
                                }
                            } catch (final Exception e) {
                                // Parse errors and any exception while building the message fall
                                // back to the retry snackbar.
                                Log.e(TAG, "Can't assign teams.Retry in 10 seconds" + e);
                                showRetrieveAmountRetry(recyclerView, match);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            progressBar.setVisibility(View.GONE);
                            Log.e(TAG, "Can't assign teams.Retry in 10 seconds" + String.valueOf(error));
                            // An auth failure first tries to recover the session. On success the
                            // team request runs again for the stored match and picks up the
                            // current token in its header; on failure the user is signed out.
                            if (error instanceof AuthFailureError) {
                                Log.i(TAG, "Failed to assign teams , recreating session");
                                currentMatch = match;
                                // Both callbacks post to the UI thread because they touch views
                                // and start activities.
                                final CallBack onSuccess = () -> {
                                    ThreadUtils.runOnUiThread(() -> {
                                        displayRequestTeams(currentMatch);
                                    });
                                };

                                final CallBack onFailure = () -> {
                                    ThreadUtils.runOnUiThread(() -> {
                                        showMessage(recyclerView, "Session timed out. Please login again.");
                                        signOut();
                                    });
                                };

                                // onFailure is passed for both failure callbacks, so either
                                // failure outcome signs the user out.
                                Authentication.findCurrentSession(onSuccess, onFailure, onFailure);
                            } else {
                                showRetrieveAmountRetry(recyclerView, match);
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", Authentication.getAccessToken());
                    return headers;
                }
            };

            requestQueue = PredictionAPICalls.getInstance(getContext()).getRequestQueue();
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Linear search by league name, ignoring case; returns null for a null list or when no entry
     * matches.
     */
    private Amount getAmount(final List<Amount> amounts, final String league) {
        if (amounts == null) {
            return null;
        }

        for (final Amount amount : amounts) {
            if (league.equalsIgnoreCase(amount.getLeague())) {
                return amount;
            }
        }
        return null;
    }

    /**
     * Clears the session, opens the login screen and finishes the host activity, so back does not
     * return here.
     */
    private void signOut() {
        Authentication.signOut();
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    private void addBannerAds() {
        final Context context = getContext();
        final String bannerId = ConfigData.getConfig("googleBannerAdUnitId", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Example with 10 items: i=7 inserts one ad (11 items), then i=15 exceeds 11 and the loop
        // stops. The bound is <=, so an index equal to the size appends: with 14 items the second
        // ad goes to index 15, the last slot. Shorter lists, even empty ones, get one ad at the
        // end.
        if (recyclerViewItems.size() >= ITEMS_PER_AD) {
            for (int i = ITEMS_PER_AD - 1; i <= recyclerViewItems.size(); i += ITEMS_PER_AD) {
                final AdView adView = new AdView(context);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(bannerId);
                recyclerViewItems.add(i, adView);
            }
        } else {
            final AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(bannerId);
            recyclerViewItems.add(adView);
        }
    }

    /**
     * Sets up and loads the first banner ad in the item list.
     */
    private void loadBannerAd() {
        // Find the first ad in the items list.
        int firstAdIndex = 0;
        // If the list holds no ad, the index ends equal to the size and the call below returns at
        // once.
        for (final Object item : recyclerViewItems) {
            if (item instanceof AdView) {
                break;
            }
            firstAdIndex++;
        }
        // Load the first ad in the items list.
        loadBannerAd(firstAdIndex);
    }

    /**
     * Loads one ad and, from its listener, the ad ITEMS_PER_AD positions later, so ads load one
     * after another. The chain stops at the first index that is past the end or does not hold an
     * AdView.
     */
    private void loadBannerAd(final int index) {

        if (index >= recyclerViewItems.size()) {
            return;
        }

        final Object item = recyclerViewItems.get(index);
        // A Match at that position also ends the chain.
        if (!(item instanceof AdView)) {
            return;
        }

        final AdView adView = (AdView) item;

        // Set an AdListener on the AdView to wait for the previous banner ad
        // to finish loading before loading the next ad in the items list.
        adView.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The previous banner ad loaded successfully, call this method again to
                        // load the next ad in the items list.
                        loadBannerAd(index + ITEMS_PER_AD);
                    }

                    @Override
                    public void onAdFailedToLoad(final LoadAdError loadAdError) {
                        // The previous banner ad failed to load. Call this method again to load
                        // the next ad in the items list.
                        Log.e(
                                "MainActivity",
                                "The previous banner ad failed to load with error: "
                                        + String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage())
                                        + ". Attempting to"
                                        + " load the next banner ad in the items list.");
                        // A failure continues the chain just as a success does, so one failed ad
                        // does not stop the later ones from loading.
                        loadBannerAd(index + ITEMS_PER_AD);
                    }
                });

        // Load the banner ad.
        adView.loadAd(new AdRequest.Builder().build());
    }
}
