/*
 * Shows the procedures that still have open work in the area stored under AreaCodePrime, and lets
 * the user pick one to open today's tasks. onStart asks InvokeActUtil to load with its default
 * delay and builds the list once through loadProcedures. It also registers a listener that
 * rebuilds the list on each callback; onStop stops polling and onDestroy drops the listener.
 * loadProcedures keeps only procedures named by at least one pending or pending-verification task
 * of the area, and switches between the list and an empty-state view. When exactly one procedure
 * qualifies, it saves that procedure in preferences and jumps straight to today's tasks.
 */
package com.quadarix.app.mono.todays_checks;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage;
import com.quadarix.app.mono.management.help_and_support.WebPage;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodayTaskSelectProcedureActivity extends BaseActivity {

    RecyclerView recyclerView;
    TodayTaskSelectProcedureAdapter adapter;

    Date startDate;
    DateFormat df = TimeUtil.getDateFormat();

    String areaCode;
    LinearLayout bottom;
    RelativeLayout emptyTaskLayout;
    TextView emptyTask, username, subTitle, subTitle2;
    /**
     * Read from OldNewConfig in onCreate to choose between the old and new screen layout.
     */
    int oldNewValue=0;
    ImageView paImage;

    /**
     * Set once the activity has auto-forwarded to today's tasks, so later reloads from the
     * listener or a new onStart do not forward again.
     */
    boolean isTodaysChecks = false;

    /**
     * Registered in onResume and unregistered in onPause, so it only gets power connect and
     * disconnect broadcasts while the activity is in the foreground.
     */
    PowerConnectionReceiver powerConnectionReceiver;

    /**
     * Adds into map, per procedure name, the tasks of taskList that belong to areaCode and are
     * pending or pending verification. For example, two pending Open tasks and one finished Close
     * task in the area give {Open=2}. loadProcedures only uses the keys.
     */
    private void countProcedureTasks(List<TaskAndInstructionObject> taskList, String areaCode, Map<String, Integer> map) {
        for (TaskAndInstructionObject current : taskList) {
            if (current.areaCode.equals(areaCode) && (current.isPending() || current.isPendingVerification())) {
                String procedure = current.procedureName;
                if (map.containsKey(procedure)) {
                    map.put(procedure, map.get(procedure) + 1);
                } else {
                    map.put(procedure, 1);
                }
            }
        }
    }

    /**
     * Detaches the current adapter from recyclerView before a new one is built; on the first load
     * there is none and nothing happens.
     */
    private void clearAdapter() {
        if (adapter != null) {
            recyclerView.setAdapter(null);
            adapter = null;
        }
    }

    /**
     * Formats the current time with the shared TimeUtil format; onCreate parses the result back,
     * so startDate keeps only what that format holds.
     */
    public String getTodayDate() {
        Date date = new Date();
        DateFormat dateFormat = TimeUtil.getDateFormat();
        return dateFormat.format(date);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void loadProcedures() {
        // The unfiltered list only decides between the empty state and the filtering path; an
        // empty repository shows emptyTaskLayout and does not touch the list.
        List<ProcedureObject> listaProcedure = BaseTaskService.procedureRS.getAll();
        List<ProcedureObject> filterListaProcedure = new ArrayList<ProcedureObject>();

        if (listaProcedure.size() == 0) {
            bottom.setVisibility(View.GONE);
            emptyTaskLayout.setVisibility(View.VISIBLE);
        } else {
            bottom.setVisibility(View.VISIBLE);
            emptyTaskLayout.setVisibility(View.GONE);

            subTitle.setText(R.string.activity_procedure_subtitle1_text);
            subTitle2.setText(R.string.activity_procedure_subtitle2_text);

            paImage.setImageResource(R.drawable.open_chk);
            Map<String, Integer> map = new HashMap<>();
            // A procedure is kept when its name is a key of the count map, meaning at least one
            // open task in this area uses that procedure name.
            countProcedureTasks(BaseTaskService.taskOccurrencePrimeRS.getAll(), areaCode, map);
            for (ProcedureObject current : BaseTaskService.procedureRS.getAll()) {
                if (map.containsKey(current.getNome())) {
                    filterListaProcedure.add(current);
                }
            }

            if (filterListaProcedure.size() == 0) {
                bottom.setVisibility(View.GONE);
                emptyTaskLayout.setVisibility(View.VISIBLE);
            } else {
                bottom.setVisibility(View.VISIBLE);
                emptyTaskLayout.setVisibility(View.GONE);

                // Exactly one matching procedure on the first forward: store it and the
                // SingleProcedureinArea flag, open today's tasks and finish this screen.
                if (filterListaProcedure.size() == 1 && !isTodaysChecks) {
                    PrefManager.getInstance().setBoolean("SingleProcedureinArea", true);
                    PrefManager.getInstance().setString("Procedure", filterListaProcedure.get(0).getNome());
                    LogUtils.log("iq10: going to TodaysChecks");
                    InvokeActUtil.getDefault().openTodayTasks(this);
                    isTodaysChecks = true;
                    finish();
                }
            }

            // Clear the adapter
            clearAdapter();

            // The adapter keeps this same list object, so the sort below reorders what it shows
            // and notifyDataSetChanged redraws the rows in name order.
            adapter = new TodayTaskSelectProcedureAdapter(filterListaProcedure);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // String.compareTo is case-sensitive, so for example "Zone" sorts before "audit".
            filterListaProcedure.sort((Object1, Object2) -> Object1.getNome().compareTo(Object2.getNome()));

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {

        // FromDiary returns to WebPage. Otherwise SingleArea brings back an existing MainActivity
        // with the activities above it cleared, and any other case opens the area picker. Every
        // branch finishes this screen.
        if (PrefManager.getInstance().getBooleanWithDefault("FromDiary", false)) {
            Intent intent = new Intent(this, WebPage.class);
            startActivity(intent);
            finish();
        } else {
            if (PrefManager.getInstance().getBooleanWithDefault("SingleArea", false)) {
                Intent intent = new Intent(TodayTaskSelectProcedureActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else {
                Intent intent = new Intent(TodayTaskSelectProcedureActivity.this, TodayTaskSelectAreaPage.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OldNewConfig values 1 or -2 select the old layout; any other value selects the new one,
        // including -1 when the key is absent. The adapter applies the same rule to its rows.
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);

        if(oldNewValue==1 || oldNewValue==-2)
            setContentView(R.layout.activity_today_task_select_procedure_old);
        else
            setContentView(R.layout.activity_today_task_select_procedure);

        // A parse failure is only logged and leaves startDate null.
        try {
            startDate = df.parse(getTodayDate());
        } catch (ParseException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }
        emptyTaskLayout = findViewById(R.id.emptytasklayout);
        emptyTaskLayout.setVisibility(View.GONE);
        emptyTask = findViewById(R.id.emptytask);

        bottom = findViewById(R.id.bottom);
        bottom.setVisibility(View.VISIBLE);

        areaCode = PrefManager.getInstance().getStringWithDefault("AreaCodePrime", "");

        powerConnectionReceiver = new PowerConnectionReceiver();
        username = findViewById(com.quadarix.app.R.id.user);

        Typeface sourceSansSemibold = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(sourceSansSemibold);

        subTitle = findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = findViewById(com.quadarix.app.R.id.subtitle2);

        subTitle.setTypeface(sourceSansSemibold);
        subTitle2.setTypeface(sourceSansSemibold);
        emptyTask.setTypeface(sourceSansSemibold);

        paImage = findViewById(com.quadarix.app.R.id.pa_image);

        username.setText(PrefManager.getInstance().getStringWithDefault("UserSet", "User"));

        recyclerView = findViewById(R.id.lista_procedure);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener set in onStart so InvokeActUtil stops calling back into this
        // destroyed activity.
        InvokeActUtil.getDefault().setProcedureListener(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(powerConnectionReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pairs with the loadWithDefaultDelay call in onStart, which runs again when the activity
        // returns.
        InvokeActUtil.getDefault().stopPolling();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseUtil.logScreenSelect("ProcedureActivity");
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, ifilter);
        // Clears ListaTaskAdapter's static select-all flag each time this screen resumes.
        if (ListaTaskAdapter.isSelectedAll) {
            ListaTaskAdapter.isSelectedAll = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads once now, then again on every listener callback; the lambda posts loadProcedures
        // through getUiHandler rather than running it inside the callback.
        InvokeActUtil.getDefault().loadWithDefaultDelay(this, InvokeActUtil.DIRECTION.DAILY_TASK_PROCEDURES_DIR);
        loadProcedures();
        InvokeActUtil.getDefault().setProcedureListener(() -> getUiHandler().post(this::loadProcedures));
    }
}
