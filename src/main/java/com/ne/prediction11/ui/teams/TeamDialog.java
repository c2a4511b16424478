/*
 * Shows one fantasy team in a full-screen dialog. display() creates the fragment, and the
 * constructor packs the team map and two flags into the arguments, which onCreate unpacks. onStart
 * stretches the window to fill the screen. onViewCreated takes the first map entry and turns it
 * into a TeamView with TeamsFinder. It then fills the title, the two team headers and the totals
 * line, and binds one wrapping flexbox RecyclerView per player type. The download button hands the
 * preview view to TeamDownload to be saved as a .jpg.
 */
package com.ne.prediction11.ui.teams;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.R;
import com.ne.prediction11.data.model.DreamTeam;
import com.ne.prediction11.data.model.PlayerType;
import com.ne.prediction11.data.model.TeamView;
import com.ne.prediction11.utils.StringUtils;
import com.ne.prediction11.utils.TeamDownload;
import com.ne.prediction11.utils.TeamsFinder;

import java.util.Map;

public class TeamDialog extends DialogFragment {

    /**
     * Fragment tag used by show(), so callers can look the dialog up in the FragmentManager.
     */
    public static final String TAG = "team_dialog";
    /**
     * The three argument keys must match between the private constructor, which writes them, and
     * onCreate, which reads them.
     */
    private static final String ARG_DREAM_TEAM = "dream_team";
    private static final String ARG_TEAMS_POINTS_AVAILABLE = "teams_points_available";
    private static final String ARG_SHOWING_TOP_TEAMS = "showing_top_teams";
    /**
     * Keyed by team number, which the title shows as a rank when showingTopTeams is set. Only the
     * first entry is displayed.
     */
    private Map<Integer, DreamTeam> dreamTeam;
    private boolean showingTopTeams;
    /**
     * Chooses only the label of the totals line. The value comes from getTotalUsedCredits either
     * way.
     */
    private boolean teamsPointsAvailable;

    /**
     * The fragment framework needs this public no-argument constructor to recreate the dialog, and
     * it then restores the saved arguments. An instance built directly with it has no arguments,
     * so requireArguments() in onCreate would throw.
     */
    public TeamDialog() {
    }

