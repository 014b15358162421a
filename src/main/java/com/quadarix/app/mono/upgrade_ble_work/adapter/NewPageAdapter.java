/*
 * Supplies the two tab pages for a ViewPager, creating a fresh fragment each time
 * FragmentStatePagerAdapter asks for one: products at position 0 and favourite products at
 * position 1.
 */
package com.quadarix.app.mono.upgrade_ble_work.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quadarix.app.mono.upgrade_ble_work.fragment.NewFavouriteProductFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.NewProductFragment;

public class NewPageAdapter extends FragmentStatePagerAdapter {
    int numOfTabs;

    /**
     * The context argument is not stored or used.
     */
    public NewPageAdapter(FragmentManager fm, int numOfTabs, Context context) {
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public int getCount() {
        // The count is taken as given, so any value above 2 makes getItem return null for
        // positions 2 and up.
        return numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new NewProductFragment();
            case 1:
                return new NewFavouriteProductFragment();
            default:
                return null;
        }
    }
}
