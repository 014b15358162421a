/*
 * Shows a plain list of twelve management entries and, on a tap, starts the screen at the same
 * index. The user name heads the screen in the Source Sans typeface, and the back control finishes
 * the activity. The result is set only by taps and is never cleared. Once a data-changing entry is
 * opened, the whole visit returns RESULT_OK, even if the user goes on to other entries.
 */
package com.quadarix.app.mono.management;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.add_tag.ui.AddTagEntranceActivity;
import com.quadarix.app.mono.management.alarm_settings.SoundSettingsActivity;
import com.quadarix.app.mono.management.app_info.AppInfoActivity;
import com.quadarix.app.mono.management.build_setting.BuildSetting;
import com.quadarix.app.mono.management.db_summary.DBSummaryActivity;
import com.quadarix.app.mono.management.help_and_support.HelpPage;
import com.quadarix.app.mono.management.log_settings.LogSettingsActivity;
import com.quadarix.app.mono.management.main_screen_management.MainScreenManagementActivity;
import com.quadarix.app.mono.management.my_monika.MyMonikaActivity;
import com.quadarix.app.mono.management.probe_management.ProbeManagement;
import com.quadarix.app.mono.management.transmitted_data_log.TransmittedDataLogActivity;
import com.quadarix.app.mono.management.weekly_review.WeeklyReview;
import com.quadarix.app.mono.utils.TypefaceUtil;

/**
 * The Management menu (home tile "Management", site admins only): one entry for each management
 * screen. MainActivity starts it for result 31; after an entry that changes what the server holds
 * (tags, probes) the result is RESULT_OK, which makes MainActivity sync again.
 */
public class TrainingAssistance extends BaseActivity {

    /**
     * LABELS and SCREENS are parallel: the label at index i opens the class at index i. Both
     * arrays must change together and keep the same length, or a tap opens the wrong screen or
     * runs past the end of SCREENS.
     */
    private static final String[] LABELS = {
            "Add Tags", "Probe Management", "Home Screen Setup", "Sound Settings", "Build Settings",
            "App Info", "DB Summary", "Transmitted Data Log", "Log Settings", "Portal",
            "4 Weekly Review", "Help"
    };
    private static final Class<?>[] SCREENS = {
            AddTagEntranceActivity.class, ProbeManagement.class, MainScreenManagementActivity.class,
            SoundSettingsActivity.class, BuildSetting.class, AppInfoActivity.class, DBSummaryActivity.class,
            TransmittedDataLogActivity.class, LogSettingsActivity.class, MyMonikaActivity.class,
            WeeklyReview.class, HelpPage.class
    };
    /** Entries after which the server data may have changed. */
    private static final int ENTRIES_THAT_CHANGE_DATA = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_assistance);

        TextView userName = findViewById(com.quadarix.app.R.id.user);
        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);
        userName.setTypeface(tf);
        userName.setText(PrefManager.getInstance().getUserName());

        ListView list = findViewById(R.id.management_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LABELS));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Counts the first entries of the list. With 2, taps on Add Tags (0) and Probe
            // Management (1) set RESULT_OK, and a tap on Home Screen Setup (2) does not.
            if (position < ENTRIES_THAT_CHANGE_DATA) {
                setResult(RESULT_OK);
            }
            // The result is set before the screen starts and reaches the caller only when this
            // activity finishes.
            startActivity(new Intent(this, SCREENS[position]));
        });
        findViewById(R.id.back_management).setOnClickListener(v -> finish());
    }
}
