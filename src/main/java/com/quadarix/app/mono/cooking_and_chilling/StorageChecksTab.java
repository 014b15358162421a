/*
 * Shows storage checks on AM and PM tabs over a ViewPager filled by StoragePageAdapter, and picks
 * the current refrigeration task. onCreate fixes the start time and takes the area "RF" tasks from
 * taskOccurrencePrimeRS. Each onResume then keeps the pending tasks whose scheduled window holds
 * that start time and publishes the first one in the static object.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.equipment_management.StoragePageAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class StorageChecksTab extends BaseActivity {

    /**
     * Shared by onCreate and onResume, so the current date and the stored task times are parsed
     * with one format.
     */
    private final DateFormat df = TimeUtil.getDateFormat();

    /**
     * Set once in onCreate; tasks added later appear only after the screen is created again.
     */
    private List<TaskAndInstructionObject> listRefrigeration;
    private ArrayList<TaskAndInstructionObject> lista;
    /**
     * Set once in onCreate, so every resume compares task windows against the creation time, not
     * the current time.
     */
    private Date startDate;
    private Date toCompareEnd;
    private Date toCompare;
    /**
     * Public and static, so other classes can read the chosen task; it keeps its last value when
     * no task matches.
     */
    public static TaskAndInstructionObject object;
    /**
     * Formats the current time with TimeUtil's date format; the local df comes from the same
     * source as the field.
     */
    public String getCurrentDate(){
        DateFormat df = TimeUtil.getDateFormat();
        Date dateobj = new Date();
        return df.format(dateobj);
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_checks_tab);
        TextView user = (TextView) this.findViewById(com.quadarix.app.R.id.user);
        TextView subtitle1 = (TextView)this.findViewById(com.quadarix.app.R.id.subtitle1);

        TextView subtitle2 = (TextView)this.findViewById(com.quadarix.app.R.id.subtitle2);
        Typeface MontserratTypeface = TypefaceUtil.getSourceSansTypeface(this);
        user.setTypeface(MontserratTypeface);
        subtitle2.setTypeface(MontserratTypeface);
        subtitle1.setTypeface(MontserratTypeface);

        user.setText(PrefManager.getInstance().getUserFullName());

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // AM is added first and PM second, giving them positions 0 and 1 in the tab bar.
        TabLayout.Tab temp_check = tabLayout.newTab();
        temp_check.setText("AM");
        tabLayout.addTab(temp_check);
        TabLayout.Tab iRKeepCle = tabLayout.newTab();
        iRKeepCle.setText("PM");
        tabLayout.addTab(iRKeepCle);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        try {
            // Formatting and then parsing the current time drops any detail the format does not
            // keep. If parsing fails the error is logged and startDate stays null.
            startDate = df.parse(getCurrentDate());
        } catch (ParseException e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }
        // The site's refrigeration tasks: those of area RF, the area their work is submitted in (SummaryProbe)
        listRefrigeration = BaseTaskService.taskOccurrencePrimeRS.getList().stream().filter(t -> "RF".equals(t.getAreaCode())).collect(Collectors.toList());
        lista = new ArrayList<>();
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final PagerAdapter adapter = new StoragePageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The pager and tab bar are linked both ways: page swipes select the matching tab, and tab
        // selections go to the pager through ExternalTabSelectedListener.
        adapter.notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));
    }

    @Override
    protected void onResume() {
        super.onResume();
        lista.clear();
        if(listRefrigeration != null) {
            if (listRefrigeration.size() > 0) {
                for (int i = 0; i < listRefrigeration.size(); i++) {
                    try {
                        // Two zeros are appended to the stored start and end before parsing. If
                        // parsing fails, the item is skipped.
                        toCompareEnd = df.parse(listRefrigeration.get(i).getEndDtm() + "00");
                        toCompare = df.parse((listRefrigeration.get(i).getScheduledDtm() + "00"));
                    } catch (ParseException e) {
                        LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                        continue;
                    }
                    // Check for Start Date
                    if (startDate.compareTo(toCompare) >= 0 && startDate.compareTo(toCompareEnd) < 0) {
                        // Only pending tasks are kept; completed tasks inside the window are
                        // skipped.
                        if(listRefrigeration.get(i).isPending())
                            lista.add(listRefrigeration.get(i));
                    }
                }

            }
        }
        // lista is cleared on each resume, so it holds only current matches. An empty list leaves the
        // static object at its previous value.
        if(lista.size()>0)
            object=lista.get(0);
    }
}
