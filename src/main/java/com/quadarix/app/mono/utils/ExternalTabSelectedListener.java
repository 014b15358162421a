package com.quadarix.app.mono.utils;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Moves the ViewPager to the item number given by the tab when c is called. a and b do nothing.
 */
public class ExternalTabSelectedListener implements TabLayout.d_2 {

    ViewPager viewPager;

    /**
     * Private so that every instance is built with a ViewPager.
     */
    private ExternalTabSelectedListener() {
    }

    @Override
    public void c(TabLayout.g_2 tab) {
        viewPager.setCurrentItem(tab.f());
    }

    @Override
    public void a(TabLayout.g_2 tab) {

    }

    @Override
    public void b(TabLayout.g_2 tab) {

    }


    public ExternalTabSelectedListener(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
