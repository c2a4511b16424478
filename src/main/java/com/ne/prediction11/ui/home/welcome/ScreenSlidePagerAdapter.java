/*
 * Holds page fragments created up front and hands the same instances to ViewPager2 by position.
 * getItemCount reports how many were added, and getFragment lets the host reach a page's instance
 * again, returning null past the end instead of throwing.
 */
package com.ne.prediction11.ui.home.welcome;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class ScreenSlidePagerAdapter extends FragmentStateAdapter {

    /**
     * The order of addFragment calls sets the page order; position 0 is the first fragment added.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    public ScreenSlidePagerAdapter(FragmentActivity fa) {
        super(fa);
    }

    public void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
    }

    public Fragment getFragment(int position) {
        if (fragments != null && fragments.size() > position) {
            return fragments.get(position);
        }
        return null;
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return fragments != null ? fragments.size() : 0;
    }
}
