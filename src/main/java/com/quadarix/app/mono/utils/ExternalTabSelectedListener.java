package com.quadarix.app.mono.utils;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Moves the ViewPager to the item number given by the tab when a tab is selected. Unselect and reselect do nothing.
 */
public class ExternalTabSelectedListener implements TabLayout.OnTabSelectedListener {

    ViewPager viewPager;

    /**
     * Private so that every instance is built with a ViewPager.
     */
    private ExternalTabSelectedListener() {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    public ExternalTabSelectedListener(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
