/*
 * Provides the two incident tabs to a ViewPager, creating the page fragment for each position.
 */
package com.quadarix.app.mono.occurrences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class IncidentPageAdapter extends FragmentStatePagerAdapter
{
    int numOfTabs;

    public IncidentPageAdapter(FragmentManager fm, int numofsubjects)
    {
        super(fm);
        this.numOfTabs = numofsubjects;
    }

    @Override
    public int getCount()
    {
        return numOfTabs;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Position 0 is the open list and 1 the closed list; any other position returns null, so
        // numOfTabs must not be more than 2.
        switch(position)
        {
            case 0:
                return new OpenFragment();
            case 1:
                return new CloseFragment();

        }
        return null;
    }
}