    /**
     * The values go into the arguments, which onCreate reads back into the fields, so a recreated
     * dialog shows the same team. DreamTeam is not Parcelable and travels as the same JSON the
     * backend sends.
     */
    private TeamDialog(Map<Integer, DreamTeam> dreamTeam, boolean areTeamsPointsAvailable, boolean showingTopTeams) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_DREAM_TEAM, new GsonBuilder().create().toJson(dreamTeam));
        arguments.putBoolean(ARG_TEAMS_POINTS_AVAILABLE, areTeamsPointsAvailable);
        arguments.putBoolean(ARG_SHOWING_TOP_TEAMS, showingTopTeams);
        setArguments(arguments);
    }

    /**
     * Returns the shown instance so the caller can keep it, for example to dismiss it later.
     */
    public static TeamDialog display(FragmentManager fragmentManager, Map<Integer, DreamTeam> dreamTeam, boolean areTeamsPointsAvailable, boolean showingTopTeams) {
        TeamDialog teamDialog = new TeamDialog(dreamTeam, areTeamsPointsAvailable, showingTopTeams);
        teamDialog.show(fragmentManager, TAG);
        return teamDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        // Gson writes Integer map keys as JSON strings. The TypeToken keeps the generic type so
        // the keys come back as Integer and the values as DreamTeam.
        dreamTeam = new GsonBuilder().create().fromJson(arguments.getString(ARG_DREAM_TEAM), new TypeToken<Map<Integer, DreamTeam>>() {
        }.getType());
        teamsPointsAvailable = arguments.getBoolean(ARG_TEAMS_POINTS_AVAILABLE);
        showingTopTeams = arguments.getBoolean(ARG_SHOWING_TOP_TEAMS);
        // The style is set here because it has to be in place before the dialog and its window are
        // created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() can return null, for example when the fragment is not shown as a dialog. In
        // that case the window is left alone.
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment adds the returned view itself.
        return inflater.inflate(R.layout.team_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty map makes next() throw NoSuchElementException. With several entries, only the
        // first one from the deserialized map's iteration is shown.
        Map.Entry<Integer, DreamTeam> entry = dreamTeam.entrySet().iterator().next();
        Integer teamNumber = entry.getKey();
        DreamTeam team = entry.getValue();
        TeamView teamView = TeamsFinder.prepareTeamData(team);
        ImageButton close = view.findViewById(R.id.close);
        close.setOnClickListener(l -> TeamDialog.this.dismiss());
        ImageButton download = view.findViewById(R.id.download);
        String titleHeader = null;
        if (this.showingTopTeams) {
            // For example, key 3 with valid flag 2 gives "Rank 3 and Team 2".
            titleHeader = "Rank "+teamNumber+" and Team "+team.getValidFlag();
        } else {
             // League type "Mega" with flag 1 gives "Mega Team 1". A null league type drops the
             // prefix and gives "Team 1".
             titleHeader = team.getLeagueType() != null ? team.getLeagueType()+" Team "+team.getValidFlag() : "Team "+team.getValidFlag();
        }
        // The preview view is captured by the download listener, and its contents are what gets
        // saved.
        View teamPreview = view.findViewById(R.id.team_preview);
        try {
            // The name joins both team names, the league type, "Team" and the valid flag, then
            // adds ".jpg". It must be built once here because the lambda below captures it.
            String fileName =
                    StringUtils.appender(teamView.getTeamA(), teamView.getTeamB(), team.getLeagueType(), "Team", String.valueOf(team.getValidFlag())) + ".jpg";
            // If building the name throws, this line is skipped and the button keeps no click
            // listener.
            download.setOnClickListener(l -> TeamDownload.downloadScreen(getActivity(), teamPreview, fileName));
        } catch (Exception e) {
            // download stays without a listener if the file name can't be built
        }
        TextView titleTxt = view.findViewById(R.id.team_window_title);
        titleTxt.setText(titleHeader);
        TextView teamATxt = view.findViewById(R.id.team_a_title);
        // The header is the team name with its player count in parentheses, for example "IND (6)".
        String teamATitle = teamView.getTeamA() + " (" + teamView.getTeamACount() + ")";
        teamATxt.setText(teamATitle);
        TextView teamBTxt = view.findViewById(R.id.team_b_title);
        String teamBTitle = teamView.getTeamB() + " (" + teamView.getTeamBCount() + ")";
        teamBTxt.setText(teamBTitle);
        TextView totalCredits = view.findViewById(R.id.total_credits);
        // The same number is shown under either label, "Total Points" or "Total Used Credits".
        if (teamsPointsAvailable) {
            String totalCreditsVal = "Total Points " + teamView.getTotalUsedCredits();
            totalCredits.setText(totalCreditsVal);
        } else {
            String totalCreditsVal = "Total Used Credits " + teamView.getTotalUsedCredits();
            totalCredits.setText(totalCreditsVal);
        }

        // Items run in rows, wrap onto new lines, are centred vertically and get equal space
        // around them. Each of the four lists needs its own manager because a LayoutManager can be
        // attached to only one RecyclerView.
        FlexboxLayoutManager wicketKeeperLayoutManager = new FlexboxLayoutManager(getContext());
        wicketKeeperLayoutManager.setFlexWrap(FlexWrap.WRAP);
        wicketKeeperLayoutManager.setFlexDirection(FlexDirection.ROW);
        wicketKeeperLayoutManager.setAlignItems(AlignItems.CENTER);
        wicketKeeperLayoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);
        RecyclerView wicketKeeperView = view.findViewById(R.id.wicketKeeperView);
        wicketKeeperView.setLayoutManager(wicketKeeperLayoutManager);
        wicketKeeperView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the list that getPlayersByType() maps to this player type.
        PlayerAdapter wicketKeeperAdapter = new PlayerAdapter(getContext(), teamView.getPlayersByType().get(PlayerType.WK));
        wicketKeeperView.setAdapter(wicketKeeperAdapter);

        // Same flexbox setup as above, for the PlayerType.BA list.
        FlexboxLayoutManager batsMenLayoutManager = new FlexboxLayoutManager(getContext());
        batsMenLayoutManager.setFlexWrap(FlexWrap.WRAP);
        batsMenLayoutManager.setFlexDirection(FlexDirection.ROW);
        batsMenLayoutManager.setAlignItems(AlignItems.CENTER);
        batsMenLayoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);
        RecyclerView batsMenView = view.findViewById(R.id.batsMenView);
        batsMenView.setLayoutManager(batsMenLayoutManager);
        batsMenView.setItemAnimator(new DefaultItemAnimator());
        PlayerAdapter batsMenAdapter = new PlayerAdapter(getContext(), teamView.getPlayersByType().get(PlayerType.BA));
        batsMenView.setAdapter(batsMenAdapter);

        // Same flexbox setup, for the PlayerType.AR list.
        FlexboxLayoutManager allRounderLayoutManager = new FlexboxLayoutManager(getContext());
        allRounderLayoutManager.setFlexWrap(FlexWrap.WRAP);
        allRounderLayoutManager.setFlexDirection(FlexDirection.ROW);
        allRounderLayoutManager.setAlignItems(AlignItems.CENTER);
        allRounderLayoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);
        RecyclerView allRounderView = view.findViewById(R.id.allRounderView);
        allRounderView.setLayoutManager(allRounderLayoutManager);
        allRounderView.setItemAnimator(new DefaultItemAnimator());
        PlayerAdapter allRounderAdapter = new PlayerAdapter(getContext(), teamView.getPlayersByType().get(PlayerType.AR));
        allRounderView.setAdapter(allRounderAdapter);

        // Same flexbox setup, for the PlayerType.BO list, the last of the four sections.
        FlexboxLayoutManager bowlerLayoutManager = new FlexboxLayoutManager(getContext());
        bowlerLayoutManager.setFlexWrap(FlexWrap.WRAP);
        bowlerLayoutManager.setFlexDirection(FlexDirection.ROW);
        bowlerLayoutManager.setAlignItems(AlignItems.CENTER);
        bowlerLayoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);
        RecyclerView bowlerView = view.findViewById(R.id.bowlerView);
        bowlerView.setLayoutManager(bowlerLayoutManager);
        bowlerView.setItemAnimator(new DefaultItemAnimator());
        PlayerAdapter bowlerAdapter = new PlayerAdapter(getContext(), teamView.getPlayersByType().get(PlayerType.BO));
        bowlerView.setAdapter(bowlerAdapter);
    }

}
