/*
 * Shows the first intro page. Its header and body text come from ConfigData.getConfig, each call
 * given a key and the text shipped with the app. A MotionLayout transition plays when the host
 * calls animate after the page is selected, and onPause sends it back to its start so the next
 * animate call replays it.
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

public class WelcomePage1Fragment extends Fragment implements Animate {

    /**
     * Null until onViewCreated runs; animate and onPause check it so calls made before the view
     * exists do nothing.
     */
    private MotionLayout page1;

    // the fragment initialization parameter
    private static final String ARG_TITLE = "title";

    private String title;

    private TextView pageHeader, pageText;

    public WelcomePage1Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Parameter 1.
     * @return A new instance of fragment WelcomePage1Fragment.
     */
    public static WelcomePage1Fragment newInstance(String title) {
        // The title is put in the arguments Bundle rather than a constructor so the framework can
        // restore it when it recreates the fragment through the empty constructor.
        WelcomePage1Fragment fragment = new WelcomePage1Fragment();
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
        return inflater.inflate(R.layout.fragment_welcome_page1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        page1 = view.findViewById(R.id.welcome_page1);
        pageHeader = view.findViewById(R.id.welcome_page1_header);
        pageText = view.findViewById(R.id.welcome_page1_text);

        String header = ConfigData.getConfig("page1Header", "Matches");
        String text = ConfigData.getConfig("page1Text",
                "Our predictions are fast and accurate than doing it by yourself. Predictions are done based on player’s recent form, research about the pitch condition and toss details..");
        pageHeader.setText(header);
        pageText.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (page1 != null) {
            // A page swiped away mid-animation starts again from its first frame when it is shown
            // next.
            page1.transitionToStart();
        }
    }

    @Override
    public void animate() {
        if (page1 != null) {
            (new Handler()).postDelayed(() -> page1.transitionToEnd(), 500);
        }
    }
}
