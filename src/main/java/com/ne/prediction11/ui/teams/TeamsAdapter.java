/*
 * Feeds a RecyclerView from one list that mixes DreamTeam objects with Google AdView banners: each
 * position is first classified by getItemViewType, then built and bound by the matching holder.
 * Team rows turn a DreamTeam into a TeamView through TeamsFinder.prepareTeamData and show its
 * per-type player counts, a total, and captain and vice-captain badges coloured by side. Banner
 * rows host the AdView object itself, moving it out of any earlier parent first. A click on a team
 * card passes the bound team's sequence value to the CardsOnClickListener given by the caller.
 */
package com.ne.prediction11.ui.teams;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.ne.prediction11.R;
import com.ne.prediction11.data.model.DreamPlayer;
import com.ne.prediction11.data.model.DreamTeam;
import com.ne.prediction11.data.model.PlayerType;
import com.ne.prediction11.data.model.Role;
import com.ne.prediction11.data.model.TeamView;
import com.ne.prediction11.ui.framework.view.CardsOnClickListener;
import com.ne.prediction11.utils.TeamsFinder;

import java.util.List;
import java.util.Map;

/**
 * Uses the base RecyclerView.ViewHolder as its holder type so that one adapter can return both the
 * team holder and the banner holder.
 */
public class TeamsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked again in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int TEAM_ITEM_VIEW_TYPE = 0;
    private static final int BANNER_AD_VIEW_TYPE = 1;

    /**
     * Holds AdView and DreamTeam items in display order; the adapter reads this list and never
     * changes it, so its order also decides each team's rank.
     */
    private List<Object> dreamTeams;
    private Context context;
    private CardsOnClickListener onClickListener;
    /**
     * Chooses only the label shown before the total on each team row.
     */
    private boolean teamsPointsAvailable;
    /**
     * When true a row is titled by its rank, otherwise by the team's getValidFlag value.
     */
    private boolean showingTopTeams;

    public TeamsAdapter(List<Object> dreamTeams, Context context, CardsOnClickListener onClickListener, boolean teamsPointsAvailable, boolean showingTopTeams) {
        this.dreamTeams = dreamTeams;
        this.context = context;
        this.onClickListener = onClickListener;
        this.teamsPointsAvailable = teamsPointsAvailable;
        this.showingTopTeams = showingTopTeams;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not an AdView counts as a team row, so an item of another type gets a
        // team layout but stays blank when bound.
        Object recyclerViewItem = dreamTeams.get(position);
        if(recyclerViewItem instanceof AdView) {
            return BANNER_AD_VIEW_TYPE;
        }
        return TEAM_ITEM_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TEAM_ITEM_VIEW_TYPE) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View teamView = LayoutInflater.from(parent.getContext()).inflate(R.layout.teams_row_item, parent, false);
            holder = new ViewHolder(teamView, onClickListener);
        } else {
            View adViewContainer = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_ad_container, parent, false);
            holder = new AdViewHolder(adViewContainer);
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The type is worked out again from the position rather than from the holder, so both must
        // agree for the casts below to succeed.
        int viewType = getItemViewType(position);
        Object item = dreamTeams.get(position);

        if(viewType != TEAM_ITEM_VIEW_TYPE) {
            if(item instanceof AdView) {
                AdView adView = (AdView) item;
                AdViewHolder adViewHolder = (AdViewHolder) viewHolder;
                ViewGroup adCardView = (ViewGroup) adViewHolder.itemView;
                // A recycled container may still hold the banner it showed before, so it is
                // emptied first.
                if (adCardView.getChildCount() > 0) {
                    adCardView.removeAllViews();
                }
                // A view can have only one parent, so the AdView is detached from the container it
                // sat in before; without this addView would throw.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                // Add the banner ad to the ad view.
                adCardView.addView(adView);
            }
        } else {
            ViewHolder holder = (ViewHolder) viewHolder;
            if(item instanceof DreamTeam) {
                DreamTeam team = (DreamTeam) item;
                // The player counts and the captain and vice-captain lookups below all come from
                // this prepared TeamView.
                TeamView teamView = TeamsFinder.prepareTeamData(team);
                Map<PlayerType, List<DreamPlayer>> playersByType = teamView.getPlayersByType();

                // A type missing from the map counts as zero instead of failing on a null list.
                int wicketKeeperCount = playersByType.containsKey(PlayerType.WK) ? playersByType.get(PlayerType.WK).size() : 0;
                int batsmenCount = playersByType.containsKey(PlayerType.BA) ? playersByType.get(PlayerType.BA).size() : 0;
                int allRounderCount = playersByType.containsKey(PlayerType.AR) ? playersByType.get(PlayerType.AR).size() : 0;
                int bowlerCount = playersByType.containsKey(PlayerType.BO) ? playersByType.get(PlayerType.BO).size() : 0;

                // Stored on the holder because the card's click listener reads teamID at click
                // time, so it must follow each new binding.
                holder.teamID = team.getSequenceValue();

                // The rank is the team's place in the list, banner rows not counted, whichever
                // order the rows are bound in. It matches the rank TeamsFinder.findById gives the
                // team dialog.
                int teamRank = 0;
                // For items [team, ad, team] and position 2, the loop counts the teams at 0 and 2,
                // giving rank 2.
                for(int i = 0; i <= position; i++) {
                    if(dreamTeams.get(i) instanceof DreamTeam) {
                        teamRank++;
                    }
                }
                if(showingTopTeams) {
                    holder.teamIdTextView.setText("Rank " + teamRank);
                }
                else {
                    holder.teamIdTextView.setText("Team " + team.getValidFlag());
                }
                holder.wicketKeeperTextView.setText(String.valueOf(wicketKeeperCount));
                holder.batsMenTextView.setText(String.valueOf(batsmenCount));
                holder.allRounderTextView.setText(String.valueOf(allRounderCount));
                holder.bowlerTextView.setText(String.valueOf(bowlerCount));

                // Both branches show getTotalUsedCredits; only the title text depends on the flag.
                if(teamsPointsAvailable) {
                    holder.pointsTitleTextView.setText("Total Points : ");
                    holder.pointsTextView.setText(teamView.getTotalUsedCredits());
                }
                else {
                    holder.pointsTitleTextView.setText("Total Used Credits : ");
                    holder.pointsTextView.setText(teamView.getTotalUsedCredits());
                }

                Map<Role, DreamPlayer> playersByRole = teamView.getPlayersByRole();

                if(playersByRole != null) {
                    // Captain and vice-captain are each looked up by role and skipped when absent.
                    DreamPlayer captain = playersByRole.get(Role.C);
                    if(captain != null) {
                        // The side is taken from whether the match text starts with the player's
                        // team, e.g. getMatch "A vs B" with getTeam "A" picks the team-1 tag and
                        // black text, otherwise the alternate tag and white text.
                        boolean captainIsTeamA = captain.getMatch().startsWith(captain.getTeam());

                        if(captainIsTeamA) {
                            holder.captainBadgeTextView.setBackgroundResource(R.drawable.ic_team_1_tag);
                            holder.captainBadgeTextView.setTextColor(Color.BLACK);
                            holder.captainNameTextView.setText(captain.getName());
                        }
                        else {
                            holder.captainBadgeTextView.setBackgroundResource(R.drawable.ic_team_2_alt_tag);
                            holder.captainBadgeTextView.setTextColor(Color.WHITE);
                            holder.captainNameTextView.setText(captain.getName());
                        }
                    }
                    // Handled the same way as the captain, using the vice-captain views.
                    DreamPlayer viceCaptain = playersByRole.get(Role.VC);
                    if(viceCaptain != null) {
                        boolean vcIsTeamA = viceCaptain.getMatch().startsWith(viceCaptain.getTeam());

                        if(vcIsTeamA) {
                            holder.viceCaptainBadgeTextView.setBackgroundResource(R.drawable.ic_team_1_tag);
                            holder.viceCaptainBadgeTextView.setTextColor(Color.BLACK);
                            holder.viceCaptainNameTextView.setText(viceCaptain.getName());
                        }
                        else {
                            holder.viceCaptainBadgeTextView.setBackgroundResource(R.drawable.ic_team_2_alt_tag);
                            holder.viceCaptainBadgeTextView.setTextColor(Color.WHITE);
                            holder.viceCaptainNameTextView.setText(viceCaptain.getName());
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return dreamTeams.size();
    }

    /**
     * Holds only the inflated banner container; the AdView is added to it during binding.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View view) {
            super(view);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView teamIdTextView;
        private TextView wicketKeeperTextView;
        private TextView batsMenTextView;
        private TextView allRounderTextView;
        private TextView bowlerTextView;
        private CardView cardView;
        private TextView pointsTitleTextView;
        private TextView pointsTextView;
        private TextView captainBadgeTextView;
        private TextView captainNameTextView;
        private TextView viceCaptainBadgeTextView;
        private TextView viceCaptainNameTextView;
        /**
         * Set on every bind; null until the holder is first bound.
         */
        private String teamID;

        public ViewHolder(View teamView, CardsOnClickListener onClickListener) {
            super(teamView);
            teamIdTextView = teamView.findViewById(R.id.team_title);
            wicketKeeperTextView = teamView.findViewById(R.id.wicket_keeper_count);
            batsMenTextView = teamView.findViewById(R.id.batsmen_count);
            allRounderTextView = teamView.findViewById(R.id.all_rounder_count);
            bowlerTextView = teamView.findViewById(R.id.bowler_count);
            cardView = teamView.findViewById(R.id.card_view);
            // The listener is fixed once when the holder is created but reads the current teamID,
            // so a recycled holder reports whichever team it now shows.
            cardView.setOnClickListener(v -> onClickListener.onClick(teamID));
            pointsTextView = teamView.findViewById(R.id.team_points);
            pointsTitleTextView = teamView.findViewById(R.id.team_points_text);
            captainBadgeTextView = teamView.findViewById(R.id.captain_badge);
            captainNameTextView = teamView.findViewById(R.id.captain_name);
            viceCaptainBadgeTextView = teamView.findViewById(R.id.vice_captain_badge);
            viceCaptainNameTextView = teamView.findViewById(R.id.vice_captain_name);
        }
    }
}
