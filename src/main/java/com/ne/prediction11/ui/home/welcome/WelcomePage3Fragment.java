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

/**
 * Shows the third intro page. Its header and body text come from ConfigData.getConfig, each call
 * given a key and the text shipped with the app. When the host selects this page it calls animate,
 * which runs the MotionLayout transition after 500 ms, and onPause rewinds that transition so each
 * visit replays it.
 */
public class WelcomePage3Fragment extends Fragment implements Animate {

    /**
     * Assigned in onViewCreated; until then animate and onPause skip their work because they check
     * it for null.
     */
    private MotionLayout page3;

    // the fragment initialization parameter
    private static final String ARG_TITLE = "title";

    private String title;

    private TextView pageHeader, pageText;

    public WelcomePage3Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Parameter 1.
     * @return A new instance of fragment WelcomePage3Fragment.
     */
    public static WelcomePage3Fragment newInstance(String title) {
        // Putting the title in the arguments Bundle lets the framework restore it when it rebuilds
        // this fragment with the empty constructor.
        WelcomePage3Fragment fragment = new WelcomePage3Fragment();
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
        return inflater.inflate(R.layout.fragment_welcome_page3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        page3 = view.findViewById(R.id.welcome_page3);
        pageHeader = view.findViewById(R.id.welcome_page3_header);
        pageText = view.findViewById(R.id.welcome_page3_text);

        String header = ConfigData.getConfig("page3Header", "Winnings");
        String text = ConfigData.getConfig("page3Text", "We help you to build your fantasy teams fast and accurate based on statistics. Check out our investment meter before you take investment decisions as it shows how confident we are on our predictions.");
        pageHeader.setText(header);
        pageText.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (page3 != null) {
            // Rewinding on pause means the transition replays from its first frame the next time
            // the page is selected.
            page3.transitionToStart();
        }
    }

    @Override
    public void animate() {
        if (page3 != null) {
            (new Handler()).postDelayed(() -> page3.transitionToEnd(), 500);
        }
    }
}
