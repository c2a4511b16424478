/*
 * Shows the second intro page. Its header and body text come from ConfigData.getConfig, each call
 * given a key and the text shipped with the app. The host calls animate on selection to run a
 * MotionLayout transition after a short delay, and onPause returns that transition to its start so
 * it can replay.
 */
package com.ne.prediction11.ui.home.welcome;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;

import com.ne.prediction11.R;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.ui.framework.view.Animate;

public class WelcomePage2Fragment extends Fragment implements Animate {

    /**
     * Stays null until onViewCreated assigns it; both onPause and the delayed task in animate
     * check it first.
     */
    private MotionLayout page2;

    // the fragment initialization parameter
    private static final String ARG_TITLE = "title";

    private String title;

    private TextView pageHeader, pageText;

    public WelcomePage2Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Parameter 1.
     * @return A new instance of fragment WelcomePage2Fragment.
     */
    public static WelcomePage2Fragment newInstance(String title) {
        // The title travels in the arguments Bundle so it survives the framework recreating this
        // fragment through the empty constructor.
        WelcomePage2Fragment fragment = new WelcomePage2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_page2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        page2 = view.findViewById(R.id.welcome_page1);
        pageHeader = view.findViewById(R.id.welcome_page2_header);
        pageText = view.findViewById(R.id.welcome_page2_text);

        String header = ConfigData.getConfig("page2Header", "Teams");
        String text = ConfigData.getConfig("page2Text", "No need to spend hours and hours of looking at teams, players performance data. Team predictions and player selections are made by the powerful analysis.");
        pageHeader.setText(header);
        pageText.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (page2 != null) {
            // A page left mid-animation starts again from its first frame when it is shown next.
            page2.transitionToStart();
        }
    }

    @Override
    public void animate() {
        (new Handler()).postDelayed(() -> {
            if (page2 != null) {
                page2.transitionToEnd();
            }
        }, 500);
    }


}
