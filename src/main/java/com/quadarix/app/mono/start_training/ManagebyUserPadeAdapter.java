/*
 * Supplies the by-user screen's pages, with position 0 as UntrainedManagebyUser and 1 as
 * UntrainedbyUserAllFragment. Any other position yields null, so the tab count passed in must be
 * at most two. Because every page is reported as gone, the notifyDataSetChanged that
 * ManageByUserTab calls after a spinner pick rebuilds both pages.
 */
package com.quadarix.app.mono.start_training;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ManagebyUserPadeAdapter extends FragmentStatePagerAdapter
{
    int numOfTabs;
    public ManagebyUserPadeAdapter(FragmentManager supportFragmentManager, int tabCount) {
        super(supportFragmentManager);
        this.numOfTabs = tabCount;
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                return new UntrainedManagebyUser();
            case 1:
                return new UntrainedbyUserAllFragment();
            default:
                return null;
        }

    }

    // Forces the pages to be recreated whenever the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
