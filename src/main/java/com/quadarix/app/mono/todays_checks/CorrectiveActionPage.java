/*
 * Shows the corrective actions for the task last tapped in ListaTaskAdapter and lets the user tick
 * the ones taken. The task comes from that adapter's static object, and the actions are filtered
 * from BaseTaskService.taskActionRS by task id and by the stored Positive outcome flag. Proceed
 * joins the ticked actions' codes and names, saves the names to PrefManager, and moves on to
 * SummaryProbe for task types H and B or to TaskOutcome for all others, finishing this screen
 * either way. Back also finishes it and opens TodayTaskActionActivity.
 */
package com.quadarix.app.mono.todays_checks;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionPageAdapter;
import com.quadarix.app.mono.cooking_and_chilling.SummaryProbe;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class CorrectiveActionPage extends BaseActivity {

    ImageView topImage;
    RecyclerView recyclerView;
    CorrectiveActionPageAdapter adapter;
    TaskAndInstructionObject taskobject = null;
    Button proceed;
    String actionCode = "", actionName = "";
    ArrayList<ActionTask> listTaskAction;
    /**
     * Number of ticked actions found by Proceed; it only decides whether the trailing comma is
     * stripped from actionCode.
     */
    int cont = 0;
    String areaCode = "", siteCode = "";
    TextView userName, subtitle1, subtitle2, description, procedure;
    boolean done = false;
    int oldNewValue = 0;

    @Override
    public void onBackPressed() {
        // Starts TodayTaskActionActivity explicitly and finishes this screen instead of relying on
        // the back stack.
        startActivity(new Intent(this, TodayTaskActionActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OldNewConfig 1 or -2 selects the old layout; any other value, including the -1 default
        // when unset, selects the new one.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.new_corrective_action_page_old);
        } else {
            setContentView(R.layout.new_corrective_action_page);
        }
        // ListaTaskAdapter must have set its static object before this screen opens, because the
        // task is dereferenced below for the title and procedure and again in loadTaskActions.
        taskobject = ListaTaskAdapter.getObject();

        proceed = (Button) findViewById(R.id.proceedbtn);
        recyclerView = (RecyclerView) findViewById(com.quadarix.app.R.id.recyclerview);

        // Clears earlier action names so nothing stale remains if the user leaves before pressing
        // Proceed.
        PrefManager.getInstance().remove("TaskActionToShow");

        listTaskAction = new ArrayList<>();
        listTaskAction.clear();

        siteCode = PrefManager.getInstance().getString("userCode", "");
        userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        subtitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = (ImageView) findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.open_chk);

        Typeface mTypeface = TypefaceUtil.getSourceSansTypeface(this);

        userName.setTypeface(mTypeface);
        subtitle2.setTypeface(mTypeface);
        subtitle1.setTypeface(mTypeface);

        description = (TextView) findViewById(com.quadarix.app.R.id.title_description);
        description.setTypeface(mTypeface);
        procedure = (TextView) findViewById(com.quadarix.app.R.id.title_procedure);
        procedure.setTypeface(mTypeface, Typeface.BOLD);

        description.setText(taskobject.getTaskName());
        procedure.setText(taskobject.getProcedureName());

        subtitle1.setText(ExtensionsKt.getResourceString(this, R.string.activity_corrective_action_page_subtitle1_text));
        subtitle2.setText(ExtensionsKt.getResourceString(this, R.string.activity_corrective_action_page_subtitle2_text));

        userName.setText(PrefManager.getInstance().getUserName());
        areaCode = PrefManager.getInstance().getString("AreaCodePrime", "");

        // Fills listTaskAction before the adapter is built around it.
        loadTaskActions();

        adapter = new CorrectiveActionPageAdapter(listTaskAction);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter.notifyDataSetChanged();

        setupProceedButton();

    }

    /**
     * Keeps each action whose id equals the task id and whose flag matches the stored outcome:
     * with Positive true only isPositive actions, otherwise only isNegative ones. An action with
     * both flags is listed in either case, one with neither flag never.
     */
    private void loadTaskActions() {
        Iterator iterator = BaseTaskService.taskActionRS.getAll().iterator();
        if (PrefManager.getInstance().getBoolean("Positive", false)) {
            done = true;
            for (; iterator.hasNext(); ) {
                ActionTask objetoTAction = (ActionTask) iterator.next();
                if (objetoTAction.getId() == taskobject.getTaskId()) {
                    if (objetoTAction.isPositive()) {
                        listTaskAction.add(objetoTAction);
                    }
                }
            }

        } else {
            done = false;
            for (; iterator.hasNext(); ) {
                ActionTask objetoTAction = (ActionTask) iterator.next();
                if (objetoTAction.getId() == taskobject.getTaskId()) {
                    if (objetoTAction.isNegative()) {
                        listTaskAction.add(objetoTAction);
                    }
                }
            }
        }
    }

    private void setupProceedButton() {
        proceed.setOnClickListener(view -> {
            // Ticked state is read from CorrectiveActionPageAdapter's static item list, not from
            // listTaskAction. Example: ticked actions with codes A1 and B2 named Wipe and Recheck
            // give actionCode A1,B2 after the trim below, and actionName holding Wipe and Recheck,
            // each followed by a space and a newline.
            for (int i = 0; i < CorrectiveActionPageAdapter.item.size(); i++) {
                if (CorrectiveActionPageAdapter.item.get(i).isChecked) {
                    cont++;
                    actionCode += CorrectiveActionPageAdapter.item.get(i).getActionCode() + ",";
                    actionName += CorrectiveActionPageAdapter.item.get(i).getActionName() + " \n";
                }
            }
            // With nothing ticked actionCode is empty, and substring would get end index -1 and
            // throw.
            if (cont != 0) {
                actionCode = actionCode.substring(0, actionCode.length() - 1);
            } else {
                actionCode = "";
            }
            PrefManager.getInstance().putString("TaskActionToShow", actionName);

            // Only H and B tasks save the submit state with the joined codes; other types pass on
            // just the names through TaskActionToShow.
            if (taskobject.getTaskType().trim().equals("H") || taskobject.getTaskType().trim().equals("B")) {
                saveSubmitState(true, true);
                startActivity(new Intent(this, SummaryProbe.class));
                finish();
            } else {
                startActivity(new Intent(this, TaskOutcome.class));
                finish();
            }
        });
    }

    /**
     * Records in PrefManager that a temperature submission is pending, with the two flags, the
     * joined action codes and the task object; it must run after the click handler has trimmed
     * actionCode.
     */
    private void saveSubmitState(Boolean updateList, Boolean getSql) {
        PrefManager.getInstance().putBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", true);
        PrefManager.getInstance().putBoolean("SUBMIT_WORK_GET_SQL", getSql);
        PrefManager.getInstance().putBoolean("SUBMIT_WORK_UPDATE_LIST", updateList);
        PrefManager.getInstance().putString("CorrectiveActionsCode", actionCode);
        PrefManager.getInstance().setTaskObject(taskobject);
    }

}
