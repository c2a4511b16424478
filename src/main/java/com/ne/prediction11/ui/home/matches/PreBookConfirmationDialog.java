/*
 * A full-screen confirmation dialog that reports how many small-league and grand-league teams were
 * pre-booked and plays a check mark animation. The two counts go into the argument bundle in
 * display, are read back in onCreate and are applied to the views in onViewCreated. Each league
 * row is shown only when its count is above zero, with its label made singular or plural to match.
 * The close icon dismisses the dialog.
 */
package com.ne.prediction11.ui.home.matches;

import android.app.Dialog;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.ne.prediction11.R;

public class PreBookConfirmationDialog extends DialogFragment {
    public static final String TAG = "pre_book_dialog";
    /**
     * Bundle keys shared by the private constructor, which writes them, and onCreate, which reads
     * them back.
     */
    private static final String ARG_SMALL_LEAGUE_TEAMS = "smallLeagueTeams";
    private static final String ARG_GRAND_LEAGUE_TEAMS = "grandLeagueTeams";
    private ImageView closeButton, done;
    /**
     * A count of zero or less hides the matching row in onViewCreated.
     */
    private int smallLeagueTeams;
    private int grandLeagueTeams;
    private LinearLayout smallLeagueTeamsWindow;
    private LinearLayout grandLeagueTeamsWindow;
    private TextView smallLeagueCountText, grandLeagueCountText;
    private TextView smallLeagueText, grandLeagueText;
    /**
     * Only one of these two is set, depending on whether the ImageView's drawable is the
     * support-library or the platform animated vector class.
     */
    private AnimatedVectorDrawableCompat animatedVectorDrawableCompat;
    private AnimatedVectorDrawable animatedVectorDrawable;

    public static PreBookConfirmationDialog display(FragmentManager fragmentManager, int smallLeagueTeams, int grandLeagueTeams) {
        final PreBookConfirmationDialog confirmationDialog = new PreBookConfirmationDialog(smallLeagueTeams, grandLeagueTeams);
        confirmationDialog.show(fragmentManager, TAG);
        return confirmationDialog;
    }

    /**
     * Needed by the framework to recreate the fragment; the counts then come from the restored
     * arguments, not from constructor parameters.
     */
    public PreBookConfirmationDialog() {
    }

    /**
     * The counts are stored in the arguments so they outlive recreation; display is the only
     * caller.
     */
    private PreBookConfirmationDialog(int smallLeagueTeams, int grandLeagueTeams) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_SMALL_LEAGUE_TEAMS, smallLeagueTeams);
        arguments.putInt(ARG_GRAND_LEAGUE_TEAMS, grandLeagueTeams);
        setArguments(arguments);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        // getInt returns 0 when a key is absent, and 0 hides the row.
        smallLeagueTeams = arguments.getInt(ARG_SMALL_LEAGUE_TEAMS);
        grandLeagueTeams = arguments.getInt(ARG_GRAND_LEAGUE_TEAMS);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenTransparentDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide_Fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.pre_book_confirmation_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton = view.findViewById(R.id.pre_book_close);
        smallLeagueTeamsWindow = view.findViewById(R.id.small_league_confirmation);
        grandLeagueTeamsWindow = view.findViewById(R.id.grand_league_confirmation);
        smallLeagueCountText = view.findViewById(R.id.small_league_count);
        grandLeagueCountText = view.findViewById(R.id.grand_league_count);
        smallLeagueText = view.findViewById(R.id.small_league_text);
        grandLeagueText = view.findViewById(R.id.grand_league_text);

        done = view.findViewById(R.id.done);

        // Worked cases: 1 shows "1" with "Small League Team"; 3 shows "3" with "Small League
        // Teams"; 0 or -2 hides the whole row.
        if (smallLeagueTeams > 0) {
            smallLeagueTeamsWindow.setVisibility(View.VISIBLE);
            final String smallLeagueLabel = (smallLeagueTeams == 1) ? "Small League Team" : "Small League Teams";
            smallLeagueText.setText(smallLeagueLabel);
            smallLeagueCountText.setText(String.valueOf(smallLeagueTeams));

        } else {
            smallLeagueTeamsWindow.setVisibility(View.GONE);

        }

        // Same rule as the small league, so a count of 2 shows "2" with "Grand League Teams".
        if (grandLeagueTeams > 0) {
            grandLeagueTeamsWindow.setVisibility(View.VISIBLE);
            final String grandLeagueLabel = (grandLeagueTeams == 1) ? "Grand League Team" : "Grand League Teams";
            grandLeagueCountText.setText(String.valueOf(grandLeagueTeams));
            grandLeagueText.setText(grandLeagueLabel);
        } else {
            grandLeagueTeamsWindow.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(v -> dismiss());

        // Play the check mark animation on whichever drawable implementation is in use
        final Drawable drawable = done.getDrawable();
        // The two checks are independent, and the support-library class is not a subclass of the
        // platform class, so at most one of these branches starts an animation.
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            animatedVectorDrawableCompat = (AnimatedVectorDrawableCompat) drawable;
            animatedVectorDrawableCompat.start();
        }
        // Without a start call the drawable only shows its first frame.
        if (drawable instanceof AnimatedVectorDrawable) {
            animatedVectorDrawable = (AnimatedVectorDrawable) drawable;
            animatedVectorDrawable.start();
        }
    }
}
