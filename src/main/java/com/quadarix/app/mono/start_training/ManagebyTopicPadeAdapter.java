/*
 * Supplies the by-topic screen's pages, with position 0 as UntrainedManagebyTopic and 1 as
 * UntrainedbyTopicAllFragment, and takes the count from the caller. Any other position yields
 * null, so the count passed in must not exceed two.
 */
package com.quadarix.app.mono.start_training;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ManagebyTopicPadeAdapter extends FragmentStatePagerAdapter
{
    int numOfTabs;
    public ManagebyTopicPadeAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.numOfTabs = NumOfTabs;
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
                return new UntrainedManagebyTopic();
            case 1:
                return  new UntrainedbyTopicAllFragment();
            default:
                return null;
        }

    }
}
