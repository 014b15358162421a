/*
 * Supplies the fragments for a pager of hand-probe readings. Position 0 holds every reading, 1 the
 * readings not out of range and 2 the out-of-range ones, each shown in an AllReportHandprobing
 * fragment. Each getItem call fetches the list again from BaseTaskService.handprobeReadingRS and
 * filters it in place, and getCount reports the tab count given to the constructor.
 */
package com.quadarix.app.mono.management.daily_diary;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quadarix.app.mono.main.BaseTaskService;

import java.util.List;

public class ReportHandprobingPageAdapter extends FragmentPagerAdapter {

        /**
         * Page count reported by getCount; only positions 0 to 2 produce a fragment.
         */
        int numOfTabs;
        List<ReportHandprobeReadingObject> listReport;
        List<ReportHandprobeReadingObject> listReport2;

        public ReportHandprobingPageAdapter(FragmentManager fm, int numOfTabs, List<ReportHandprobeReadingObject> listReport) {
            super(fm);
            this.numOfTabs = numOfTabs;
            this.listReport = listReport;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                listReport2 = BaseTaskService.handprobeReadingRS.getList();
                AllReportHandprobing all = new AllReportHandprobing(listReport2);
                return all;

            case 1:

                listReport2 = BaseTaskService.handprobeReadingRS.getList();
                org.apache.commons.collections4.CollectionUtils.filter(listReport2, obs -> !obs.isOutOfRange());
                AllReportHandprobing compliant = new AllReportHandprobing(listReport2);
                return compliant;

            case 2:
                listReport2 = BaseTaskService.handprobeReadingRS.getList();
                org.apache.commons.collections4.CollectionUtils.filter(listReport2, obs -> obs.isOutOfRange());
                AllReportHandprobing ncompliant = new AllReportHandprobing(listReport2);
                return ncompliant;

            default:
                // Any position other than 0 to 2 gets null instead of a fragment, so a tab count
                // above 3 leaves pages without one.
                return null;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
