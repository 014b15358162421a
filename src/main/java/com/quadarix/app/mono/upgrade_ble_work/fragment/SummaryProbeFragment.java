/*
 * Shows the summary screen after a hand-probe reading. Labels are filled from
 * BleGattControlActivity.getPrefs(), from PrefManager and from static product holders on several
 * adapters and activities. onCreateView gets the activity-scoped SharedViewModel, binds views and
 * wires buttons in initViews, then runs populateSummary through initData. populateSummary picks
 * the product to show and, for fridge probes, may also send the refrigeration task. Every button
 * handler first calls submitPendingWork, which sends a pending task-submit query to
 * OutgoingService when the submit flag is set and then resets the submit prefs. onResume
 * re-subscribes to the shared view model so the comment label refreshes whenever its data emits.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.BatchNumberSelectionAdapter;
import com.quadarix.app.mono.cooking_and_chilling.CategoryObject;
import com.quadarix.app.mono.cooking_and_chilling.ProcessObject;
import com.quadarix.app.mono.cooking_and_chilling.Product;
import com.quadarix.app.mono.cooking_and_chilling.StorageChecksTab;
import com.quadarix.app.mono.db.TaskSubmitWork;
import com.quadarix.app.mono.db.TaskSubmitWorkEx;
import com.quadarix.app.mono.equipment_management.AMStorageAdapter;
import com.quadarix.app.mono.equipment_management.PMStorageAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewFavouriteProductAdapter;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProbeListAdapter;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProductAdapter;
import com.quadarix.app.mono.upgrade_ble_work.ble.InterfaceHandler;
import com.quadarix.app.mono.upgrade_ble_work.utility.SharedViewModel;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SummaryProbeFragment extends BaseFragment {

    private TextView taskName;

    private TextView productName;

    private TextView productCategory;

    private TextView probeName;

    private TextView processRange;

    private TextView temp;

    private TextView userName;

    private TextView subtitle1;

    private TextView subTitle2;

    private TextView minMax;

    private TextView actionText;

    private TextView actionPlaceholder;

    /**
     * Comment text sent with every submission. The onResume observer reloads it from the
     * "CommentTask" pref, and both query builders and submitPendingWork read it. It starts empty,
     * so work submitted before any emission carries "".
     */
    private String taskComments = "";

    private TextView comments;

    private TextView taskLayout;

    private TextView batchText;

    private TextView batchPlaceholder;

    private TextView commetplaceholder;

    /**
     * Set in populateSummary only when ListaTaskAdapter.getObject() is non-null, so it keeps its
     * previous value otherwise. It is read by the task-mode "another" button handler to choose the
     * next screen.
     */
    private TaskAndInstructionObject taskObject;
    /**
     * Obtained in onCreateView from the hosting activity's ViewModelProvider. It must be assigned
     * before onResume attaches the comment observer.
     */
    private SharedViewModel sharedViewModel;
    /**
     * Keeps populateSummary from sending the refrigeration task more than once for this fragment
     * instance, even if initData runs again.
     */
    private boolean refrigerationTaskSubmitted = false;

    /**
     * Takes no arguments. Everything the screen shows comes from prefs and static holders at
     * view-creation time.
     */
    public static SummaryProbeFragment newInstance() {
        SummaryProbeFragment fragment = new SummaryProbeFragment();
        return fragment;
    }

    /**
     * A trimmed task type of "B" goes to the batch builder, which passes getSql on as the success
     * flag. Any other type goes to the builder that always reports success. The object is used
     * only for its type, since both builders re-read the task object from prefs. getTaskType()
     * must be non-null or trim() throws.
     */
    private String buildSubmitQuery(Boolean getSql, TaskAndInstructionObject object) {

        LogUtils.log("iq: getSql called:" + object.getTaskType());

        if (object.getTaskType().trim().equals("B")) {
            return buildSubmitQueryWithBatch(getSql);
        } else {
            return buildSubmitQueryWithoutBatch();
        }
    }

    /**
     * Copies task, process, product, user and corrective-action values into a TaskSubmitWorkEx and
     * returns its toString(), which becomes the "query" extra sent to OutgoingService. Unlike the
     * non-batch variant, it includes the "getBatch_no" pref and uses getSql as the success value.
     */
    private String buildSubmitQueryWithBatch(Boolean getSql) {
        String userCode = BleGattControlActivity.getPrefs().getString("userCode", "");
        TaskAndInstructionObject object = (TaskAndInstructionObject) BleGattControlActivity.getPrefs().getTaskObject().get();

        // The process object is logged and then read with no null check, so it must already be
        // stored in prefs when this runs.
        ProcessObject processObject = (ProcessObject) BleGattControlActivity.getPrefs().getProcessObject().get();
        LogUtils.logWithTag("MON0100 [SummayProbe] ", processObject.getProcess());
        // productId stays 0 when the product holder is missing. The check is on getProductObject()
        // itself, so a holder that exists but wraps null would throw in the cast-and-call below.
        int productId = 0;
        if (BleGattControlActivity.getPrefs().getProductObject() != null) {
            productId = ((Product) BleGattControlActivity.getPrefs().getProductObject().get()).getProductId();
        }
        String correctiveActionsCode = BleGattControlActivity.getPrefs().getString("CorrectiveActionsCode", "");
        // Takes the comment from the field, so it reflects whatever the comment observer last
        // loaded.
        String comment = taskComments;
        TaskSubmitWorkEx.Builder builder = new TaskSubmitWorkEx.Builder();
        builder.setTaskId(object.taskId);
        builder.setSiteCode(userCode);
        builder.setAreaCode(object.areaCode);
        builder.setTaskScheduleNo(object.taskScheduleNo);
        builder.setScheduledDtm(object.scheduledDtm);
        builder.setWorkDtm(Utils.getCurrentTimeString());
        builder.setSuccess(getSql);
        builder.setCorrectiveActionCodeCsv(correctiveActionsCode);
        builder.setComment(comment);
        builder.setUserId(BleGattControlActivity.getPrefs().getInt("userId", 0));
        // Batch number defaults to null here, not "", when the pref is absent.
        builder.setBatchNo(BleGattControlActivity.getPrefs().getString("getBatch_no", null));
        builder.setProductId(productId);
        builder.setProcess(processObject.getProcess());
        builder.setMetriCode(processObject.getMetric());
        builder.setRange(processObject.getRange());

        // The builder's output string is the whole payload, so any field left unset above is
        // missing from the submission.
        TaskSubmitWorkEx taskSubmitWork = builder.build();
        return taskSubmitWork.toString();
    }

    /**
     * Same fields as the batch variant except there is no batch number, and success is fixed to
     * true.
     */
    private String buildSubmitQueryWithoutBatch() {
        String userCode = BleGattControlActivity.getPrefs().getString("userCode", "");
        TaskAndInstructionObject object = (TaskAndInstructionObject) BleGattControlActivity.getPrefs().getTaskObject().get();
        ProcessObject processObject = (ProcessObject) BleGattControlActivity.getPrefs().getProcessObject().get();
        int productId = 0;
        if (BleGattControlActivity.getPrefs().getProductObject() != null) {
            productId = ((Product) BleGattControlActivity.getPrefs().getProductObject().get()).getProductId();
        }
        String correctiveActionsCode = BleGattControlActivity.getPrefs().getString("CorrectiveActionsCode", "");
        String comment = taskComments;
        TaskSubmitWorkEx.Builder builder = new TaskSubmitWorkEx.Builder();
        builder.setTaskId(object.taskId);
        builder.setSiteCode(userCode);
        builder.setAreaCode(object.areaCode);
        builder.setTaskScheduleNo(object.taskScheduleNo);
        builder.setScheduledDtm(object.scheduledDtm);
        builder.setWorkDtm(Utils.getCurrentTimeString());
        // Success is always true here, whatever "SUBMIT_WORK_GET_SQL" held.
        builder.setSuccess(true);
        builder.setCorrectiveActionCodeCsv(correctiveActionsCode);
        builder.setComment(comment);
        builder.setUserId(BleGattControlActivity.getPrefs().getInt("userId", 0));
        builder.setProductId(productId);
        builder.setProcess(processObject.getProcess());
        builder.setMetriCode(processObject.getMetric());
        builder.setRange(processObject.getRange());
        TaskSubmitWorkEx taskSubmitWork = builder.build();
        return taskSubmitWork.toString();
    }

    /**
     * Binds views, writes the reading, range, process, user and action labels, then branches on
     * the "TaskProbe" pref. Task mode shows the task and batch rows and a single "another" button.
     * Free probing shows the same-product and another-product buttons. The finish handler at the
     * end is common to both modes.
     */
    private void initViews(View view) {
        taskLayout = (TextView) view.findViewById(R.id.task_placeholder);
        taskName = (TextView) view.findViewById(R.id.task_text);
        batchText = (TextView) view.findViewById(R.id.batch_text);
        batchPlaceholder = (TextView) view.findViewById(R.id.batch_placeholder);
        commetplaceholder = (TextView) view.findViewById(com.quadarix.app.R.id.commetplaceholder);
        comments = (TextView) view.findViewById(com.quadarix.app.R.id.comments);
        // Tapping the comment placeholder swaps in TaskOutcomeFragment through
        // Utils.replaceFragment.
        commetplaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.replaceFragment(mActivity, TaskOutcomeFragment.newInstance(), true);
            }
        });

        Button anotherProductButton = (Button) view.findViewById(R.id.anotherProduct);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.sameBtnLayout);
        Button sameProductButton = (Button) view.findViewById(R.id.sameProduct);
        // Two sources for the action row. "ActionProbe" wins over "TaskActionToShow" when both are
        // non-empty.
        String action = BleGattControlActivity.getPrefs().getString("ActionProbe", "");
        String capaAction = BleGattControlActivity.getPrefs().getString("TaskActionToShow", "");
        Button finishButton = (Button) view.findViewById(R.id.btnFinish);
        temp = (TextView) view.findViewById(R.id.reading_text);
        userName = (TextView) view.findViewById(com.quadarix.app.R.id.user);
        subtitle1 = (TextView) view.findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = (TextView) view.findViewById(com.quadarix.app.R.id.subtitle2);
        minMax = (TextView) view.findViewById(R.id.range_text);
        actionText = (TextView) view.findViewById(R.id.action_text);
        actionPlaceholder = (TextView) view.findViewById(R.id.action_placeholder);
        // StringUtils.left keeps at most four characters of each bound. For example, min "-18.00"
        // and max "5.000" display as "-18.°C to 5.00°C".
        minMax.setText(StringUtils.left(BleGattControlActivity.getPrefs().getString("getMin"), 4) + "°C to " + StringUtils.left(BleGattControlActivity.getPrefs().getString("getMax"), 4) + "°C");
        ImageView imageView = (ImageView) view.findViewById(com.quadarix.app.R.id.pa_image);
        userName.setText(BleGattControlActivity.getPrefs().getString("UserSet", "User"));
        probeName = (TextView) view.findViewById(R.id.probe_text);
        productName = (TextView) view.findViewById(R.id.product_text);
        productCategory = (TextView) view.findViewById(R.id.category_text);
        processRange = (TextView) view.findViewById(R.id.process_text);
        // isDanger is the negation of the "Range" pref, with an absent pref read as false.
        boolean isDanger = !BleGattControlActivity.getPrefs().getBoolean("Range", false);
        boolean isTaskProbe = BleGattControlActivity.getPrefs().getBoolean("TaskProbe", false);
        processRange.setText(BleGattControlActivity.getPrefs().getString("getProcess") + "/" + BleGattControlActivity.getPrefs().getString("getRange"));

        LogUtils.logWithTag("Process piero", BleGattControlActivity.getPrefs().getString("getProcess"));


        // The row shows when either action pref is non-empty. With "ActionProbe" "" and
        // "TaskActionToShow" "Discard", the text is "Discard". With both empty, the placeholder
        // and text are GONE.
        if (!action.isEmpty() || !capaAction.isEmpty()) {
            if (action.isEmpty()) {
                actionPlaceholder.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.VISIBLE);
                actionText.setText(capaAction);
            } else {
                actionPlaceholder.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.VISIBLE);
                actionText.setText(action);
            }
        } else {
            actionPlaceholder.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
        }

        Typeface typeface = TypefaceUtil.getSourceSansTypeface(getActivity());
        temp.setText(BleGattControlActivity.getPrefs().getString("TemperatureDetected", "") + " °C ");
        temp.setTypeface(typeface);
        // Reading text is green when the "Range" pref is false or unset, and red when it is true.
        if (isDanger) {
            temp.setTextColor(Color.GREEN);
        } else {
            temp.setTextColor(Color.RED);
        }
        anotherProductButton.setTypeface(typeface);
        finishButton.setTypeface(typeface);
        finishButton.setVisibility(View.GONE);
        sameProductButton.setTypeface(typeface);
        subTitle2.setTypeface(typeface);
        subtitle1.setTypeface(typeface);
        probeName.setTypeface(typeface);
        productName.setTypeface(typeface);
        productCategory.setTypeface(typeface);
        processRange.setTypeface(typeface);
        subtitle1.setText(R.string.summary_text);
        subTitle2.setText(R.string.probing_task_details_text);
        userName.setTypeface(typeface);
        // The category name comes from the PrefManager singleton, not from the
        // BleGattControlActivity prefs used for the other labels.
        productCategory.setText(PrefManager.getInstance().getString("CategoryName", ""));
        probeName.setText(BleGattControlActivity.getPrefs().getString("handprobe_name", ""));
        imageView.setImageResource(R.drawable.probe_icon_2022);
        // Task mode shows finish and hides the same-product row. The "another" button is hidden
        // once "LogAndCompleteClicked" is set, and its label is set the same way in both cases.
        if (isTaskProbe) {
            finishButton.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.GONE);

            if (BleGattControlActivity.getPrefs().getBoolean("LogAndCompleteClicked", false)) {
                anotherProductButton.setVisibility(View.GONE);
                anotherProductButton.setText(getResources().getString(R.string.another_text));
            } else {
                anotherProductButton.setVisibility(View.VISIBLE);
                anotherProductButton.setText(getResources().getString(R.string.another_text));

            }
            taskLayout.setVisibility(View.VISIBLE);
            taskName.setVisibility(View.VISIBLE);


            // The task name is always shown, so ListaTaskAdapter.getObject() must be non-null in
            // task mode. The batch row stays when the type is "B" or the object has a non-empty
            // batch number. For example, type "S" with batch "" hides it.
            if (ListaTaskAdapter.getObject().getTaskType().trim().equals("B")) {
                taskName.setText(ListaTaskAdapter.getObject().getTaskName());
                batchText.setText(BleGattControlActivity.getPrefs().getString("getBatch_no", ""));
            } else if (!ListaTaskAdapter.getObject().getBatchNumber().equals("")) {
                taskName.setText(ListaTaskAdapter.getObject().getTaskName());
                batchText.setText(BleGattControlActivity.getPrefs().getString("getBatch_no", ""));
            } else {
                taskName.setText(ListaTaskAdapter.getObject().getTaskName());
                batchText.setVisibility(View.GONE);
                batchPlaceholder.setVisibility(View.GONE);
            }


            // Submits pending work first, so the reading is sent before navigation. It then marks
            // "StillBatch" and drops "TaskActionToShow". Task builds go back to today's tasks,
            // while other builds restart the probe flow chosen below with the connection kept.
            anotherProductButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitPendingWork();
                    PrefManager.getInstance().putBoolean("StillBatch", true);
                    PrefManager.getInstance().remove("TaskActionToShow");
                    if (BuildUtil.isTaskBuild()) {

                        BleGattControlActivity.getPrefs().putBoolean("StillConnected", true);
                        InvokeActUtil.getDefault().openTodayTasks(mActivity);

                    } else {

                        BleGattControlActivity.getPrefs().putString("ActionProbe", "");
                        BleGattControlActivity.getPrefs().putBoolean("StillConnected", true);


                        // Sets "ContBatch" to 1 before routing, so the next screens see the batch
                        // flow as continuing.
                        BleGattControlActivity.getPrefs().putInt("ContBatch", 1);
                        // With both product and category known, the flow goes straight back to a
                        // reading screen: non-contact when "TypeProbe" contains "N", otherwise
                        // temperature. With only a category known, the product picker opens.
                        // Otherwise the category picker opens.
                        if (!taskObject.getProductName().equals("") && !taskObject.getCategoryName().equals("")) {
                            if (PrefManager.getInstance().getString("TypeProbe", "").contains("N")) {
                                Utils.popAllFragments(mActivity);
                                Utils.replaceFragment(mActivity, NoContactProbeFragment.newInstance(), true);
                            } else {
                                Utils.popAllFragments(mActivity);
                                Utils.replaceFragment(mActivity, TemperatureFragment.newInstance(), true);
                            }
                        } else if (taskObject.getProductName().equals("") && !taskObject.getCategoryName().equals("")) {
                            Utils.popAllFragments(mActivity);
                            Utils.replaceFragment(mActivity, ProductTabFragment.newInstance(), true);
                        } else {
                            Utils.popAllFragments(mActivity);
                            Utils.replaceFragment(mActivity, CategoryFragment.newInstance(), true);
                        }
                    }
                    // Runs after either route, so the next selection starts unselected.
                    BleGattControlActivity.getPrefs().putBoolean("Selected", false);
                }
            });
        } else {
            // Free-probing mode hides the task and batch rows, clears the hand-probe reading
            // caches kept by BaseTaskService, and shows both finish and another-product.
            batchText.setVisibility(View.GONE);
            batchPlaceholder.setVisibility(View.GONE);
            BaseTaskService.invalidateHandprobeReadingCaches();
            finishButton.setVisibility(View.VISIBLE);
            anotherProductButton.setVisibility(View.VISIBLE);
            anotherProductButton.setText(getResources().getString(R.string.another_product_text));
            linearLayout.setVisibility(View.VISIBLE);
            taskLayout.setVisibility(View.GONE);
            taskName.setVisibility(View.GONE);
            // Same product keeps the current product and goes straight back to a reading screen.
            // Only the non-contact path, where "TypeProbe" contains "N", also clears "ActionProbe"
            // and "Selected". The temperature path leaves them as they are.
            sameProductButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitPendingWork();
                    PrefManager.getInstance().remove("TaskActionToShow");
                    if (PrefManager.getInstance().getString("TypeProbe", "").contains("N")) {
                        BleGattControlActivity.getPrefs().putString("ActionProbe", "");
                        BleGattControlActivity.getPrefs().putBoolean("Selected", false);
                        Utils.popAllFragments(mActivity);
                        Utils.replaceFragment(mActivity, NoContactProbeFragment.newInstance(), true);
                    } else {
                        Utils.popAllFragments(mActivity);
                        Utils.replaceFragment(mActivity, TemperatureFragment.newInstance(), true);
                    }
                }
            });
            // Fridge probes go to the StorageChecksTab activity with "StillConnected" set.
            // Otherwise the handler counts this probe's categories, skipping names containing
            // "Refrigeration". Exactly one match opens the product picker, and zero or several
            // open the category picker. For example, probe 3 with "Chilled" and "Refrigeration A"
            // gives one match and opens ProductTabFragment.
            anotherProductButton.setOnClickListener(v -> {
                submitPendingWork();
                PrefManager.getInstance().remove("TaskActionToShow");
                if (BleGattControlActivity.getPrefs().getBoolean("FridgeProbe", false)) {
                    Intent intent = new Intent(getActivity(), StorageChecksTab.class);
                    BleGattControlActivity.getPrefs().putBoolean("StillConnected", true);
                    startActivity(intent);
                } else {
                    // Reads the static category result held by BaseTaskService directly, so
                    // getList() must return a list. The probe number is compared against the
                    // "handprobe_no" pref, which defaults to 0.
                    List<CategoryObject> objects = BaseTaskService.handprobeCategoryRS.getList();
                    List<CategoryObject> filteredObjects = new ArrayList<>();
                    for (CategoryObject obj : objects) {
                        if (obj.getHandprobeNo() == BleGattControlActivity.getPrefs().getInt("handprobe_no", 0) && !obj.getCategoryName().contains("Refrigeration")) {
                            filteredObjects.add(obj);
                        }
                    }
                    if (filteredObjects.size() == 1) {
                        Utils.popAllFragments(mActivity);
                        Utils.replaceFragment(mActivity, ProductTabFragment.newInstance(), true);
                    } else {
                        Utils.popAllFragments(mActivity);
                        Utils.replaceFragment(mActivity, CategoryFragment.newInstance(), true);
                    }

                }
            });
        }
        // Finish submits pending work, starts the task service with a notification and the
        // query-execution service, then sends "finishClick" through InterfaceHandler.sendToBridge.
        // It is set in both modes.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPendingWork();
                ServiceUtil.getInstance().startTaskServiceWithNotification(getActivity());
                ServiceUtil.getInstance().startExecuteQueryService(getActivity());
                InterfaceHandler.sendToBridge("finishClick");

            }
        });

    }

    /**
     * A no-op unless "IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY" is true. If so, it builds the query
     * with the "SUBMIT_WORK_GET_SQL" flag and starts OutgoingService with it as the "query" extra.
     * When "SUBMIT_WORK_UPDATE_LIST" is also set, it flags the task occurrence as performed. The
     * pref reset at the end means a second button press does not send the same work again.
     */
    private void submitPendingWork() {
        Boolean getSql = Boolean.valueOf(BleGattControlActivity.getPrefs().getBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", false));
        if (getSql) {
            TaskAndInstructionObject object = (TaskAndInstructionObject) BleGattControlActivity.getPrefs().getTaskObject().get();
            // With no stored task object, nothing is sent, but the submit prefs below are still
            // reset.
            if (object != null) {
                Boolean flag = BleGattControlActivity.getPrefs().getBoolean("SUBMIT_WORK_GET_SQL", false);
                String query = buildSubmitQuery(flag, object);
                LogUtils.log(query);
                Intent intent2 = new Intent(getActivity(), OutgoingService.class);
                intent2.putExtra("query", query);
                mActivity.startService(intent2);
                if (Boolean.valueOf(BleGattControlActivity.getPrefs().getBoolean("SUBMIT_WORK_UPDATE_LIST", false))) {
                    // Only an occurrence not yet completed is flagged as performed, given the
                    // current comment and saved through MainActivity.saveTaskOccurrence.
                    if(!object.isCompleted()){
                        object.setFlaggedAsPerformed(true);
                        object.workComment=taskComments;
                        MainActivity.saveTaskOccurrence(object);
                    }
                }
            }
            // These resets run whenever the submit flag was set. Clearing
            // "IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY" is what turns later calls into no-ops until
            // another screen sets it again.
            BleGattControlActivity.getPrefs().remove("TaskBatchNo");
            BleGattControlActivity.getPrefs().putBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", false);
            BleGattControlActivity.getPrefs().putBoolean("SUBMIT_WORK_GET_SQL", false);
            BleGattControlActivity.getPrefs().putBoolean("SUBMIT_WORK_UPDATE_LIST", false);
            BleGattControlActivity.getPrefs().putString("CorrectiveActionsCode", "");
            BleGattControlActivity.getPrefs().clearSubmitData();
            BleGattControlActivity.getPrefs().clearSubmitState();
        }
    }

    /**
     * Called from onCreateView after initViews, since populateSummary writes to views that
     * initViews looks up.
     */
    @Override
    public void initData() {
        populateSummary();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is tied to getViewLifecycleOwner(). The emitted string is not used: the text comes from the
        // "CommentTask" pref, while emptiness is judged by getTaskComment().
        sharedViewModel.getData().removeObservers(getViewLifecycleOwner());
        // Calling removeObservers just above keeps repeated resumes from stacking more than one
        // observer on the same view lifecycle owner.
        sharedViewModel.getData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String string) {

                SummaryProbeFragment.this.taskComments = PrefManager.getInstance().getString("CommentTask", "");
                // An empty getCommentTask() shows the fixed "No Comment added" text instead of the
                // loaded comment.
                if (PrefManager.getInstance().getCommentTask().equals("")) {
                    comments.setText("No Comment added");
                } else {
                    comments.setText(taskComments);
                }
            }
        });
    }

    /**
     * Picks the product to show from a cascade of pref flags, each pointing at a static holder,
     * then falls back to a default holder if that is null. The fridge path may also submit the
     * refrigeration task. Finally it sets the comment rows' visibility and the product name, so
     * tempProduct must end non-null.
     */
    public void populateSummary() {
        // A null result keeps whatever taskObject already held.
        if (ListaTaskAdapter.getObject() != null) {
            taskObject = ListaTaskAdapter.getObject();
        }
        Product tempProduct;
        // Fridge path: the AM storage holder is used when set, otherwise the PM holder. The chosen
        // period fixes both the "StorageTime" pref and the completed-count key checked below.
        if (BleGattControlActivity.getPrefs().getBoolean("FridgeProbe", false)) {
            String period;
            TaskAndInstructionObject object = StorageChecksTab.object;
            if (AMStorageAdapter.getProductObject() == null) {
                tempProduct = PMStorageAdapter.getProductObject();
                period = "PMStorageCompleted";
                BleGattControlActivity.getPrefs().putString("StorageTime", "PM");
            } else {
                tempProduct = AMStorageAdapter.getProductObject();
                period = "AMStorageCompleted";
                BleGattControlActivity.getPrefs().putString("StorageTime", "AM");
            }
            // the last fridge of the round also submits the refrigeration task
            if (!refrigerationTaskSubmitted && BleGattControlActivity.getPrefs().getInt(period, 0) == BleGattControlActivity.getPrefs().getInt("StorageFridgeSize", 0) - 1) {
                // Submits when the completed count equals "StorageFridgeSize" minus one. With size
                // 4 and "AMStorageCompleted" 3, 3 == 4 - 1, so this run submits; with 2 it does
                // not. The submission uses area "RF", success false, no corrective actions, the
                // "comment" pref and StorageChecksTab.object, which must be non-null.
                TaskSubmitWork.Builder builder = new TaskSubmitWork.Builder();
                builder.setTaskId(object.getTaskId());
                builder.setSiteCode(BleGattControlActivity.getPrefs().getString("userCode", ""));
                builder.setAreaCode("RF");
                builder.setTaskScheduleNo(object.getTaskScheduleNo());
                builder.setScheduledDtm(object.getScheduledDtm());
                builder.setWorkDtm(Utils.getCurrentTimeString());
                builder.setSuccess(false);
                builder.setCorrectiveActionCodeCsv("");
                builder.setComment(BleGattControlActivity.getPrefs().getString("comment", ""));
                builder.setUserId(BleGattControlActivity.getPrefs().getInt("userId", 0));
                TaskSubmitWork taskSubmitWork = builder.build();
                String query = taskSubmitWork.toString();
                Intent intent2 = new Intent(getActivity(), OutgoingService.class);
                intent2.putExtra("query", query);
                getActivity().startService(intent2);
                // Set after the service is started, so later populateSummary calls on this
                // instance skip the submission.
                refrigerationTaskSubmitted = true;
            }

        } else if (BleGattControlActivity.getPrefs().getBoolean("FromExistingBatch", false)) {
            // The existing-batch flow reads the product chosen in BatchNumberSelectionAdapter.
            tempProduct = BatchNumberSelectionAdapter.productBatchObject;
        } else if (BleGattControlActivity.getPrefs().getBoolean("FromTaskSchedule", false)) {
            // Within a task schedule that includes a product, the flags are checked in this fixed
            // order and the first true one wins. For example, with both "Manually" and
            // "ScanningProbe" true, the product comes from NewProbeListAdapter.
            if (BleGattControlActivity.getPrefs().getBoolean("FromTaskScheduleProduct", false)) {
                if (BleGattControlActivity.getPrefs().getBoolean(Constants.PROBE_LIST, false)) {
                    tempProduct = NewProbeListAdapter.productObject;
                } else if (BleGattControlActivity.getPrefs().getBoolean("Manually", false)) {
                    tempProduct = NewProbeListAdapter.productObject;
                } else if (BleGattControlActivity.getPrefs().getBoolean("ScanningProbe", false)) {
                    tempProduct = NewScanNfcProbe.productObject;
                } else if (BleGattControlActivity.getPrefs().getBoolean("SingleProbeTask", false)) {
                    tempProduct = TodayTaskActionActivity.productObject;
                } else if (BleGattControlActivity.getPrefs().getBoolean("NewBatchNumber", false)) {
                    tempProduct = NewProductAdapter.productObject;
                } else if (BleGattControlActivity.getPrefs().getBoolean("TaskSequence", false)) {
                    // The task-sequence path takes the first non-null batch holder, checked in
                    // this order: TodayTaskActionActivity, NewScanNfcProbe, NewProbeListAdapter.
                    // If all are null, it uses the favourite-product holder.
                    if (TodayTaskActionActivity.productBatchObject != null) {
                        tempProduct = TodayTaskActionActivity.productBatchObject;
                    } else if (NewScanNfcProbe.productBatchObject != null) {
                        tempProduct = NewScanNfcProbe.productBatchObject;
                    } else if (NewProbeListAdapter.productBatchObject != null) {
                        tempProduct = NewProbeListAdapter.productBatchObject;
                    } else {
                        tempProduct = NewFavouriteProductAdapter.productObject;
                    }
                } else {
                    tempProduct = NewProductAdapter.productObject;
                }
            } else {
                tempProduct = NewProductAdapter.productObject;
            }
        } else {
            tempProduct = NewProductAdapter.productObject;
        }
        // Second-chance fallback for a null pick. Fridge probes retry the AM/PM storage holders,
        // and all other flows fall back to the favourite-product holder.
        if (BleGattControlActivity.getPrefs().getBoolean("FridgeProbe", false)) {
            if (tempProduct == null) {
                if (AMStorageAdapter.getProductObject() == null) {
                    tempProduct = PMStorageAdapter.getProductObject();
                } else {
                    tempProduct = AMStorageAdapter.getProductObject();
                }
            }
        } else if (tempProduct == null) {
            tempProduct = NewFavouriteProductAdapter.productObject;
        }
        // INVISIBLE rather than GONE, so in probing-only mode the comment rows still take up their
        // layout space.
        if (BleGattControlActivity.getPrefs().getBoolean("ProbingOnly", false)) {
            commetplaceholder.setVisibility(View.INVISIBLE);
            comments.setVisibility(View.INVISIBLE);
        } else {
            commetplaceholder.setVisibility(View.VISIBLE);
            comments.setVisibility(View.VISIBLE);
        }
        // Throws if every holder tried above was null.
        productName.setText(tempProduct.getProductName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.summary_page_new, container, false);

        // Scoped to the activity rather than the fragment, so other fragments in the same activity
        // get the same SharedViewModel instance and their changes reach the comment observer.
        sharedViewModel = new ViewModelProvider(mActivity).get(SharedViewModel.class);
        // Must run before initData, because populateSummary writes to views that
        // initViews looks up.
        initViews(view);
        initData();
        // At this point labels and click handlers are in place, and any pending refrigeration
        // submission has already been started by populateSummary.
        return view;
    }

}
