/*
 * Supplies the two pages of a FragmentPagerAdapter: position 0 builds an AMStorageFragment and
 * position 1 a PMStorageFragment. getCount reports two, so normal paging only asks for those
 * positions and never reaches the null return.
 */
package com.quadarix.app.mono.equipment_management;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class StoragePageAdapter extends FragmentPagerAdapter {
    public StoragePageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AMStorageFragment();
            case 1:
                return new PMStorageFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
