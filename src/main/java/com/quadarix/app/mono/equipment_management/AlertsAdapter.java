/*
 * Supplies the two alert pages of a ViewPager: position 0 is CurrentAlertsFragment and 1 is
 * PastAlertsFragment, and other positions give null.
 */
package com.quadarix.app.mono.equipment_management;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

public class AlertsAdapter extends FragmentStatePagerAdapter {
  int numOfTabs;
  public AlertsAdapter(@NonNull FragmentManager fm, int numOfTabs) {
    super(fm);
    this.numOfTabs = numOfTabs;
  }
  /**
   * POSITION_NONE marks every page as changed, so notifyDataSetChanged recreates the fragments
   * instead of keeping them.
   */
  @Override
  public int getItemPosition(Object object) {
    return PagerAdapter.POSITION_NONE;
  }

  @Override
  public int getCount() {
    return numOfTabs;
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return new CurrentAlertsFragment();
      case 1:
        return new PastAlertsFragment();
      default:
        return null;
    }
  }
}
