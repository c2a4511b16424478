/*
 * Binds a mixed list of match records and banner ads into a RecyclerView. getItemViewType picks
 * the row kind by checking whether an entry is an AdView, and onCreateViewHolder inflates either a
 * match row or an empty banner container. onBindViewHolder fills a match row in three parts: team
 * logos looked up by drawable name; a label, opacity and enabled state chosen from the match flag,
 * the list type and whether the match has started; and an investment meter shown or hidden. Each
 * match holder owns its own CountDownTimer and cancels it on rebind. A card click passes the bound
 * match id to the supplied listener.
 */
package com.ne.prediction11.ui.home.matches;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.ne.prediction11.R;
import com.ne.prediction11.data.model.Match;
import com.ne.prediction11.ui.framework.view.CardsOnClickListener;
import com.ne.prediction11.ui.framework.view.InvestmentMeterHelper;
import com.ne.prediction11.utils.DateTimeUtils;
import com.ne.prediction11.utils.MatchFinder;

import java.util.List;

public class MatchesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the values getItemViewType returns; any view type other than the ad type falls
     * into the match layout through the default case.
     */
    private static final int MATCH_ITEM_VIEW_TYPE = 0;
    private static final int BANNER_AD_VIEW_TYPE = 1;

    /**
     * Holds Match and AdView objects. An entry of any other type gets the match layout but is not
     * filled in, because binding checks for Match.
     */
    private List<Object> matches;
    private Context context;
    private CardsOnClickListener onClickListener;
    /**
     * Compared case-insensitively with "ALL_MATCHES". Any other value, null included, takes the
     * my-matches labels and behaviour.
     */
    private String type;

    public MatchesAdapter(List<Object> matches, Context context, CardsOnClickListener onClickListener, String type) {
        this.matches = matches;
        this.context = context;
        this.onClickListener = onClickListener;
        this.type = type;
    }

    @Override
    public int getItemViewType(int position) {

        if (matches.get(position) instanceof AdView) {
            return BANNER_AD_VIEW_TYPE;
        } else {
            return MATCH_ITEM_VIEW_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // default shares the match case, so an unknown view type still gets a match row holder.
        switch (viewType) {
            case MATCH_ITEM_VIEW_TYPE:
            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.matches_row_item, parent, false);
                return new ViewHolder(view, onClickListener);
            case BANNER_AD_VIEW_TYPE:
                View bannerLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.banner_ad_container, parent, false);
                return new AdViewHolder(bannerLayoutView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the record so it agrees with the holder created for this
        // position.
        int viewType = getItemViewType(position);
        Object record = matches.get(position);

        switch (viewType) {
            case MATCH_ITEM_VIEW_TYPE:
                if (record instanceof Match) {
                    ViewHolder matchHolder = (ViewHolder) holder;
                    Match match = (Match) record;
                    // The drawable name is "tm" followed by the lower-cased team id; for example,
                    // id "XYZ" looks up drawable "tmxyz". getIdentifier returns 0 when there is no
                    // such drawable.
                    int imageAResourceId = context.getResources().getIdentifier("tm" + match.getTeamA().getId().toLowerCase(), "drawable", context.getPackageName());
                    int imageBResourceId = context.getResources().getIdentifier("tm" + match.getTeamB().getId().toLowerCase(), "drawable", context.getPackageName());
                    // Set on every bind so that a recycled holder reports the match it shows now
                    // when clicked.
                    matchHolder.matchID = match.getId();
                    matchHolder.teamAImageView.setImageResource(imageAResourceId);
                    matchHolder.teamATextView.setText(match.getTeamA().getName());
                    matchHolder.teamBImageView.setImageResource(imageBResourceId);
                    matchHolder.teamBTextView.setText(match.getTeamB().getName());
                    matchHolder.tournamentName.setText(match.getTournamentName());
                    // Only the my-matches branch below uses this, to choose between the pre-booked
                    // and available labels.
                    boolean hasPreReg = match.getPreRegistrations() != null && !match.getPreRegistrations().isEmpty();
                    // A flag of "Y" or "T" (any case) keeps the row enabled whatever the start
                    // time. "Y" shows the meter; "T" hides it and picks its label from the list
                    // type.
                    if (match.getFlag() != null && ("Y".equalsIgnoreCase(match.getFlag()) || "T".equalsIgnoreCase(match.getFlag()))) {
                        matchHolder.contentHolder.setAlpha(1.0f);
                        matchHolder.contentHolder.setEnabled(true);
                        if ("Y".equalsIgnoreCase(match.getFlag())) {
                            matchHolder.teamsAvailableText.setText("Teams Available");
                            showInvestmentMeterAndLoad(matchHolder, match);
                        } else {
                            if ("ALL_MATCHES".equalsIgnoreCase(this.type)) {
                                matchHolder.teamsAvailableText.setText("Top Teams Available");
                            } else {
                                matchHolder.teamsAvailableText.setText("Teams Points Available");
                            }
                            hideInvestmentMeter(matchHolder);
                        }
                    } else {
                        // With any other flag, the all-matches list dims and disables a match once
                        // it has started. "Pre-Book Teams" appears only for a match that has not
                        // started and has pre-booking set to "Y".
                        if ("ALL_MATCHES".equalsIgnoreCase(this.type)) {
                            boolean showMeter = false;
                            if (!MatchFinder.matchYetToStart(match.getStartTime())) {
                                matchHolder.teamsAvailableText.setText(" ");
                                matchHolder.contentHolder.setAlpha(0.4f);
                                matchHolder.contentHolder.setEnabled(false);
                            } else {
                                if ("Y".equalsIgnoreCase(match.getPreBookEnabled())) {
                                    matchHolder.teamsAvailableText.setText("Pre-Book Teams");
                                } else {
                                    matchHolder.teamsAvailableText.setText(" ");
                                }
                                matchHolder.contentHolder.setAlpha(1.0f);
                                matchHolder.contentHolder.setEnabled(true);
                                showMeter = true;
                            }
                            // showMeter is true exactly when the match has not started yet.
                            if (showMeter) {
                                showInvestmentMeterAndLoad(matchHolder, match);
                            } else {
                                hideInvestmentMeter(matchHolder);
                            }
                        } else {
                            // In the my-matches list the row always stays enabled, and the meter
                            // appears only until the start time.
                            matchHolder.contentHolder.setAlpha(1.0f);
                            matchHolder.contentHolder.setEnabled(true);
                            if (hasPreReg) {
                                matchHolder.teamsAvailableText.setText("Teams Pre-Booked");
                            } else
                                matchHolder.teamsAvailableText.setText("Teams Available");
                            if (MatchFinder.matchYetToStart(match.getStartTime())) {
                                showInvestmentMeterAndLoad(matchHolder, match);
                            } else {
                                hideInvestmentMeter(matchHolder);
                            }
                        }
                    }

                    //Timer related changes
                    if (matchHolder.timer != null) {
                        // A recycled holder may still own a timer from the match it showed before;
                        // cancelling it stops that timer's ticks from writing into this row.
                        matchHolder.timer.cancel();
                    }

                    // A duration of zero or less is treated as a match that has already started,
                    // so no countdown is created.
                    long duration = DateTimeUtils.duration(match.getStartTime());
                    // For example, if the start time has passed and the flag is "T", the label
                    // reads "Match Completed" and the timer text is cleared; any other flag shows
                    // "Match in Progress".
                    if (duration <= 0) {
                        matchHolder.timerLayout.setVisibility(View.VISIBLE);
                        if ("T".equalsIgnoreCase(match.getFlag())) {
                            matchHolder.timerLabel.setText("Match Completed");
                        } else {
                            matchHolder.timerLabel.setText("Match in Progress");
                        }
                        matchHolder.timerText.setText("");
                        matchHolder.timerText.setVisibility(View.VISIBLE);
                    } else {
                        // Ticks every 1000 ms until the start time. A duration of 90,000 ms gives
                        // about 90 ticks, each formatting the remaining milliseconds. The timer is
                        // kept on the holder so the next bind can cancel it.
                        matchHolder.timer = new CountDownTimer(duration, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                String displayText = DateTimeUtils.builtTimerText(millisUntilFinished);
                                // A null or empty formatted text skips the update and leaves
                                // whatever the row already shows.
                                if (displayText != null && !displayText.isEmpty()) {
                                    matchHolder.timerLayout.setVisibility(View.VISIBLE);
                                    matchHolder.timerLabel.setText("Match Starts in");
                                    matchHolder.timerText.setText(displayText);
                                    matchHolder.timerText.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFinish() {
                                // When the countdown ends, the row switches to the started state.
                                // As at bind time, a row flagged "Y" or "T" keeps its label and
                                // stays enabled, and others are dimmed only in the all-matches list.
                                matchHolder.timerLayout.setVisibility(View.VISIBLE);
                                matchHolder.timerLabel.setText("Match in progress");
                                matchHolder.timerText.setText(" ");
                                if (!"Y".equalsIgnoreCase(match.getFlag()) && !"T".equalsIgnoreCase(match.getFlag())) {
                                    matchHolder.teamsAvailableText.setText(" ");
                                    if ("ALL_MATCHES".equalsIgnoreCase(type)) {
                                        matchHolder.contentHolder.setAlpha(0.4f);
                                        matchHolder.contentHolder.setEnabled(false);
                                    }
                                }
                            }
                        }.start();
                    }
                }
                break;
            case BANNER_AD_VIEW_TYPE:
                // A View can have only one parent, so the container is emptied and the ad is
                // detached from any earlier container first; otherwise addView throws
                // IllegalStateException.
                if (record instanceof AdView) {
                    AdView adView = (AdView) record;
                    ViewGroup bannerLayout = (ViewGroup) holder.itemView;
                    if (bannerLayout.getChildCount() > 0) {
                        bannerLayout.removeAllViews();
                    }
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    bannerLayout.addView(adView);
                }
                break;
        }
    }

    /**
     * The meter replaces the team separator. Every match bind calls exactly one of these two
     * helpers, so exactly one of the two views is visible afterwards.
     */
    private void showInvestmentMeterAndLoad(ViewHolder matchHolder, Match match) {
        matchHolder.investmentMeterView.setVisibility(View.VISIBLE);
        matchHolder.teamSeparator.setVisibility(View.GONE);
        // A fresh drawable is fetched on each bind. The cast requires investment_meter to be a
        // layer drawable, or it throws ClassCastException. The match's investment scale and the
        // value 100 are passed to InvestmentMeterHelper.
        LayerDrawable layerDrawableInvestMeter = (LayerDrawable) context.getDrawable(R.drawable.investment_meter);
        InvestmentMeterHelper.moveInvestmentMeter(layerDrawableInvestMeter, matchHolder.investmentMeterView, match.getInvestmentScale(), 100);
    }

    private void hideInvestmentMeter(ViewHolder matchHolder) {
        matchHolder.investmentMeterView.setVisibility(View.GONE);
        matchHolder.teamSeparator.setVisibility(View.VISIBLE);
    }


    @Override
    public int getItemCount() {
        // The count includes ad entries, because ads and matches share the one list.
        return matches.size();
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private String matchID;
        private TextView tournamentName;
        private ImageView teamAImageView;
        private ImageView teamBImageView;
        private TextView teamATextView;
        private TextView teamBTextView;
        private CardView cardView;
        private TextView timerLabel;
        private TextView timerText;
        private LinearLayout timerLayout;
        private LinearLayout contentHolder;
        private ImageView investmentMeterView;
        private AppCompatTextView teamSeparator;
        private TextView teamsAvailableText;

        /**
         * The countdown created by the last bind, or null if that bind found the match already
         * started; it is cancelled before the next bind creates a new one.
         */
        private CountDownTimer timer;

        public ViewHolder(View view, CardsOnClickListener onClickListener) {
            super(view);
            tournamentName = view.findViewById(R.id.tournament_name);
            teamAImageView = view.findViewById(R.id.team_a_image_view);
            teamATextView = view.findViewById(R.id.team_a_text_view);
            teamBImageView = view.findViewById(R.id.team_b_image_view);
            teamBTextView = view.findViewById(R.id.team_b_text_view);
            cardView = view.findViewById(R.id.card_view);
            // The lambda reads matchID when the card is clicked, not when the holder is built, so
            // it reports the match that was bound last.
            cardView.setOnClickListener(v -> onClickListener.onClick(matchID));
            timerLabel = view.findViewById(R.id.timerLabel);
            timerText = view.findViewById(R.id.timerText);
            teamsAvailableText = view.findViewById(R.id.teams_available_text);
            timerLayout = view.findViewById(R.id.timerLayout);
            contentHolder = view.findViewById(R.id.content_holder);
            investmentMeterView = view.findViewById(R.id.mainIvInvestmentMeter);
            teamSeparator = view.findViewById(R.id.team_separator);
        }
    }

}
