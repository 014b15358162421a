/*
 * Shows the areas that have at least one task due today or overdue, as a name-sorted list, or a
 * no-data message when there are none. onCreate picks the old or new layout from "OldNewConfig"
 * and fills the header. onStart starts InvokeActUtil loading for the area direction, builds the
 * list at once and registers a listener that rebuilds it on later updates; onStop stops the
 * polling. Each resume logs a Firebase "select_content" event naming this screen. Tapping a row is
 * handled by TodayTaskSelectAreaAdapter.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.todays_checks.AreaObjectPrime;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodayTaskSelectAreaPage extends BaseActivity {

    private FirebaseAnalytics mFirebaseAnalytics;


    TextView userName, subTitle, noDataFoundTxt, subTitle2;
    RecyclerView recyclerView;
    TodayTaskSelectAreaAdapter adapter;
    ImageView topImage;
    ArrayList<String> dailyList;

    /**
     * Today's date, parsed back from its own formatted string in onCreate; stays null if that
     * parse fails.
     */
    Date startDate;
    DateFormat dateFormat = TimeUtil.getDateFormat();
    int oldNewValue = 0;

    /**
     * Formats the current time with TimeUtil's shared date format and builds a new formatter on
     * each call.
     */
    public String getTodayDate() {
        DateFormat dateFormat = TimeUtil.getDateFormat();
        Date date = new Date();
        return dateFormat.format(date);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshAreaList() {

        // Number of matching tasks per area code
        Map<String, Integer> checks = new HashMap<>();
        for (TaskAndInstructionObject task : BaseTaskService.taskOccurrencePrimeRS.getAll()) {
            if (task.isDueToday() || task.isOverdue()) {
                String areaCode = task.getAreaCode();
                if (checks.containsKey(areaCode)) {
                    // Adds one to the count already stored for this code; the else branch starts a
                    // new code at 1.
                    checks.replace(areaCode, checks.get(areaCode) + 1);
                } else {
                    checks.put(areaCode, 1);
                }
            }
        }

        List<AreaObjectPrime> areasWithChecks = new ArrayList<>();
        // Only areas in areaPrimeRS can appear, so a task whose area code has no matching area is
        // counted but never listed.
        for (AreaObjectPrime area : BaseTaskService.areaPrimeRS.getAll()) {
            if (checks.containsKey(area.getAreaCode())) areasWithChecks.add(area);
        }

        // No matching areas: the message is shown and the list hidden, and the previous adapter is
        // left in place.
        if (areasWithChecks.size() == 0) {
            noDataFoundTxt.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataFoundTxt.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // String.compareTo is case-sensitive, so "Zone" sorts before "bar" because uppercase
            // letters compare lower.
            areasWithChecks.sort((s1, s2) -> s1.getAreaName().compareTo(s2.getAreaName()));
            // Each refresh builds a new adapter over the new list instead of changing the old one.
            adapter = new TodayTaskSelectAreaAdapter(areasWithChecks);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Ends this page directly, so the back press only closes this screen.
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same rule the row adapter uses, so the page and its rows come from the same layout
        // family; the default -1 selects the new page layout.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        if (oldNewValue == 1||oldNewValue ==-2) {
            setContentView(R.layout.activity_today_task_select_area_page_old);
        } else {
            setContentView(R.layout.activity_today_task_select_area_page);
        }


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        userName = findViewById(com.quadarix.app.R.id.user);
        recyclerView = findViewById(R.id.list_dailytask);
        userName.setText(PrefManager.getInstance().getUserName());

        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);
        userName.setTypeface(tf);

        subTitle = findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        noDataFoundTxt = findViewById(R.id.noDataFoundTxt);


        subTitle.setTypeface(tf);
        subTitle2.setTypeface(tf);

        subTitle.setText(R.string.activity_daily_tasks_page_subtitle1_text);
        subTitle2.setText(R.string.activity_daily_tasks_page_subtitle2_text);

        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.open_chk);

        dailyList = new ArrayList<>();

        // On a parse failure the error is only logged and startDate remains null.
        try {
            startDate = dateFormat.parse(getTodayDate());
        } catch (ParseException e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       }

    @Override
    protected void onStop() {

        // Polling is stopped whenever this page is no longer visible; onStart starts it again.
        InvokeActUtil.getDefault().stopPolling();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "dailytasks_page_activity");
        // Runs on every resume, so returning to this page logs the event again.
        mFirebaseAnalytics.logEvent("select_content", bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading starts first, the list is then built from the data already stored, and only
        // after that is the listener set up for later changes.
        InvokeActUtil.getDefault().loadWithDefaultDelay(TodayTaskSelectAreaPage.this, InvokeActUtil.DIRECTION.DAILY_TASK_AREA_DIR);
        refreshAreaList();
        // The refresh is posted through getUiHandler() instead of being run inside the callback, so
        // the views are touched on the handler's thread.
        InvokeActUtil.getDefault().setAreaListener(() -> getUiHandler().post(this::refreshAreaList));
    }


}
