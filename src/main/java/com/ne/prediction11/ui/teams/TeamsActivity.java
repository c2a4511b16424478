/*
 * Shows a match's teams, fetched as a JSON array from a configured URL: the signed-in user's
 * teams, sent with an Authorization header, or, when the "from" extra is "top_teams", top teams.
 * onCreate reads the Match extra, wires views, starts a countdown and builds the URL.
 * loadCustomerTeams fetches the teams, and swipe refresh and retry call it too. A response fills
 * teams, filters it by league code "SL" or "GL" and copies the result into recyclerViewItems, the
 * list TeamsAdapter shows, which the league tabs refill in place. When googleAds config is "true",
 * banners are inserted into that list and loaded in turn.
 */
package com.ne.prediction11.ui.teams;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.DreamTeam;
import com.ne.prediction11.data.model.Match;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.framework.view.AppBarStateChangeListener;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.framework.view.CardsOnClickListener;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.DateTimeUtils;
import com.ne.prediction11.utils.TeamDownload;
import com.ne.prediction11.utils.TeamsFinder;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamsActivity extends AppCompatActivity {

    private static final String TAG = "TeamsActivity";

    private Match match;
    private Toolbar toolbar;
    private LinearLayout emptyTeams;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private TextView matchTimer;
    private RecyclerView recyclerView;
    private LinearLayout smallLeagueActionBar;
    private LinearLayout grandLeagueActionBar;
    private TextView smallLeagueActionBarText;
    private TextView grandLeagueActionBarText;
    private View smallLeagueActionBarSelector;
    private View grandLeagueActionBarSelector;
    private LinearLayout leagueActionBar;
    private LinearLayout emptyLeagueTeams;
    private TextView emptyTeamsText;
    private TextView emptyTeamsTextDesc;
    private ImageView emptyTeamsImage;
    private ImageView emptyTopTeamsImage;
    private LinearLayout emptyTeamsGenericText;
    private LinearLayout emptyTeamsErrorText;
    private List<DreamTeam> teams;
    /**
     * League code, "SL" or "GL", that filters the user's teams; it only reaches its real starting
     * value at the toggleLeagueOption call in onCreate.
     */
    private String chosenLeague = "SL";
    /**
     * Teams of chosenLeague. In top-teams mode it is the same list object as teams, unfiltered,
     * and the league bar that would refill it is hidden.
     */
    private List<DreamTeam> chosenLeagueTeams;
    private Animation scaleUp;
    /**
     * True when the intent carried league_type; back then opens HomeActivity instead of returning.
     */
    private boolean fromAssignTeams;
    /**
     * Top-teams mode: other URL, no Authorization header, no league filter, no league bar and no
     * session recovery on auth failure.
     */
    private boolean showingTopTeams;
    private ImageView smallLeagueIcon;
    private ImageView grandLeagueIcon;
    private CountDownTimer timer;
    private LinearLayout matchTitle;
    private RecyclerView teamsLayout;
    private TeamsAdapter teamsAdapter;
    /**
     * Mixed DreamTeam and AdView items behind the adapter. It is replaced by a new list on each
     * load and cleared and refilled on each league switch; it is null until the first successful
     * response.
     */
    private List<Object> recyclerViewItems;
    /**
     * A banner takes every eighth slot, and the banner load chain steps by the same amount to
     * reach the next banner.
     */
    public static final int ITEMS_PER_AD = 8;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Built once in onCreate; every reload requests the same URL.
     */
    private String url;
    private boolean teamsPointsAvailable;
    /**
     * Kept so onDestroy can cancel this screen's tagged requests.
     */
    private RequestQueue requestQueue;
    private Button retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate; the Match extra must be present, as the header,
        // timer and URLs read it without a null check.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        match = intent.getParcelableExtra("Match");
        fromAssignTeams = (bundle != null) && bundle.containsKey("league_type");

        // The opposite of the wanted league is stored because toggleLeagueOption at the end of
        // view setup flips it back while painting the tabs: league_type "GL" stores "SL" and ends
        // as "GL"; no extras stores "GL" and ends as "SL". Extras without league_type give null,
        // which is not "SL", so the screen ends on "GL".
        String leagueType = ((bundle == null) ? "SL" : bundle.getString("league_type"));
        chosenLeague = ("SL".equalsIgnoreCase(leagueType) ? "GL" : "SL");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teams);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        toolbar = findViewById(R.id.teams_toolbar);
        emptyTeams = findViewById(R.id.empty_teams);
        teamsLayout = findViewById(R.id.teams);
        matchTitle = findViewById(R.id.match_title);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        collapsingToolbarLayout = findViewById(R.id.teams_expanded_toolbar);
        appBarLayout = findViewById(R.id.teams_app_bar_layout);
        // Only the fully collapsed and fully expanded states change the title; collapsed sets a
        // single space, and any other state keeps the current title.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.COLLAPSED) {
                    collapsingToolbarLayout.setTitle(" ");
                } else if (state == State.EXPANDED) {
                    String title = match.getTeamA() + " VS " + match.getTeamB();
                    collapsingToolbarLayout.setTitle(title);
                }
            }
        });

        matchTimer = findViewById(R.id.match_timer);
        emptyTeamsImage = findViewById(R.id.ic_no_team);
        emptyTopTeamsImage = findViewById(R.id.ic_no_top_teams);

        emptyTeamsText = findViewById(R.id.empty_teams_text);
        emptyTeamsTextDesc = findViewById(R.id.empty_teams_text_desc);
        smallLeagueActionBarText = findViewById(R.id.small_league_action_bar_text);
        grandLeagueActionBarText = findViewById(R.id.grand_league_action_bar_text);

        smallLeagueActionBarSelector = findViewById(R.id.small_league_action_bar_selector);
        grandLeagueActionBarSelector = findViewById(R.id.grand_league_action_bar_selector);
        leagueActionBar = findViewById(R.id.league_action_bar);

        emptyLeagueTeams = findViewById(R.id.empty_league_teams);
        scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        smallLeagueIcon = findViewById(R.id.teams_small_league_icon);
        grandLeagueIcon = findViewById(R.id.teams_grand_league_icon);
        // Must follow the lookups of the tab text and selector views, which it recolours; it also
        // flips chosenLeague, giving the value traced above.
        toggleLeagueOption();

        if (timer != null) {
            timer.cancel();
        }
        long timeDifference = DateTimeUtils.duration(match.getStartTime());

        // A negative duration counts as a started match: the timer row is removed and the title
        // gets 10 pixels of top padding, the same state onFinish leaves.
        if (timeDifference < 0) {
            matchTimer.setText(" ");
            matchTimer.setVisibility(View.GONE);
            matchTitle.setPadding(0, 10, 0, 0);
        } else {
            // CountDownTimer passes the milliseconds remaining to onTick every 1000 ms.
            timer = new CountDownTimer(timeDifference, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Text is shown only when the formatter returns something non-empty; otherwise
                    // the previous text stays.
                    String text = DateTimeUtils.builtTimerText(millisUntilFinished);
                    if (text != null && !text.isEmpty()) {
                        matchTimer.setText(text + "left");
                        matchTimer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFinish() {
                    matchTimer.setText(" ");
                    matchTimer.setVisibility(View.GONE);
                    matchTitle.setPadding(0, 10, 0, 0);
                }
            }.start();
        }

        // Same view id as teamsLayout, so recyclerView and teamsLayout refer to one RecyclerView:
        // one gets the adapter, the other is shown and hidden.
        recyclerView = findViewById(R.id.teams);
        TextView teamATextView = findViewById(R.id.team_a_text_view);
        teamATextView.setText(match.getTeamA().getName());
        TextView teamBTextView = findViewById(R.id.team_b_text_view);
        teamBTextView.setText(match.getTeamB().getName());

        // True only when the "from" extra equals "top_teams", ignoring case; the next branch
        // repeats the same test.
        showingTopTeams = (bundle != null && bundle.containsKey("from") && "top_teams".equalsIgnoreCase(bundle.getString("from")));

        if (bundle != null && bundle.containsKey("from") && "top_teams".equalsIgnoreCase(bundle.getString("from"))) {
            // ConfigData returns the configured pattern or the second argument as fallback;
            // MessageFormat puts the match id in {0}.
            String urlPattern = ConfigData.getConfig("topTeams", "https://teams-api.example/staging/teams/{0}");
            this.url = MessageFormat.format(urlPattern, match.getId());
            // In this mode the timer row doubles as a label, with the top padding removed.
            matchTimer.setText("Our Top Teams");
            matchTimer.setVisibility(View.VISIBLE);
            matchTitle.setPadding(0, 0, 0, 0);
            emptyTeamsImage.setVisibility(View.GONE);
            emptyTopTeamsImage.setVisibility(View.VISIBLE);
            emptyTeamsTextDesc.setText("Top teams generated by us will appear here.");
        } else {
            emptyTeamsImage.setVisibility(View.VISIBLE);
            emptyTopTeamsImage.setVisibility(View.GONE);
            String urlPattern = ConfigData.getConfig("customerTeams", "https://teams-api.example/staging/teams/{0}/{1}");
            // User id goes into {0} and match id into {1}.
            this.url = MessageFormat.format(urlPattern, Authentication.getUserId(), match.getId());
            emptyTeamsTextDesc.setText("Teams you bought will appear here.");
        }

        // Points are shown only when the match flag is "T", ignoring case; the value goes to the
        // adapter and to the team dialog.
        teamsPointsAvailable = "T".equalsIgnoreCase(match.getFlag());
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_customer_teams);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // A pull reloads from the same URL; loadCustomerTeams turns the spinner on and each
        // response path turns it off.
        mSwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                    loadCustomerTeams();
                }
        );

        // With the bar hidden, neither tab listener can fire in top-teams mode.
        if (showingTopTeams) {
            leagueActionBar.setVisibility(View.GONE);
        }

        smallLeagueActionBar = findViewById(R.id.small_league_action_bar);
        // Tapping the tab already selected does nothing. toggleLeagueOption runs first because
        // toggleLeagueTeams filters by the updated chosenLeague.
        smallLeagueActionBar.setOnClickListener(view -> {
            if (!("SL".equalsIgnoreCase(chosenLeague))) {
                smallLeagueIcon.startAnimation(scaleUp);
                toggleLeagueOption();
                toggleLeagueTeams();
            }
        });

        grandLeagueActionBar = findViewById(R.id.grand_league_action_bar);
        grandLeagueActionBar.setOnClickListener(view -> {
            if (!("GL".equalsIgnoreCase(chosenLeague))) {
                grandLeagueIcon.startAnimation(scaleUp);
                toggleLeagueOption();
                toggleLeagueTeams();
            }
        });

        emptyTeamsGenericText = findViewById(R.id.empty_teams_general_text);
        emptyTeamsErrorText = findViewById(R.id.empty_teams_error_text);
        retry = findViewById(R.id.teams_retry);
        retry.setOnClickListener(v -> loadCustomerTeams());

        // Retry and the first load share loadCustomerTeams; it runs last so every view its
        // callbacks touch is already found.
        loadCustomerTeams();
    }

    @Override
    public void onResume() {
        // recyclerViewItems is null until the first successful load, so there may be no banners to
        // resume.
        if (recyclerViewItems != null) {
            for (Object item : recyclerViewItems) {
                if (item != null && item instanceof AdView) {
                    AdView adView = (AdView) item;
                    adView.resume();
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (recyclerViewItems != null) {
            for (Object item : recyclerViewItems) {
                if (item != null && item instanceof AdView) {
                    AdView adView = (AdView) item;
                    adView.pause();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stopping the countdown keeps onTick from writing to views after destruction.
        if (timer != null) {
            timer.cancel();
        }
        // Cancelled here and not in onStop, as nothing loads the teams again when the screen
        // comes back.
        if (requestQueue != null) {
            // cancelAll(TAG) drops only requests carrying this screen's tag, which
            // loadCustomerTeams sets on each request it queues.
            requestQueue.cancelAll(TAG);
        }
        destroyBannerAds();
        super.onDestroy();
    }

    private void toggleLeagueTeams() {
        // Before the first successful load chosenLeagueTeams is null and nothing happens. Banners
        // are destroyed before recyclerViewItems is cleared, since clearing drops the only
        // references to them. The adapter keeps this same list, so notifyDataSetChanged is enough
        // to redraw. An empty league shows emptyLeagueTeams, not the general emptyTeams view.
        if (chosenLeagueTeams != null) {
            chosenLeagueTeams.clear();
            destroyBannerAds();
            recyclerViewItems.clear();
            chosenLeagueTeams.addAll(TeamsFinder.findByLeague(teams, chosenLeague));
            recyclerViewItems.addAll(chosenLeagueTeams);

            if ("true".equalsIgnoreCase(ConfigData.getConfig("googleAds", "false"))) {
                addBannerAds();
                loadBannerAd();
            }

            teamsAdapter.notifyDataSetChanged();
            if (chosenLeagueTeams.isEmpty()) {
                teamsLayout.setVisibility(View.GONE);
                emptyLeagueTeams.setVisibility(View.VISIBLE);
            } else {
                teamsLayout.setVisibility(View.VISIBLE);
                emptyLeagueTeams.setVisibility(View.GONE);
            }
        }
    }

    private void toggleLeagueOption() {
        // "SL" becomes "GL" and any other value becomes "SL". The chosen tab gets the accent
        // selector and accent text, the other the light selector and grey text; both keep the
        // normal typeface.
        if ("SL".equalsIgnoreCase(chosenLeague)) {
            chosenLeague = "GL";
            grandLeagueActionBarSelector.setBackgroundResource(R.color.colorAccent);
            smallLeagueActionBarSelector.setBackgroundResource(R.color.colorAccentLight);
            smallLeagueActionBarText.setTextColor(getResources().getColor(R.color.grey_500));
            grandLeagueActionBarText.setTextColor(getResources().getColor(R.color.colorAccent));
            smallLeagueActionBarText.setTypeface(null, Typeface.NORMAL);
            grandLeagueActionBarText.setTypeface(null, Typeface.NORMAL);
        } else {
            chosenLeague = "SL";
            grandLeagueActionBarSelector.setBackgroundResource(R.color.colorAccentLight);
            smallLeagueActionBarSelector.setBackgroundResource(R.color.colorAccent);
            smallLeagueActionBarText.setTextColor(getResources().getColor(R.color.colorAccent));
            grandLeagueActionBarText.setTextColor(getResources().getColor(R.color.grey_500));
            grandLeagueActionBarText.setTypeface(null, Typeface.NORMAL);
            smallLeagueActionBarText.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void showConnectionAlert() {
        // Non-cancellable dialog; OK only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    private void loadCustomerTeams() {
        // Check Connection
        if (!ConnectivityChecker.checkConnection(this)) {
            showConnectionAlert();
        }

        // The fetch goes ahead even without a connection, so a failure reaches the error listener.
        // Both listeners turn this spinner off.
        mSwipeRefreshLayout.setRefreshing(true);
        TeamsActivity context = this;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, response -> {
            try {
                emptyTeams.setVisibility(View.GONE);

                Gson gson = new GsonBuilder().create();
                Type listType = new TeamListTypeToken().getType();
                // TeamListTypeToken carries the List<DreamTeam> type Gson needs to build typed
                // elements; an empty JSON array gives an empty list.
                teams = gson.fromJson(response.toString(), listType);
                // Layout manager and animator are set again on every load.
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());

                // Reads the teams field at click time, so it looks up the latest response; the map
                // from TeamsFinder goes unchanged to the dialog.
                final CardsOnClickListener onClickListener = teamId -> {
                    Map<Integer, DreamTeam> selectedTeam = TeamsFinder.findById(teams, teamId);
                    displayTeam(selectedTeam, teamsPointsAvailable, showingTopTeams);
                };

                // If the current league has none of the user's teams, the other league is selected
                // once and refiltered. Example: chosenLeague "SL" with only GL teams ends on "GL"
                // with its tab repainted; with no teams in either, it ends on the other league,
                // empty.
                chosenLeagueTeams = showingTopTeams ? teams : TeamsFinder.findByLeague(teams, chosenLeague);
                if (!showingTopTeams && chosenLeagueTeams.isEmpty()) {
                    toggleLeagueOption();
                    chosenLeagueTeams = TeamsFinder.findByLeague(teams, chosenLeague);
                }

                // Each load builds a new list for a new adapter, rather than reusing the one
                // toggleLeagueTeams refills. The old list's banners are destroyed first.
                destroyBannerAds();
                recyclerViewItems = new ArrayList<>();
                recyclerViewItems.addAll(chosenLeagueTeams);
                // Banners only when the googleAds config equals "true", ignoring case; the default
                // is "false".
                if ("true".equalsIgnoreCase(ConfigData.getConfig("googleAds", "false"))) {
                    addBannerAds();
                    loadBannerAd();
                }

                // The new adapter holds recyclerViewItems itself, which is why toggleLeagueTeams
                // must change that list in place.
                teamsAdapter = new TeamsAdapter(recyclerViewItems, context, onClickListener, teamsPointsAvailable, showingTopTeams);
                recyclerView.setAdapter(teamsAdapter);

                // No teams at all shows the error text; teams that exist only outside the shown
                // league show the generic text instead.
                if (teams == null || teams.isEmpty()) {
                    teamsLayout.setVisibility(View.GONE);
                    emptyTeams.setVisibility(View.VISIBLE);
                    emptyTeamsGenericText.setVisibility(View.GONE);
                    emptyTeamsErrorText.setVisibility(View.VISIBLE);
                } else {
                    if (chosenLeagueTeams == null || chosenLeagueTeams.isEmpty()) {
                        teamsLayout.setVisibility(View.GONE);
                        emptyTeams.setVisibility(View.VISIBLE);
                        emptyTeamsGenericText.setVisibility(View.VISIBLE);
                    } else {
                        teamsLayout.setVisibility(View.VISIBLE);
                        emptyTeams.setVisibility(View.GONE);
                        emptyTeamsGenericText.setVisibility(View.GONE);
                    }
                    emptyTeamsErrorText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "Can't retrieve customer teams " + e);
                teamsLayout.setVisibility(View.GONE);
                emptyTeams.setVisibility(View.VISIBLE);
                emptyTeamsGenericText.setVisibility(View.GONE);
                emptyTeamsErrorText.setVisibility(View.VISIBLE);
                setEmptyTeams();
            }
            // Runs after both the normal path and the catch.
            mSwipeRefreshLayout.setRefreshing(false);
        }, error -> {
            Log.e(TAG, "Can't retrieve customer teams " + error);
            mSwipeRefreshLayout.setRefreshing(false);
            // Only an auth failure on the user-teams path tries to recover the session; top-teams
            // requests send no token, so they go straight to the error state.
            if (error instanceof AuthFailureError && !showingTopTeams) {
                Log.i(TAG, "Failed to authorise , recreating session");
                // Each callback posts its work with runOnUiThread, so it can be run from any
                // thread. signInRefresh repeats the whole load; signInRequired and sessionError
                // both show a message and sign out.
                CallBack signInRefresh = () -> runOnUiThread(() -> loadCustomerTeams());
                CallBack signInRequired = () -> runOnUiThread(() -> {
                    showMessage(recyclerView, "Session timed out. Please login again.");
                    signOut();
                });
                CallBack sessionError = () -> runOnUiThread(() -> {
                    showMessage(recyclerView, "Session timed out. Please login again.");
                    signOut();
                });
                Authentication.findCurrentSession(signInRefresh, signInRequired, sessionError);
            } else {
                teamsLayout.setVisibility(View.GONE);
                emptyTeams.setVisibility(View.VISIBLE);
                emptyTeamsGenericText.setVisibility(View.GONE);
                emptyTeamsErrorText.setVisibility(View.VISIBLE);
                setEmptyTeams();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (!showingTopTeams) {
                    headers.put("Authorization", Authentication.getAccessToken());
                }
                return headers;
            }
        };

        // Drawable names are "tm" plus the lowercased team id: id "IND" looks up tmind.
        // getIdentifier returns 0 when no drawable has that name. This runs on every load, not
        // only the first.
        int teamAResId = getBaseContext().getResources().getIdentifier("tm" + match.getTeamA().getId().toLowerCase(), "drawable", getBaseContext().getPackageName());
        int teamBResId = getBaseContext().getResources().getIdentifier("tm" + match.getTeamB().getId().toLowerCase(), "drawable", getBaseContext().getPackageName());

        ImageView teamAImageView = findViewById(R.id.team_a_image_view);
        ImageView teamBImageView = findViewById(R.id.team_b_image_view);
        teamAImageView.setImageResource(teamAResId);
        teamBImageView.setImageResource(teamBResId);

        PredictionAPICalls predictionAPICalls = PredictionAPICalls.getInstance(this);
        requestQueue = predictionAPICalls.getRequestQueue();
        // The tag is what onDestroy's cancelAll matches.
        jsonArrayRequest.setTag(TAG);
        requestQueue.add(jsonArrayRequest);
    }

    private void setEmptyTeams() {
        // Swaps in an adapter over a new empty list with a click listener that does nothing, so
        // stale cards are not shown in the error state; recyclerViewItems itself is left as it
        // was.
        List<Object> items = new ArrayList<>();
        CardsOnClickListener onClickListener = teamId -> {
        };
        TeamsAdapter adapter = new TeamsAdapter(items, this, onClickListener, teamsPointsAvailable, showingTopTeams);
        recyclerView.setAdapter(adapter);
    }

    private void signOut() {
        Authentication.signOut();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish removes this screen so back from the login screen does not return to it.
        finish();
    }

    private void showMessage(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(this, snackbar);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        // Opened with league_type, back starts HomeActivity instead of going back; finish runs
        // either way.
        if (fromAssignTeams) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull
            String[] permissions, @NonNull int[] grantResults) {
        // Only the storage permission's request code is handled. After a grant the user has to tap
        // again, because the download is not retried here.
        if (requestCode == TeamDownload.STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Please click again to download the team preview.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Permission needed to download the team preview.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void displayTeam(Map<Integer, DreamTeam> team, boolean pointsAvailable, boolean onlyTeam) {
        // onlyTeam receives showingTopTeams; the dialog is shown through the support fragment
        // manager.
        TeamDialog.display(getSupportFragmentManager(), team, pointsAvailable, onlyTeam);
    }

    /**
     * Destroys the banners of the current list before the list is refilled or replaced, and when
     * the screen is destroyed.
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

    private void addBannerAds() {
        // Ad unit id from config, with the second argument as fallback.
        String adUnitId = ConfigData.getConfig("googleBannerAdUnitId", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // With eight or more items a banner goes in at index 7, 15, 23 and so on; the bound is
        // re-read after each insert and uses <=, so a banner can land at the end. Example: 16
        // teams get banners at 7 and 15, leaving 7 teams, banner, 7 teams, banner, 2 teams; 15
        // teams also get two, the second at the end. Fewer than eight items, even none, get one
        // banner appended.
        if (recyclerViewItems.size() >= ITEMS_PER_AD) {
            for (int i = ITEMS_PER_AD - 1; i <= recyclerViewItems.size(); i += ITEMS_PER_AD) {
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(adUnitId);
                recyclerViewItems.add(i, adView);
            }
        } else {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            recyclerViewItems.add(adView);
        }
    }

    private void loadBannerAd() {
        // Index of the first banner, or the list size when there is none, which the overload
        // treats as nothing to load.
        int index = 0;
        for (Object item : recyclerViewItems) {
            if (item instanceof AdView) {
                break;
            }
            index++;
        }
        loadBannerAd(index);
    }

    private void loadBannerAd(final int index) {
        // Banners load one at a time: each finished load, success or failure, starts the one
        // ITEMS_PER_AD further on, matching the spacing from addBannerAds. The chain ends past the
        // end of the list or at an index that does not hold an AdView.
        if (index >= recyclerViewItems.size()) {
            return;
        }

        Object item = recyclerViewItems.get(index);
        if (item instanceof AdView) {
            final AdView adView = (AdView) item;

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    loadBannerAd(index + ITEMS_PER_AD);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failure is only logged; the chain still moves on so later banners still
                    // load.
                    String error =
                            String.format(
                                    "domain: %s, code: %d, message: %s",
                                    loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                    Log.e("MainActivity",
                            "The previous banner ad failed to load with error: "
                                    + error
                                    + ". Attempting to"
                                    + " load the next banner ad in the items list.");
                    loadBannerAd(index + ITEMS_PER_AD);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }
}
