/*
 * Shows the outcome of a temperature probe reading (product, category, probe, process and range,
 * bounds and the coloured reading) and queues the pending work record before the user moves on.
 * onCreate picks the product from holders on other screens according to preference flags, sends a
 * storage-level record for the last fridge, and wires one of two button layouts depending on
 * TaskProbe. Every button first calls submitPendingWork, which builds a TaskSubmitWorkEx string
 * through buildQuery and hands it to OutgoingService, then clears the submit flags and stored
 * objects. State is shared through the PrefManager singleton and static fields of other classes.
 * onResume reloads the task comment used by those records and registers the power receiver that
 * onPause unregisters.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.db.TaskSubmitWork;
import com.quadarix.app.mono.db.TaskSubmitWorkEx;
import com.quadarix.app.mono.equipment_management.AMStorageAdapter;
import com.quadarix.app.mono.equipment_management.PMStorageAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TaskOutcome;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;


import org.apache.commons.lang3.StringUtils;

public class SummaryProbe extends BaseActivity {

    /**
     * Comment attached to submitted work records; it starts empty and is reloaded from PrefManager
     * in onResume, so a comment typed in TaskOutcome is picked up when this screen returns to the
     * front.
     */
    String taskComments = "";
    private TextView commetplaceholder;
    private TextView comments;
    /**
     * Created once in onCreate so that the same instance is registered in onResume and
     * unregistered in onPause.
     */
    private PowerConnectionReceiver powerConnectionReceiver;
    /**
     * Copied from ListaTaskAdapter in onCreate only when that holder is non-null. The task-scanned
     * 'another' button reads its product and category ids to choose the next screen.
     */
    private TaskAndInstructionObject taskObject;
    /**
     * Looked up only when the layout config number is 0 or -1, and every later use sits behind the
     * same test, so for any other config it stays null.
     */
    private View divider;

    /**
     * Returns the same singleton as getPreferences; the two are used interchangeably.
     */
    private PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    /**
     * Chooses the builder by task type. A trimmed type of "B" gives the batch variant with isTemp
     * as its success value; any other type gives the plain variant, which always reports success.
     * Example: type " B " trims to "B" and takes the batch path.
     */
    private String buildQuery(Boolean isTemp, TaskAndInstructionObject currentTaskAndInstruction) {
        String sql;
        LogUtils.log("iq: getSql called:" + currentTaskAndInstruction.getTaskType());
        if (currentTaskAndInstruction.getTaskType().trim().equals("B")) {
            sql = buildBatchSubmitQuery(isTemp);
        } else {
            sql = buildSubmitQuery();
        }

        return sql;
    }
    /**
     * Builds the non-batch work record from the task and process objects stored in PrefManager,
     * the current taskComments and the stored corrective action codes. Both stored objects are
     * dereferenced without checks, so they must be present. The builder's toString is the text
     * OutgoingService later receives.
     */
    private String buildSubmitQuery() {
        String userCode = getPreferences().getString("userCode","");
        TaskAndInstructionObject currentTaskAndInstruction = (TaskAndInstructionObject) getPrefManager().getTaskObject().get();
        ProcessObject processObject = (ProcessObject) getPrefManager().getProcessObject().get();
        // Product id falls back to 0 when no current product is stored.
        int productId = getPrefManager().getProductObject() != null ? ((Product)getPrefManager().getProductObject().get()).getProductId():0;
        String correctiveActionsCode =getPrefManager().getString("CorrectiveActionsCode","");
        TaskSubmitWorkEx.Builder builder = new TaskSubmitWorkEx.Builder();
        builder.setTaskId(currentTaskAndInstruction.taskId);
        builder.setSiteCode(userCode);
        builder.setAreaCode(currentTaskAndInstruction.areaCode);
        builder.setTaskScheduleNo(currentTaskAndInstruction.taskScheduleNo);
        builder.setScheduledDtm(currentTaskAndInstruction.scheduledDtm);
        // Work time is read when this record is built, which is the button press that triggered
        // submitPendingWork.
        builder.setWorkDtm(getTimestamp());
        builder.setSuccess(true);
        builder.setCorrectiveActionCodeCsv(correctiveActionsCode);
        builder.setComment(taskComments);
        builder.setUserId(getPrefManager().getInt("userId",0));
        builder.setProductId(productId);
        builder.setProcess(processObject.getProcess());
        builder.setMetriCode(processObject.getMetric());
        builder.setRange(processObject.getRange());
        return builder.build().toString();
    }

    /**
     * Same fields as buildSubmitQuery plus the batch number under "getBatch_no" (null when
     * absent). Here the success value comes from the caller instead of being fixed to true.
     */
    private String buildBatchSubmitQuery(Boolean selectedFromBatch) {
        String userCode = getPreferences().getString("userCode","");
        TaskAndInstructionObject currentTaskAndInstruction = (TaskAndInstructionObject) getPrefManager().getTaskObject().get();
        ProcessObject processObject = (ProcessObject) getPrefManager().getProcessObject().get();
        LogUtils.logWithTag("MON0100 [SummayProbe] ",processObject.getProcess());
        int productId = getPrefManager().getProductObject() != null ? ((Product)getPrefManager().getProductObject().get()).getProductId():0;
        String correctiveActionsCode =getPrefManager().getString("CorrectiveActionsCode","");
        TaskSubmitWorkEx.Builder builder = new TaskSubmitWorkEx.Builder();
        builder.setTaskId(currentTaskAndInstruction.taskId);
        builder.setSiteCode(userCode);
        builder.setAreaCode(currentTaskAndInstruction.areaCode);
        builder.setTaskScheduleNo(currentTaskAndInstruction.taskScheduleNo);
        builder.setScheduledDtm(currentTaskAndInstruction.scheduledDtm);
        builder.setWorkDtm(getTimestamp());
        // buildQuery passes the SUBMIT_WORK_GET_SQL flag here, so a false flag yields an
        // unsuccessful batch record.
        builder.setSuccess(selectedFromBatch);
        builder.setCorrectiveActionCodeCsv(correctiveActionsCode);
        builder.setComment(taskComments);
        builder.setUserId(getPrefManager().getInt("userId",0));
        builder.setBatchNo(getPrefManager().getString("getBatch_no",null));
        builder.setProductId(productId);
        builder.setProcess(processObject.getProcess());
        builder.setMetriCode(processObject.getMetric());
        builder.setRange(processObject.getRange());
        return builder.build().toString();
    }

    /**
     * Acts only while IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY is set and clears that flag at the end,
     * so a second call for the same reading sends nothing.
     */
    private void submitPendingWork() {

        Boolean shouldSubmitWork = getPrefManager().getBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", false);
        if (shouldSubmitWork) {
            TaskAndInstructionObject currentObject = (TaskAndInstructionObject) getPrefManager().getTaskObject().get();
            if (currentObject !=null) {
                // The SUBMIT_WORK_GET_SQL flag becomes the success value for batch tasks;
                // non-batch tasks ignore it.
                String query = buildQuery(getPrefManager().getBoolean("SUBMIT_WORK_GET_SQL", false), currentObject);
                LogUtils.log(query);
                // The query text reaches OutgoingService through the "query" extra. startService
                // returns at once, so sending happens outside this method.
                Intent queryIntent = new Intent(SummaryProbe.this, OutgoingService.class);
                queryIntent.putExtra("query", query);
                startService(queryIntent);

                // The local list is updated at most once per task object. An occurrence already
                // flagged as performed is neither saved again nor given the new comment.
                boolean updateLocalList = getPrefManager().getBoolean("SUBMIT_WORK_UPDATE_LIST", false);
                if (updateLocalList && !currentObject.isFlaggedAsPerformed()) {
                    currentObject.setFlaggedAsPerformed(true);
                    currentObject.workComment = taskComments;
                    MainActivity.saveTaskOccurrence(currentObject);
                }
            }
            // The reset also runs when no task object was stored, so the submit flags never carry
            // over to the next reading. Clearing the task and process objects means buildQuery
            // cannot run again until a new reading stores them.
            getPreferences().remove("TaskBatchNo");
            getPrefManager().putBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", false);
            getPrefManager().putBoolean("SUBMIT_WORK_GET_SQL", false);
            getPrefManager().putBoolean("SUBMIT_WORK_UPDATE_LIST", false);
            getPrefManager().putString("CorrectiveActionsCode","");
            getPrefManager().clearTaskObject();
            getPrefManager().clearProcessObject();
        }
    }

    public PrefManager getPreferences() {
        return PrefManager.getInstance();
    }

    /**
     * Current time string from TimeUtil, used as the work time of every record this screen builds.
     */
    public String getTimestamp() {
        return TimeUtil.getCurrentTimeString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout config read from preferences, with the default taken from EnumLayoutChange. Only
        // values 0 and -1 make this screen use the divider view.
        int configNumber =getPrefManager().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue());
        setContentView(R.layout.summary_page_new);
        powerConnectionReceiver = new PowerConnectionReceiver();
        TextView task_placeholder = (TextView) findViewById(R.id.task_placeholder);

        if (configNumber == 0 || configNumber == -1) {
            divider = findViewById(R.id.view2);
        }
        TextView task_text = (TextView) findViewById(R.id.task_text);
        TextView batch_text = (TextView) findViewById(R.id.batch_text);
        TextView batch_placeholder = (TextView) findViewById(R.id.batch_placeholder);
        if(ListaTaskAdapter.getObject() != null){
            taskObject = ListaTaskAdapter.getObject();
        }

        commetplaceholder = (TextView) findViewById(com.quadarix.app.R.id.commetplaceholder);
        comments = (TextView) findViewById(com.quadarix.app.R.id.comments);

        // Product shown on this screen. For fridge probes it comes from the AM or PM storage
        // holder; otherwise the flags below are tested in order and the first match picks the
        // holder. Because both FromTaskSchedule tests are negated, a flow without
        // FromTaskSchedule, or with it but without FromTaskScheduleProduct, takes ProductAdapter
        // before the later flags are looked at. It must be non-null by the time its name is
        // displayed.
        Product productHead = null;

        // Fridge flow: the AM holder is used when it has a product, otherwise the PM holder, and
        // the chosen slot name is stored as StorageTime.
        if (getPrefManager().getBoolean("FridgeProbe", false)) {
            TaskAndInstructionObject object = StorageChecksTab.object;
            String time, fileNumber;
            if (AMStorageAdapter.getProductObject() == null) {
                productHead = PMStorageAdapter.getProductObject();
                time = "PM";
                fileNumber = "PMStorageCompleted";
            } else {
                productHead = AMStorageAdapter.getProductObject();
                time = "AM";
                fileNumber = "AMStorageCompleted";
            }
            getPrefManager().putString("StorageTime", time);
            // Count of fridges already completed for the chosen slot, read from AMStorageCompleted
            // or PMStorageCompleted.
            int submitNumber = getPrefManager().getInt(fileNumber, 0);

            int fridgeSize = getPrefManager().getInt("StorageFridgeSize", 0);
            // the storage check is submitted once the last fridge has been probed
            if (submitNumber == (fridgeSize - 1)) {
                // Uses the plain TaskSubmitWork builder, and no product, process or range is set
                // on this record.
                TaskSubmitWork.Builder taskSubmitWorkBuilder = new TaskSubmitWork.Builder();
                taskSubmitWorkBuilder.setTaskId(object.getTaskId());
                taskSubmitWorkBuilder.setSiteCode(getPreferences().getString("userCode", ""));
                // Storage checks are always sent with area "RF", temperatureTask false and an
                // empty corrective action code. The comment is the task comment typed in TaskOutcome.
                taskSubmitWorkBuilder.setAreaCode("RF");
                taskSubmitWorkBuilder.setTaskScheduleNo(object.getTaskScheduleNo());
                taskSubmitWorkBuilder.setScheduledDtm(object.getScheduledDtm());
                taskSubmitWorkBuilder.setWorkDtm(getTimestamp());
                taskSubmitWorkBuilder.setSuccess(false);
                taskSubmitWorkBuilder.setCorrectiveActionCodeCsv("");
                // Reads the stored comment directly instead of taskComments, which is still empty
                // here because onResume has not yet run.
                taskSubmitWorkBuilder.setComment(getPreferences().getCommentTask());
                taskSubmitWorkBuilder.setUserId(getPrefManager().getInt("userId", 0));
                String query = taskSubmitWorkBuilder.build().toString();
                Intent queryIntent = new Intent(SummaryProbe.this, OutgoingService.class);
                queryIntent.putExtra("query", query);
                // Sent from onCreate without going through submitPendingWork or its flags.
                startService(queryIntent);
            }
        } else if (getPrefManager().getBoolean("FromExistingBatch", false))
            productHead = BatchNumberSelectionAdapter.productBatchObject;
        else if (!getPrefManager().getBoolean("FromTaskSchedule", false))
            productHead = ProductAdapter.productObject;
        else if (!getPrefManager().getBoolean("FromTaskScheduleProduct", false))
            productHead = ProductAdapter.productObject;
        else if (getPrefManager().getBoolean(Constants.PROBE_LIST, false))
            productHead = ProbeListAdapter.productObject;
        else if (getPrefManager().getBoolean("Manually", false))
            productHead = ProbeSelection.productObject;
        else if (getPrefManager().getBoolean("ScanningProbe", false))
            productHead = ScanNfcProbe.productObject;
        else if (getPrefManager().getBoolean("SingleProbeTask", false))
            productHead = TodayTaskActionActivity.productObject;
        else if (getPrefManager().getBoolean("NewBatchNumber", false))
            productHead = BatchSelectionTab.productObject;
        else if (getPrefManager().getBoolean("TaskSequence", false)) {
            // Under TaskSequence the first non-null batch holder wins, in the order today-task,
            // NFC scan, probe list. If all three are null, productHead stays null for the fallback
            // below.
            if (TodayTaskActionActivity.productBatchObject != null)
                productHead = TodayTaskActionActivity.productBatchObject;
            else if (ScanNfcProbe.productBatchObject != null)
                productHead = ScanNfcProbe.productBatchObject;
            else if (ProbeListAdapter.productBatchObject != null)
                productHead = ProbeListAdapter.productBatchObject;
        } else
            productHead = ProductAdapter.productObject;


        // Fallback when no holder supplied a product: fridge probes retry the AM and then the PM
        // storage holder, and every other flow uses ProductAdapterFragment.
        if (getPrefManager().getBoolean("FridgeProbe", false)) {
            if (productHead == null) {
                if (AMStorageAdapter.getProductObject() == null) {
                    productHead = PMStorageAdapter.getProductObject();
                } else {
                    productHead = AMStorageAdapter.getProductObject();
                }
            }
        } else {
            if (productHead == null) {
                productHead = ProductAdapterFragment.productObject;

            }
        }

        // ProbingOnly hides the comment row with INVISIBLE rather than GONE, so the row keeps its
        // space in the layout.
        if(getPreferences().getBoolean("ProbingOnly",false)){
            commetplaceholder.setVisibility(View.INVISIBLE);
            comments.setVisibility(View.INVISIBLE);
        }else {
            commetplaceholder.setVisibility(View.VISIBLE);
            comments.setVisibility(View.VISIBLE);
        }

        // The comment typed in TaskOutcome comes back through PrefManager and is shown again by
        // onResume.
        commetplaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SummaryProbe.this, TaskOutcome.class);
                startActivity(intent);
            }
        });
        Button anotherProduct = (Button) findViewById(R.id.anotherProduct);
        LinearLayout sameBtnLayout = (LinearLayout) findViewById(R.id.sameBtnLayout);
        Button sameProduct = (Button) findViewById(R.id.sameProduct);
        // These two values feed the action row below. ActionProbe takes priority when both are
        // set, and the row is removed when both are empty.
        String connectPro = getPrefManager().getString("ActionProbe", "");
        String TaskaAction = getPrefManager().getString("TaskActionToShow", "");
        Button btnFinish = (Button) findViewById(R.id.btnFinish);
        TextView content_temp = (TextView) findViewById(R.id.reading_text);
        TextView user = (TextView) findViewById(com.quadarix.app.R.id.user);
        TextView subtitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        TextView temp_result = (TextView) findViewById(R.id.range_text);
        // Keeps the first four characters of each stored bound. Example: min "0.0000" and max
        // "5.0000" display as "0.00°C to 5.00°C".
        temp_result.setText(StringUtils.left(getPrefManager().getString("getMin"),4)+"\u00b0C" + " to " + StringUtils.left(getPrefManager().getString("getMax"),4)+"\u00B0C");
        ImageView menu_icon = (ImageView) findViewById(com.quadarix.app.R.id.pa_image);
        TextView action_text = (TextView) findViewById(R.id.action_text);
        TextView action_placeholder = (TextView) findViewById(R.id.action_placeholder);
        user.setText(getPrefManager().getString("UserSet", "User"));

        boolean TaskScanned = getPrefManager().getBoolean("TaskProbe", false);
        TextView probe_text = (TextView) findViewById(R.id.probe_text);
        TextView probeType = (TextView) findViewById(R.id.product_text);
        TextView probe_catogry = (TextView) findViewById(R.id.category_text);
        TextView process_range = (TextView) findViewById(R.id.process_text);
        // Displayed as the stored process, a slash, then the stored range.
        process_range.setText(getPrefManager().getString("getProcess")+"/"+getPrefManager().getString("getRange"));
        LogUtils.logWithTag("Process piero",getPrefManager().getString("getProcess"));
        // The stored Range flag is inverted here. A stored false makes range true, and the reading
        // is coloured green below; a stored true colours it red.
        boolean range = getPrefManager().getBoolean("Range", false);
        if(!range){
            range=true;
        } else {
            range=false;
        }
        if (connectPro.isEmpty() && TaskaAction.isEmpty()) {
            action_placeholder.setVisibility(View.GONE);
            action_text.setVisibility(View.GONE);
        } else {
            if (connectPro.isEmpty()) {
                action_placeholder.setVisibility(View.VISIBLE);
                action_text.setVisibility(View.VISIBLE);
                action_text.setText(TaskaAction);
            } else {
                action_placeholder.setVisibility(View.VISIBLE);
                action_text.setVisibility(View.VISIBLE);
                action_text.setText(connectPro);
            }
        }

        Typeface fontAwesomeFont = TypefaceUtil.getSourceSansTypeface(this);

        // Stored detected temperature followed by a degree sign, or just the sign when nothing is
        // stored.
        content_temp.setText(getPrefManager().getString("TemperatureDetected", "") + " \u00B0C ");
        content_temp.setTypeface(fontAwesomeFont);

        // Opaque ARGB colours: green for the in-range case, red otherwise.
        if(range)
            content_temp.setTextColor(0xff00ff00);
        else
            content_temp.setTextColor(0xffff0000);

        anotherProduct.setTypeface(fontAwesomeFont);
        btnFinish.setTypeface(fontAwesomeFont);
        // Finish starts hidden; both branches below make it visible again.
        btnFinish.setVisibility(View.GONE);
        sameProduct.setTypeface(fontAwesomeFont);
        subtitle2.setTypeface(fontAwesomeFont);
        subtitle1.setTypeface(fontAwesomeFont);
        probe_text.setTypeface(fontAwesomeFont);
        probeType.setTypeface(fontAwesomeFont);
        probe_catogry.setTypeface(fontAwesomeFont);
        process_range.setTypeface(fontAwesomeFont);
        subtitle1.setText(R.string.summary_text);
        subtitle2.setText(R.string.probing_task_details_text);
        user.setTypeface(fontAwesomeFont);
        probeType.setText(productHead.getProductName());
        probe_catogry.setText(getPrefManager().getString("CategoryName", ""));
        probe_text.setText(getPrefManager().getString("handprobe_name", ""));

        menu_icon.setImageResource(R.drawable.probe_icon_2022);
        // TaskProbe selects the task-driven layout, with Finish, an optional 'another' button, and
        // task and batch rows. Otherwise the free-probing layout is used, with same-product and
        // another-product buttons.
        if (TaskScanned) {
            btnFinish.setVisibility(View.VISIBLE);
            sameBtnLayout.setVisibility(View.GONE);
            // Once LogAndCompleteClicked is set, the 'another' button is hidden and only Finish
            // remains.
            boolean logAndCompleteClicked = getPrefManager().getBoolean("LogAndCompleteClicked", false);
            if (logAndCompleteClicked) {
                anotherProduct.setVisibility(View.GONE);
                anotherProduct.setText(getResources().getString(R.string.another_text));
            } else {
                anotherProduct.setVisibility(View.VISIBLE);
                anotherProduct.setText(getResources().getString(R.string.another_text));
            }
            task_placeholder.setVisibility(View.VISIBLE);
            task_text.setVisibility(View.VISIBLE);
            if (configNumber == 0 || configNumber == -1) {
                divider.setVisibility(View.VISIBLE);
            }
            // Batch tasks (type "B") always show the stored getBatch_no. Other tasks show it only
            // when the task has a non-empty batch number; otherwise both batch views are removed.
            // ListaTaskAdapter must hold a task here because it is dereferenced directly.
            if (ListaTaskAdapter.getObject().getTaskType().trim().equals("B")) {
                task_text.setText(ListaTaskAdapter.getObject().getTaskName());
                batch_text.setText(getPrefManager().getString("getBatch_no", ""));
            } else {
                if (!ListaTaskAdapter.getObject().getBatchNumber().equals("")) {
                    task_text.setText(ListaTaskAdapter.getObject().getTaskName());
                    batch_text.setText(getPrefManager().getString("getBatch_no", ""));
                } else {
                    task_text.setText(ListaTaskAdapter.getObject().getTaskName());
                    batch_text.setVisibility(View.GONE);
                    batch_placeholder.setVisibility(View.GONE);
                }
            }

            anotherProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reading is queued first, while the task and process objects are still
                    // stored.
                    submitPendingWork();

                    getPrefManager().putBoolean("StillBatch", true);

                    getPrefManager().remove("TaskActionToShow");
                    // Bluetooth builds stop the scan service and return to today's tasks; other
                    // builds route by the task's product and category ids.
                    if (BuildUtil.usesBluetoothProbe()) {
                        getPrefManager().putBoolean("StillConnected", true);
                        stopService(new Intent(SummaryProbe.this, BluetoothScanService.class));
                        InvokeActUtil.getInstance().openTodayTasks(SummaryProbe.this);
                    } else {
                        getPrefManager().putString("ActionProbe", "");
                        getPrefManager().putBoolean("StillConnected", true);
                        getPrefManager().putInt("ContBatch",1);
                        // Example: productId 12 with categoryId 3 starts a new reading, in
                        // NoContactProbe when TypeProbe contains "N" and in TemperatureActivity
                        // otherwise. productId 0 with categoryId 3 goes to ProductTab, and
                        // categoryId 0 goes to CategoryActivity.
                        if (taskObject.getProductId() != 0 && taskObject.getCategoryId() != 0) {
                            if(PrefManager.getInstance().getString("TypeProbe", "").contains("N")){
                                Intent intent = new Intent(SummaryProbe.this, NoContactProbe.class);
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(SummaryProbe.this, TemperatureActivity.class);
                                startActivity(intent);
                            }
                            finish();
                        } else if (taskObject.getProductId() == 0 && taskObject.getCategoryId() != 0) {
                            Intent intent = new Intent(SummaryProbe.this, ProductTab.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SummaryProbe.this, CategoryActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    // Reset on both the Bluetooth and the non-Bluetooth path.
                    getPrefManager().putBoolean("Selected", false);

                }
            });

        } else {

            batch_text.setVisibility(View.GONE);
            batch_placeholder.setVisibility(View.GONE);
            // Task occurrence caches are invalidated only in the free-probing flow, not in the
            // task-scanned one.
            BaseTaskService.invalidateTaskOccurrenceCaches();

            btnFinish.setVisibility(View.VISIBLE);
            anotherProduct.setVisibility(View.VISIBLE);

            anotherProduct.setText(getResources().getString(R.string.another_product_text));
            sameBtnLayout.setVisibility(View.VISIBLE);
            task_placeholder.setVisibility(View.GONE);
            if (configNumber == 0 || configNumber == -1) {
                divider.setVisibility(View.GONE);
            }
            task_text.setVisibility(View.GONE);

            // Queues the reading, then starts another reading of the same product. The probe
            // screen is chosen by whether TypeProbe contains "N", and this screen is finished.
            sameProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPendingWork();

                    getPrefManager().putString("ActionProbe", "");
                    getPrefManager().putBoolean("Selected", false);
                    getPrefManager().remove("TaskActionToShow");
                    if(PrefManager.getInstance().getString("TypeProbe", "").contains("N")){
                        Intent intent = new Intent(SummaryProbe.this, NoContactProbe.class);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(SummaryProbe.this, TemperatureActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            });

            // Unlike the other navigation buttons, this one does not call finish, so this summary
            // stays beneath the next screen.
            anotherProduct.setOnClickListener(v -> {
                submitPendingWork();
                getPrefManager().remove("TaskActionToShow");
                // Fridge probes return to the storage checks list; other flows go back to category
                // selection with the action and selection state reset.
                if (getPrefManager().getBoolean("FridgeProbe", false)) {
                    Intent intent = new Intent(this, StorageChecksTab.class);
                    getPrefManager().putBoolean("StillConnected", true);
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(this, CategoryActivity.class);
                    getPrefManager().putString("ActionProbe", "");
                    getPrefManager().putBoolean("Selected", false);
                    getPrefManager().putBoolean("StillConnected", true);
                    startActivity(intent);
                }
            });
        }

        // Finish ends the probing session. It queues the reading, stops Bluetooth scanning through
        // the static flags, resets the source flags FromTaskSchedule through NewBatchNumber that
        // onCreate tests, restarts the task and query services, and returns to MainActivity.
        btnFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPendingWork();
                BluetoothScanService.interrupt = true;
                CallbackBle.shouldContinue = false;
                getPrefManager().putBoolean("BTContinue", false);
                getPrefManager().putString("ActionProbe", "");
                getPrefManager().putBoolean("LogAndCompleteClicked", false);
                getPrefManager().putBoolean("StillBatch",false);
                getPrefManager().remove("Batch");
                getPrefManager().remove("ProbingProcessPosition");
                getPrefManager().remove("TaskBatchNo");
                getPrefManager().putBoolean("FromTaskSchedule",false);
                getPrefManager().putBoolean("FromTaskScheduleProduct",false);
                getPrefManager().putBoolean(Constants.PROBE_LIST, false);
                getPrefManager().putBoolean("Manually", false);
                getPrefManager().remove("CategoryId");
                getPrefManager().putBoolean("SingleProbeTask",false);
                getPrefManager().putBoolean("ScanningProbe",false);
                getPrefManager().putBoolean("NewBatchNumber",false);

                ServiceUtil.getInstance().startTaskServiceWithNotification(SummaryProbe.this);
                ServiceUtil.getInstance().startExecuteQueryService(SummaryProbe.this);
                Intent intent = new Intent(SummaryProbe.this, MainActivity.class);
                // These flags ask to reuse a running MainActivity rather than push a new one on
                // top of this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });



    }

    /**
     * Empty, so the back key does nothing. The screen is left only through its buttons, and each
     * of them queues the reading first.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(powerConnectionReceiver);
        super.onPause();
    }

    /**
     * The power receiver is registered here and unregistered in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        registerReceiver(powerConnectionReceiver, filter);

        // Reloaded on every resume, so a comment entered in TaskOutcome reaches both the display
        // and the next record built by submitPendingWork.
        taskComments = getPreferences().getCommentTask();
        // An empty stored comment shows placeholder text while taskComments stays empty, so
        // submitted records never carry the placeholder.
        if ("".equals(getPreferences().getCommentTask()))
            comments.setText("No Comment added");
        else {
            comments.setText(taskComments);
        }

    }
}
