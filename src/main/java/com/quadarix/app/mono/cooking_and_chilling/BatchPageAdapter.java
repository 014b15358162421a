/*
 * Supplies the two batch tabs: position 0 builds a BatchOpenFragment and position 1 a
 * BatchCloseFragment.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class BatchPageAdapter extends FragmentStatePagerAdapter {
    /**
     * Page count as given by the caller; BatchSelectionTab passes its tab count. getItem builds
     * pages only for positions 0 and 1.
     */
    int numOfTabs;

    public BatchPageAdapter(FragmentManager fm, int numOfTabs, Context context) {
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new BatchOpenFragment();
            case 1:
                return new BatchCloseFragment();
            default:
                return null;
        }
    }

    // Forces the pages to be recreated whenever the data set changes
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
