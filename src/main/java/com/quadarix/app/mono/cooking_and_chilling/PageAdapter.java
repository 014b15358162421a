/*
 * Supplies the pages of a tab pager. Position 0 gets a new ProductFragment and position 1 a new
 * FavouriteProduct. getCount reports the tab count given to the constructor.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PageAdapter extends FragmentStatePagerAdapter {

    int numOfTabs;

    @SuppressWarnings("deprecation")
    public PageAdapter(FragmentManager fm, int numOfTabs, Context context){
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position){
            case 0:
                return new ProductFragment();
            case 1:
                return new FavouriteProduct();

            default:
                // Positions from 2 upward return null. getCount uses numOfTabs as given, so a
                // count above 2 makes the pager ask for those positions.
                return null;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
