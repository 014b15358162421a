/*
 * Supplies fragments for the two topic tabs: position 0 is TrainedTpoicFragment and position 1 is
 * UntrainedbyTopicsFragment. A fresh instance is created on every request, and the tab count given
 * to the constructor sets the number of pages.
 */
package com.quadarix.app.mono.start_training;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TrainingbyTopicsAdapter extends FragmentStatePagerAdapter {

    int numOfTabs;

    public TrainingbyTopicsAdapter(FragmentManager fm, int tabs) {
        super(fm);
        this.numOfTabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TrainedTpoicFragment();
            case 1:
                return new UntrainedbyTopicsFragment();
            default:
                // A count above two would reach this branch, and the pager would get a null
                // fragment.
                return null;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

}
