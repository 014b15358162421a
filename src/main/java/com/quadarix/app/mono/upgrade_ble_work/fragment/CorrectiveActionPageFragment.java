/*
 * Shows the corrective actions for the current task and records which ones the user picks.
 * onCreateView picks the layout from OldNewConfig, takes the task from
 * ListaTaskAdapter.getObject() and fills the header from it. loadTaskActions then selects the
 * actions in BaseTaskService.taskActionRS whose id equals the task id, keeping positive or
 * negative ones according to the Positive preference. On Proceed, the checked rows of
 * CorrectiveActionPageAdapter.item are joined into a code string and a name string. Task types H
 * and B save submit flags and open SummaryProbeFragment, and every other type opens
 * TaskOutcomeFragment.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionPageAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ActionTask;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class CorrectiveActionPageFragment extends BaseFragment {

    private Button proceed;
    private TextView procedure;
    private TextView description;
    private TextView userName;
    private TextView subtitle1;
    private TextView subtitle2;
    private ImageView topImage;

    private CorrectiveActionPageAdapter adapter;
    private RecyclerView recyclerView;
    private TaskAndInstructionObject taskobject = null;
    /**
     * Recreated empty in each onCreateView, filled by loadTaskActions, then handed to the adapter.
     */
    private ArrayList<ActionTask> listTaskAction;
    /**
     * Comma-joined codes of the checked actions, rebuilt on each Proceed press and stored by
     * saveSubmitState.
     */
    private String actionCode = "";
    private String actionName = "";
    /**
     * Number of rows checked in the latest Proceed press; zero means no trailing comma needs
     * removing.
     */
    private int cont = 0;
    private String areaCode = "";
    private String siteCode = "";
    /**
     * Set true in the positive branch of loadTaskActions and false in the negative one.
     */
    private boolean done = false;

    private int oldNewValue = 0;


    public static CorrectiveActionPageFragment newInstance() {
        CorrectiveActionPageFragment fragment = new CorrectiveActionPageFragment();
        return fragment;
    }

    @Override
    protected void initData() {

    }


    /**
     * Appends to listTaskAction, so it needs that list created and taskobject set first. Positive
     * defaults to false, so when it is unset the negative actions are listed.
     */
    private void loadTaskActions(){
        List<ActionTask> actionTaskList = BaseTaskService.taskActionRS.getList();

        if(PrefManager.getInstance().getBooleanWithDefault("Positive", false)){
            this.done = true;
            for (ActionTask item : actionTaskList){
                if(item.getId() == taskobject.getTaskId() && item.isPositive()){
                    listTaskAction.add(item);
                }
            }

        }
        else {
            this.done = false;
            for (ActionTask item : actionTaskList){
                if(item.getId() == taskobject.getTaskId() && item.isNegative()){
                    listTaskAction.add(item);
                }
            }
        }
    }

    private void setupProceedListener(){
        proceed.setOnClickListener(view -> {
            int i = 0;
            cont = 0;
            actionCode = "";
            actionName = "";
            // The checked state is read from the adapter's static item list, walked in index
            // order.
            while (i < CorrectiveActionPageAdapter.item.size()) {
                if (CorrectiveActionPageAdapter.item.get(i).isChecked) {
                    cont++;
                    actionCode += CorrectiveActionPageAdapter.item.get(i).getActionCode() + ",";
                    actionName += CorrectiveActionPageAdapter.item.get(i).getActionName() + " \n";
                }
                i++;
            }
            if (cont != 0) {
                // Drops the trailing comma: checked codes A1 and B2 build A1,B2, with a comma at
                // the end, which becomes A1,B2. The names keep a space and newline after each
                // entry.
                actionCode = actionCode.substring(0, actionCode.length() - 1);

            } else {
                // With nothing checked, the code string stays empty and TaskActionToShow receives
                // an empty string.
                actionCode = "";
            }
            PrefManager.getInstance().setString("TaskActionToShow", actionName);


            // trim() lets padded codes such as H followed by a space still match. Only H and B
            // tasks call saveSubmitState, so other types move on without writing
            // CorrectiveActionsCode.
            if (taskobject.getTaskTypeCode().trim().equals("H") || taskobject.getTaskTypeCode().trim().equals("B")) {
                saveSubmitState(true, true);

                Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
            } else {
                Utils.replaceFragment(mActivity, TaskOutcomeFragment.newInstance(), true);
            }
        });
    }

    /**
     * Its only caller here passes true for both arguments. actionCode is read at call time, so the
     * Proceed handler must build it first.
     */
    private void saveSubmitState(Boolean update, Boolean getSQL) {
        // store the submit flags, the chosen action codes and the task in Pref
        PrefManager.getInstance().setBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", true);
        PrefManager.getInstance().setBoolean("SUBMIT_WORK_GET_SQL", getSQL);
        PrefManager.getInstance().setBoolean("SUBMIT_WORK_UPDATE_LIST", update);
        PrefManager.getInstance().setString("CorrectiveActionsCode", actionCode);

        PrefManager.getInstance().setTaskObject(taskobject);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View mView;

        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);

        // Any value other than 1 or -2, including the -1 default, uses the new layout.
        if (oldNewValue != 1 && oldNewValue != -2) {
            mView = inflater.inflate(R.layout.new_corrective_action_page, container, false);


        } else {
            mView = inflater.inflate(R.layout.new_corrective_action_page_old, container, false);
        }

        // Set before loadTaskActions and the header text, both of which read it.
        taskobject = ListaTaskAdapter.getObject();


        proceed = (Button) mView.findViewById(R.id.proceedbtn);

        recyclerView = mView.findViewById(com.quadarix.app.R.id.recyclerview);
        // Removes any TaskActionToShow left from an earlier visit; a new value is written only
        // when Proceed is pressed.
        PrefManager.getInstance().remove2("TaskActionToShow");

        listTaskAction = new ArrayList<>();

        listTaskAction.clear();
        siteCode = PrefManager.getInstance().getStringWithDefault("userCode", "");
        userName = (TextView) mView.findViewById(com.quadarix.app.R.id.user);
        subtitle1 = (TextView) mView.findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = (TextView) mView.findViewById(com.quadarix.app.R.id.subtitle2);

        topImage = (ImageView) mView.findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.open_chk);
        Typeface tf2 = TypefaceUtil.getSourceSansTypeface(getContext());

        userName.setTypeface(tf2);
        subtitle2.setTypeface(tf2);
        subtitle1.setTypeface(tf2);
        description = (TextView) mView.findViewById(com.quadarix.app.R.id.title_description);
        description.setTypeface(tf2);
        procedure = (TextView) mView.findViewById(com.quadarix.app.R.id.title_procedure);
        procedure.setTypeface(tf2, Typeface.BOLD);

        // here set name of user and text for description
        description.setText(taskobject.getDisplayDescription());
        procedure.setText(taskobject.getProcedureName());
        subtitle1.setText(mActivity.getResources().getString(R.string.activity_corrective_action_page_subtitle1_text));
        subtitle2.setText(mActivity.getResources().getString(R.string.activity_corrective_action_page_subtitle2_text));
        userName.setText(PrefManager.getInstance().getUserSet());

        areaCode = PrefManager.getInstance().getStringWithDefault("AreaCodePrime", "");
        // Fills listTaskAction before the adapter is built from it.
        loadTaskActions();

        adapter = new CorrectiveActionPageAdapter(listTaskAction);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter.notifyDataSetChanged();


        setupProceedListener();

        return mView;
    }

}
