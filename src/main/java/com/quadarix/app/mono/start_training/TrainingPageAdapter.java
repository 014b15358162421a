/*
 * Supplies fragments for the two user tabs: position 0 is TrainedFragment and position 1 is
 * UntrainedFragment. A new instance is made each time the pager asks for a page, and the count
 * passed in sets how many pages exist.
 */
package com.quadarix.app.mono.start_training;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TrainingPageAdapter extends FragmentStatePagerAdapter {
    int numOfTabs;


    public TrainingPageAdapter(FragmentManager fm, int tabs) {
        super(fm);
        this.numOfTabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TrainedFragment();
            case 1:
                return new UntrainedFragment();
            default:
                // A count above two would reach this branch and hand the pager a null fragment.
                return null;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

}
