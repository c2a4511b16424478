/*
 * Runs a three-page intro in a ViewPager2 that advances on its own. Each page selection fills the
 * progress bars and starts a 7-second CountDownTimer whose finish moves to the next page, wrapping
 * from the last back to the first. Selection also asks the shown fragment to play its animation
 * through Animate. onStart and onStop restart and cancel the one shared timer, and the get-started
 * button opens HomeActivity.
 */
package com.ne.prediction11.ui.home.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ne.prediction11.R;
import com.ne.prediction11.ui.framework.view.Animate;
import com.ne.prediction11.ui.home.HomeActivity;

/**
 * Activity to show users the intro screens of the Application, what user can do with the
 * match data
 */
public class WelcomeActivity extends FragmentActivity {

    /**
     * Must equal the number of fragments added in onCreate, since moveOn uses it to decide when to
     * wrap back to page 0.
     */
    private static final int NUM_PAGES = 3;

    private ViewPager2 viewPager;

    // The pager adapter, which provides the pages to the view pager widget.
    private ScreenSlidePagerAdapter pagerAdapter;

    /**
     * Starts at -1, which no page has, so the first selection of page 0 passes the same-page check
     * in setPageProgress.
     */
    private int currentProgress = -1;

    private ProgressBar progressBar1, progressBar2, progressBar3;
    private FloatingActionButton getStartedButton;

    /**
     * Only one timer exists at a time; setPageProgress cancels the old one before replacing it, so
     * two pages never advance the pager at once.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        viewPager = findViewById(R.id.pager);

        // Instantiate the PagerAdapter with the three welcome pages.
        pagerAdapter = new ScreenSlidePagerAdapter(this);
        pagerAdapter.addFragment(WelcomePage1Fragment.newInstance("welcome"));
        pagerAdapter.addFragment(WelcomePage2Fragment.newInstance("welcome"));
        pagerAdapter.addFragment(WelcomePage3Fragment.newInstance("welcome"));
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // setPageProgress reads the progress bar fields, so they must be assigned before
                // the pager reports its first selection.
                setPageProgress(position);
                Fragment fragment = pagerAdapter.getFragment(position);
                if (fragment != null && fragment instanceof Animate) {
                    ((Animate) fragment).animate();
                }
            }
        });
        progressBar1 = findViewById(R.id.welcome_progress_bar1);
        progressBar2 = findViewById(R.id.welcome_progress_bar2);
        progressBar3 = findViewById(R.id.welcome_progress_bar3);
        getStartedButton = findViewById(R.id.button_get_started);
        getStartedButton.setOnClickListener(view -> {
            launchHome();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The shown page's timer, cancelled in onStop, starts again from the beginning.
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Bars before the page are set to 100 and bars after it to 0, and the page's own bar is driven
     * by a new timer; a page outside 0 to 2 cancels the old timer and starts none.
     */
    private void setPageProgress(int page) {
        // Reselecting the shown page keeps its running timer instead of restarting the bar.
        if (currentProgress == page) {
            return;
        }

        currentProgress = page;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        ProgressBar pageBar = null;
        if (page == 0) {
            pageBar = progressBar1;
            progressBar2.setProgress(0);
            progressBar3.setProgress(0);
        } else if (page == 1) {
            pageBar = progressBar2;
            progressBar1.setProgress(100);
            progressBar3.setProgress(0);
        } else if (page == 2) {
            pageBar = progressBar3;
            progressBar1.setProgress(100);
            progressBar2.setProgress(100);
        }
        ProgressBar underWork = pageBar;
        if (underWork != null) {
            // Ticks every 50 ms over 7000 ms; with 3500 ms left the bar shows (7000 - 3500) /
            // 7000.0 * 100 = 50.
            mCountDownTimer = new CountDownTimer(7000, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                    underWork.setProgress((int) (((7000 - millisUntilFinished) / 7000.0) * 100));
                }

                @Override
                public void onFinish() {
                    // The last tick can leave the bar short of 100, so it is set to full before
                    // advancing.
                    underWork.setProgress(100);
                    // Changing the page fires onPageSelected, which starts the next page's timer,
                    // so the cycle continues with no extra call here.
                    moveOn();
                }
            };
            mCountDownTimer.start();
        }
    }

    private void moveOn() {
        // With NUM_PAGES 3, page 1 goes to 2 and page 2 wraps to 0.
        int newItem = viewPager.getCurrentItem() < NUM_PAGES - 1 ? viewPager.getCurrentItem() + 1 : 0;
        viewPager.setCurrentItem(newItem);
    }

    private void launchHome() {
        // This activity is not finished, so Back from HomeActivity returns to the intro.
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
    }
}
