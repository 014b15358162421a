/*
 * Shows the daily-diary handprobe readings in a three-tab pager. onCreate fills the shared header
 * (user name, two subtitles, icon) and adds the tabs ALL, COMPLIANT and NON COMPLIANT. It then
 * loads every reading from BaseTaskService.handprobeReadingRS once and passes that one list, with
 * the tab count, to ReportHandprobingPageAdapter. Two listeners tie the pager and the tab strip
 * together, so swiping and tapping tabs stay in step.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class ReportHandprobingTab extends BaseActivity {

    TextView userName,subTitle1, subTitle2;
    ImageView topImage;
    /**
     * Filled once in onCreate from the reading store; nothing here reloads it, so readings added
     * while the screen is open are not shown.
     */
    List<ReportHandprobeReadingObject>listReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_handprobing_tab);


        userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        subTitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);

        topImage = (ImageView) findViewById(com.quadarix.app.R.id.pa_image);

        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);

        userName.setTypeface(tf);
        subTitle2.setTypeface(tf);
        subTitle1.setTypeface(tf);

        subTitle1.setText("Daily Diary");
        subTitle2.setText("Handprobe Readings");
        userName.setText(PrefManager.getInstance().getUserName());
        topImage.setImageResource(R.drawable.probe_icon_2022);

        // Tab index doubles as pager page index, so the order in which tabs are added here is the
        // order the pages are matched to.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText("ALL");
        tabLayout.addTab(tab1);

        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText("COMPLIANT");
        tabLayout.addTab(tab2);

        TabLayout.Tab tab3 = tabLayout.newTab();
        tab3.setText("NON COMPLIANT");
        tabLayout.addTab(tab3);

        // Read before the adapter is built, because the adapter receives this list in its
        // constructor.
        listReport = BaseTaskService.handprobeReadingRS.getAll();


        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // getTabCount() is 3 at this point, so adding or removing a tab above also changes the
        // page count handed to the adapter.
        final ReportHandprobingPageAdapter adapter =     new ReportHandprobingPageAdapter(getSupportFragmentManager() , tabLayout.getTabCount(),listReport);
        viewPager.setAdapter(adapter);
        // TabLayoutOnPageChangeListener moves the tab indicator when the user swipes; the listener
        // built with viewPager below handles taps on the tab strip.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));

    }

}
