/*
 * Supplies the pages of a tabbed allergen screen: position 0 builds a ProductAllergenFragment and
 * position 1 an AllergenFragment, with the tab count fixed by the caller. Each getItem call
 * constructs a new fragment.
 */
package com.quadarix.app.mono.allergens;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class AllergenPageAdapter extends FragmentStatePagerAdapter {
    int numOfTabs;

    public AllergenPageAdapter(FragmentManager fm, int numOfTabs) {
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
                return new ProductAllergenFragment();
            case 1:
                return new AllergenFragment();
            default:
                return null;
        }
    }
}
