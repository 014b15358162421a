/*
 * Hosts the current and past alert tabs and resolves an alarm once its action screen returns.
 * onCreate fills the header from preferences and links a TabLayout with a ViewPager backed by
 * AlertsAdapter. resolveAlert updates the cached alert and the matching in-memory alarm list,
 * builds an alarm_action_single query for OutgoingService, and posts UnactionAlertEvent on the
 * application bus. Both this activity and CurrentAlertsFragment call it with details read from
 * preferences.
 */
package com.quadarix.app.mono.equipment_management;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseMainActivity;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.models.Events;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class AlertsTab extends BaseActivity {
  
  TextView username, subtitle1, subtitle2;
  
  private ViewPager viewPager;
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 500 with RESULT_OK reads the alert and action details from preferences, including
    // whether the alert is current; a missing action_index gives -1.
    if (requestCode == 500 && resultCode == RESULT_OK) {
      LogUtils.log("iq: reading_dtm:" + PrefManager.getInstance().getString("reading_dtm"));
      resolveAlert(PrefManager.getInstance().getBoolean("current"),
              PrefManager.getInstance().getString("userCode"),
              PrefManager.getInstance().getInt("location_no"),
              PrefManager.getInstance().getString("sensor_no"),
              PrefManager.getInstance().getString("reading_dtm"),
              PrefManager.getInstance().getString("action_code"),
              PrefManager.getInstance().getString("action_name"),
              PrefManager.getInstance().getInt("action_index",-1));
    }
  }
  
  void resolveAlert(boolean current, String userCode, int locationNo, String sensorNo, String readingDtm, String actionCode, String actionName, int actionIndex) {
    MainActivity.updateCachedAlert(current, userCode, locationNo, sensorNo, readingDtm);
    if (current) {
      // Only an index below the list size changes the in-memory list; the database query below is
      // sent either way.
      if (actionIndex < MonikaApplication.Companion.getListaCurrentAlarms().size()) {
        MonikaApplication.Companion.getListaCurrentAlarms().get(actionIndex).setActionUserFullName(PrefManager.getInstance().getUserFullName());
        MonikaApplication.Companion.getListaCurrentAlarms().get(actionIndex).setActionName(actionName);
        // The count holds the current alarms without an action (BaseTaskService.postAlarmEvents).
        BaseMainActivity.alarmUnacted--;
      }
    }
    else {
      if (actionIndex < MonikaApplication.Companion.getListaPastAlarms().size()) {
        Toast.makeText(this, "resolved: "+MonikaApplication.Companion.getListaPastAlarms().get(actionIndex).getLocationName(), Toast.LENGTH_LONG).show();
        MonikaApplication.Companion.getListaPastAlarms().remove(actionIndex);
      }
    }
    // A null sensor becomes an unquoted SQL NULL; otherwise it is quoted and escaped, so A'1
    // becomes 'A''1'.
    String sensorLiteral = sensorNo == null ? "NULL" : "'"+escapeSql(sensorNo)+"'";
    // locationNo is an int and goes in unquoted; every string argument is quoted and passed
    // through escapeSql.
    String sql = "SELECT alarm_action_single ( '"+escapeSql(userCode)+"', "+locationNo+", "+sensorLiteral+", '"+escapeSql(readingDtm)+"', '"+escapeSql(actionCode)+"' );";
    Intent intent = new Intent(this, OutgoingService.class);
    intent.putExtra("query",sql);
    // The query is handed to OutgoingService under the query extra; this method does not wait for
    // it to run.
    startService(intent);
    ((MonikaApplication)getApplication()).getBus().post(new Events.UnactionAlertEvent());
  }
  
  // Doubles single quotes so the value stays inside its SQL string literal
  private static String escapeSql(String value) {
    // String.valueOf turns a null argument into the text null, so a null never throws here and is
    // sent as 'null'.
    return String.valueOf(value).replace("'", "''");
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_alerts_tab);
    // Lifts every StrictMode thread check for the thread running onCreate, so disk or network work
    // on it is not flagged.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    username = findViewById(com.quadarix.app.R.id.user);
    subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
    subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
    Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
    username.setTypeface(typeface);
    subtitle2.setTypeface(typeface);
    subtitle1.setTypeface(typeface);
    subtitle1.setText(ExtensionsKt.getResourceString(this, R.string.activity_alerts_tab_subtitle1_text));
    subtitle2.setText(ExtensionsKt.getResourceString(this, R.string.activity_alerts_tab_subtitle2_text));
    username.setText(PrefManager.getInstance().getUserFullName());
    TabLayout tabLayout = findViewById(R.id.tab_layout);
    TabLayout.Tab firstTab = tabLayout.newTab();
    firstTab.setText(ExtensionsKt.getResourceString(this, R.string.activity_alerts_tab_tab1_text));
    tabLayout.addTab(firstTab);
    TabLayout.Tab secondTab = tabLayout.newTab();
    secondTab.setText(ExtensionsKt.getResourceString(this, R.string.activity_alerts_tab_tab2_text));
    tabLayout.addTab(secondTab);
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    viewPager = findViewById(R.id.pager);
    androidx.viewpager.widget.PagerAdapter adapter = new AlertsAdapter(getSupportFragmentManager(),  tabLayout.getTabCount());
    viewPager.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    // Page swipes update the selected tab, and the next line passes tab selections to a listener
    // holding the pager.
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));
  }
  
  @Override
  protected void onDestroy() {
    // Detaches the adapter from the pager and drops the field before the activity is destroyed.
    if (viewPager != null) {
      viewPager.setAdapter(null);
      viewPager = null;
    }
    super.onDestroy();
  }
}
