/*
 * Lets a user enter a temperature reading on two number pickers, one for whole degrees and one for
 * tenths, and shows it on a gauge against an allowed range. When the reading is logged, it sends a
 * handprobe_add_reading SQL call through OutgoingService and moves to the next screen. onCreate
 * picks the product from one of several static holders according to preference flags, loads the
 * metric "T" ranges into a spinner and wires the pickers and buttons; the listeners then share the
 * fields it set, mainly the range text views, outrange, contBatch and processObject. PrefManager
 * carries both the inputs from earlier screens and the results handed to later ones, such as
 * TemperatureDetected, Range and ContBatch. With TaskProbe off, one log leads to a summary, the
 * deliveries screen or a corrective page; with it on, samples are counted and the task moves on
 * only after the last one.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.deliveries.ReceivingActivity;
import com.quadarix.app.mono.deliveries.SupplierProduct;
import com.quadarix.app.mono.equipment_management.AMStorageAdapter;
import com.quadarix.app.mono.equipment_management.PMStorageAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.todays_checks.CorrectiveActionPage;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * All view handles and reading state are fields because the picker, spinner and button listeners
 * created in onCreate read and change them after onCreate has returned.
 */
public class NoContactProbe extends BaseActivity {

    /**
     * Last trace number handed out; loaded from the TraceNumber preference in onCreate and written
     * back on each step, so numbering carries on across openings of this screen.
     */
    int traceNumber = 0;
    ProcessObject processObject = null;
    ImageView topicon;
    TextView subtitle1;
    /**
     * Set to -75 below the range, 75 above it and 0 inside it by the picker listeners.
     */
    float angle = 0;
    NumberPicker numberPicker;
    NumberPicker numberPicker1;
    TextView coma;
    ImageSpeedometer speedometer;
    String prodId = "";
    boolean taskProbe = false;
    /**
     * True when the current picker value lies outside [lower, higher]; it decides whether Log
     * sends the reading or opens ProbingActionPage instead.
     */
    boolean outrange = false;
    Vibrator vibrator;
    TextView userName;
    TextView lowerRange;
    TextView higherRange;
    TextView batchNo;
    TextView foodName;
    String userId = "";
    Button report;
    Button quit;
    /**
     * Bounds parsed from the range text views; the picker listeners re-parse them on every change,
     * so a new spinner choice takes effect at once.
     */
    double higher = 0;
    double lower = 0;
    Integer batchNumber;
    /**
     * Number of the sample being taken in a task; replaced by the ContBatch preference in onCreate
     * and raised by one on each logged sample.
     */
    int contBatch = 1;
    String idTask = "";
    String areaProbeCode = "";
    TextView subtitle2;
    String schedNo = "";
    String timeSched = "";
    Product product;
    float start = 0;
    AppCompatSpinner spinnerProducts;
    String siteCode = "";
    ArrayList<CorrectiveActionProbe> listaTest;
    String temperature = "";
    TextView batchSample;
    String batchString = "";
    String probeNumber = "";
    List<SupplierProduct> productDeliveries = new ArrayList<>();
    /**
     * Spinner index selected on opening: the entry whose process equals the ProcessName
     * preference, or ProbingProcessPosition when that is non-zero, else 0.
     */
    int processPosition = 0;
    /**
     * OldNewConfig preference; chooses which of the two layouts is inflated.
     */
    int oldNewValue = 0;
    TaskAndInstructionObject taskobject;
    /**
     * Samples required for this product in a task; 0 means a single log completes the task and the
     * sample counter is hidden.
     */
    int batchSampleInt = 0;
    /**
     * Ranges offered in the spinner, filtered by metric and process and sorted in onCreate.
     */
    List<ProcessObject> listProcess;

    // Doubles single quotes so values can sit inside SQL string literals
    private static String escapeSql(String value) {
        // Example: it's becomes it''s, which reads back as it's inside a quoted SQL literal. A
        // null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    // Puts both pickers and the gauge on the middle of the allowed range
    private void setReadingToMidpoint(double lowerDouble, double higherDouble) {

        // Example: range 63 to 75 gives 69.0, so the whole picker shows 69 and the tenths picker
        // shows 0. Range 0 to 5 gives 2.5, shown as 2 and 5. The tenths picker holds one digit,
        // so the midpoint is rounded to tenths: 0.5 to 5 gives 2.75, shown as 2 and 8.
        double readingM = Math.round((lowerDouble + higherDouble) / 2 * 10) / 10.0;
        // String.valueOf gives text such as 69.0 or -2.5, and the digit after the point feeds the
        // tenths picker. For a negative midpoint, -2.5, the int cast truncates toward zero to -2
        // and the tenths digit is 5, so the listeners join them back into -2.5.
        String reading = String.valueOf(readingM);
        int originalMark = reading.indexOf(".");
        numberPicker.setValue((int) readingM);
        String rightString = reading.substring(originalMark + 1);
        int right = Integer.parseInt(rightString);
        numberPicker1.setValue(right);
        // A midpoint always lies inside the range, so the gauge starts on it with a green
        // indicator.
        speedometer.setSpeedAt((float) readingM);
        speedometer.setIndicatorColor(Color.GREEN);
    }

    /**
     * Runs when an in-range task reading reaches the end of its sample count. With ActionForTask
     * set, only a log line is written here, and the report handler then opens
     * CorrectiveActionPage. Otherwise the submit state is stored for the summary screen.
     */
    private void checkActionForTask() {
        if (PrefManager.getInstance().getBoolean("ActionForTask", false)) {
            LogUtils.logWithTag("ActionForTask", "true");

        } else {
            saveSubmitWorkState(true, true);
        }
    }

    /**
     * Records in preferences that a temperature task is being submitted: value1 goes to
     * SUBMIT_WORK_UPDATE_LIST, value2 to SUBMIT_WORK_GET_SQL, any stored corrective action code is
     * cleared and the current task object is saved. Every caller is in the task flow, where
     * taskobject is set in onCreate.
     */
    private void saveSubmitWorkState(Boolean value1, Boolean value2) {
        PrefManager.getInstance().putBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", true);
        PrefManager.getInstance().putBoolean("SUBMIT_WORK_GET_SQL", value2);
        PrefManager.getInstance().putBoolean("SUBMIT_WORK_UPDATE_LIST", value1);
        PrefManager.getInstance().putString("CorrectiveActionsCode", "");
        PrefManager.getInstance().setTaskObject(taskobject);
    }

    /**
     * Uses the same TimeUtil call that names automatic batches, so a reading's time and an
     * automatic batch name share one format.
     */
    public String getCurrentTimestamp() {
        // Embedded in the SQL as a quoted timestamp.
        return TimeUtil.getCurrentTimeString();
    }

    // Trace number wraps back to 0 once it reaches 999
    public int nextTraceNumber() {

        // Worked steps: from 0 the call returns 1, and from 997 it returns 998. From 998 it
        // reaches 999 and is reset at once, so 0 is stored and returned. The values handed out run
        // from 1 to 998 and then 0, and 999 itself is never returned.
        if (traceNumber <= 999) {
            traceNumber++;
        }

        if (traceNumber == 999) {
            traceNumber = 0;
        }

        // Saved on every call, so the next reading, here or after reopening, continues from this
        // value.
        PrefManager.getInstance().putInt("TraceNumber", traceNumber);
        return traceNumber;
    }

    /**
     * Back closes this screen and returns to the activity below it on the stack.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Gives -1 when the preference was never set.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);

        // Only 1 and -2 select the old layout; every other value, including the default -1,
        // selects the new one. Both layouts must hold every view id looked up below.
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_no_contact_probe_old);
        } else {
            setContentView(R.layout.activity_no_contact_probe_new);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        listaTest = new ArrayList<>();
        listaTest.clear();

        topicon = findViewById(com.quadarix.app.R.id.pa_image);
        topicon.setImageResource(R.drawable.probe_icon_2022);

        subtitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        subtitle1.setText("Temperature Reading");
        subtitle2.setText("Take a Probe Reading");

        spinnerProducts = (AppCompatSpinner) findViewById(com.quadarix.app.R.id.spinnerProduct);

        // The product comes from the static field of the screen that opened this one, chosen by
        // flags that screen set. The checks run in this order, so the first true flag wins.
        if (PrefManager.getInstance().getBoolean("FridgeProbe", false)) {

            // The AM storage product takes priority; the PM one is used only when AM holds none.
            if (AMStorageAdapter.getProductObject() == null) {
                product = PMStorageAdapter.getProductObject();
            } else product = AMStorageAdapter.getProductObject();

            // Fridge readings take their limits from the product itself, not from a spinner range,
            // so the spinner is hidden.
            spinnerProducts.setVisibility(View.GONE);

        } else if (PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) {

            // Deliveries read both the selected supplier product and the whole list from
            // ReceivingActivity; the title later shows a group label instead of one product name.
            product = ReceivingActivity.supplierProduct;
            productDeliveries = ReceivingActivity.supplierProducts;

        } else {

            spinnerProducts.setVisibility(View.VISIBLE);

            if (PrefManager.getInstance().getBoolean("PageAdapterFavourite", false)) {
                product = ProductAdapterFragment.productObject;
            } else if (PrefManager.getInstance().getBoolean("FromExistingBatch", false)) {
                product = BatchNumberSelectionAdapter.productBatchObject;
            } else if (PrefManager.getInstance().getBoolean("FromTaskSchedule", false)) {

                if (PrefManager.getInstance().getBoolean("FromTaskScheduleProduct", false)) {

                    if (PrefManager.getInstance().getBoolean(Constants.PROBE_LIST, false)) {
                        LogUtils.log("Message test: Probelist");
                        product = ProbeListAdapter.productObject;
                    } else if (PrefManager.getInstance().getBoolean("Manually", false)) {
                        LogUtils.log("Message test: manually");
                        product = ProbeSelection.productObject;
                    } else if (PrefManager.getInstance().getBoolean("ScanningProbe", false)) {
                        LogUtils.log("Message test: scanning");
                        product = ScanNfcProbe.productObject;
                    } else if (PrefManager.getInstance().getBoolean("SingleProbeTask", false)) {
                        LogUtils.log("Message test: singleprobe");
                        product = TodayTaskActionActivity.productObject;
                    } else if (PrefManager.getInstance().getBoolean("TaskSequence", false)) {

                        LogUtils.log("Message test: tasksquence");

                        // Task sequences take the first non-null batch product from these three
                        // screens, in this order; when all three are null, product stays null.
                        if (TodayTaskActionActivity.productBatchObject != null) {
                            product = TodayTaskActionActivity.productBatchObject;
                        } else if (ScanNfcProbe.productBatchObject != null) {
                            product = ScanNfcProbe.productBatchObject;
                        } else if (ProbeListAdapter.productBatchObject != null) {
                            product = ProbeListAdapter.productBatchObject;
                        }

                    } else if (PrefManager.getInstance().getBoolean("NewBatchNumber", false)) {
                        product = BatchSelectionTab.productObject;
                    } else product = ProductAdapter.productObject;
                } else product = ProductAdapter.productObject;
            } else product = ProductAdapter.productObject;
        }


        // Stored so later screens read the same product object.
        PrefManager.getInstance().setProductObject(product);

        if (PrefManager.getInstance().getBoolean("FromExistingBatch", false)) {
            // An existing batch always comes with a ProductBatchObject here, so its sample size is
            // read through a direct cast.
            batchSampleInt = ((ProductBatchObject) (product)).getSampleSize();
        } else {

            // Deliveries take no sample count, so batchSampleInt is 0.
            if(PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) batchSampleInt=0;
            else {
                if (product != null) {

                    // A ProductObject holds its count in getBatchSample. Any other product type
                    // makes the cast throw, and the catch reads the count from a
                    // ProductBatchObject instead. With a null product the count stays 0.
                    try {

                        batchSampleInt = ((ProductObject) product).getBatchSample();
                    } catch (Exception e) {
                        batchSampleInt = ((ProductBatchObject) (product)).getSampleSize();
                    }

                }
            }
        }

        // Cleared so a value from an earlier reading is not mistaken for this one before Log is
        // pressed.
        PrefManager.getInstance().putString("TemperatureDetected", "");

        batchNo = findViewById(com.quadarix.app.R.id.batch_no);
        batchSample = findViewById(com.quadarix.app.R.id.batch_sample);

        PrefManager.getInstance().remove("ActionProbe");

        if (PrefManager.getInstance().getBoolean("DeliveriesProbe")) {
            // For deliveries, ranges whose process is Deliveries are preferred, and all other
            // temperature ranges are the fallback when there are none. Example: ranges A(T),
            // Deliveries(T) and B(C) give [Deliveries]; without the Deliveries range they give
            // [A].
            listProcess = BaseTaskService.rangeRS.getList().stream().filter(object -> object.getMetric().equals("T") && object.getProcess().equals("Deliveries")).collect(Collectors.toList());
            if (listProcess.size() == 0)
                listProcess = BaseTaskService.rangeRS.getList().stream().filter(object -> object.getMetric().equals("T") && !object.getProcess().equals("Deliveries")).collect(Collectors.toList());
        } else {
            listProcess = BaseTaskService.rangeRS.getList().stream().filter(object -> object.getMetric().equals("T") && !object.getProcess().equals("Deliveries")).collect(Collectors.toList());
        }

        // Sorted by process name, so the positions saved as ProbingProcessPosition refer to this
        // alphabetical order.
        listProcess.sort((object, object1) -> object.getProcess().compareTo(object1.getProcess()));

        // Looks up the spinner index of the process named in ProcessName; with no match,
        // processPosition keeps its value of 0.
        for (int i = 0; i < listProcess.size(); i++) {
            if (listProcess.get(i).getProcess().equals(PrefManager.getInstance().getString("ProcessName", ""))) {
                processPosition = listProcess.indexOf(listProcess.get(i));
            }
        }

        // Each spinner row shows the ProcessObject's toString text.
        ArrayAdapter<ProcessObject> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listProcess);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProducts.setAdapter(arrayAdapter);

        // When an earlier screen fixed the process by name, the spinner is locked so the user
        // can't change it.
        if (!PrefManager.getInstance().getString("ProcessName", "").equals("")) {
            spinnerProducts.setEnabled(false);
        }

        speedometer = findViewById(com.quadarix.app.R.id.imageSpeedometer);

        userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        lowerRange = (TextView) findViewById(com.quadarix.app.R.id.lowerRange);
        higherRange = (TextView) findViewById(com.quadarix.app.R.id.higherRange);
        report = (Button) findViewById(com.quadarix.app.R.id.report);
        report.setText("Log");
        quit = (Button) findViewById(com.quadarix.app.R.id.quit);

        // Resumes numbering from the last saved trace number.
        traceNumber = PrefManager.getInstance().getInt("TraceNumber", 0);

        // With AutomaticBatch set, the batch is named after the current time; otherwise the Batch
        // preference is used, and it may be empty.
        if (!PrefManager.getInstance().getBoolean("AutomaticBatch", false)) {
            batchString = PrefManager.getInstance().getString("Batch", "");
        } else {
            batchString = TimeUtil.getCurrentTimeString();
        }

        // Stored as getBatch_no for later screens.
        PrefManager.getInstance().putString("getBatch_no", batchString);

        if (PrefManager.getInstance().getBoolean("BatchProbe", false)) {
            batchNo.setVisibility(View.VISIBLE);
            if (!PrefManager.getInstance().getBoolean("AutomaticBatch", false)) {
                batchNo.setText("BATCH : " + batchString);
            } else {
                batchNo.setText("BATCH : Automatic");
            }
        } else {
            batchNo.setVisibility(View.GONE);
            batchNumber = null;
        }

        coma = findViewById(R.id.coma);

        Typeface myCustomFont = TypefaceUtil.getSourceSansTypeface(this);
        report.setTypeface(myCustomFont);
        coma.setTypeface(myCustomFont);
        quit.setTypeface(myCustomFont);
        // The quit button stays hidden until a task reading reaches the last batch sample, or
        // below, in the fridge flow, where it returns to the fridges.
        quit.setVisibility(View.GONE);

        // Task context from the selecting screen; each value is null when the preference is
        // absent.
        idTask = PrefManager.getInstance().getString("IdtaskProbeSelected", null);
        areaProbeCode = PrefManager.getInstance().getString("AreaProbe", null);
        timeSched = PrefManager.getInstance().getString("TimeTaskProbeSelected", null);
        schedNo = PrefManager.getInstance().getString("SchednoProbeSelected", null);

        foodName = (TextView) findViewById(com.quadarix.app.R.id.subtitleProduct);
        foodName.setTextColor(Color.WHITE);

        userName.setTypeface(myCustomFont);
        foodName.setTypeface(myCustomFont);

        userName.setText(PrefManager.getInstance().getUserName());

        // TaskProbe decides which pair of button handlers is installed at the end of onCreate.
        taskProbe = PrefManager.getInstance().getBoolean("TaskProbe", false);

        if (taskProbe) {

            batchSample.setVisibility(View.VISIBLE);

            // At this point contBatch still holds its starting value of 1, because the ContBatch
            // preference is read only further down. The counter text is refreshed after each log.
            int number=batchSampleInt;

            if (PrefManager.getInstance().getBoolean("FromExistingBatch", false)
                    && contBatch == ((ProductBatchObject) (product)).getSampleSize()
                    && PrefManager.getInstance().getString("BatchOrNotBatch", "").equals("Batch")) {
                quit.setVisibility(View.GONE);
                quit.setText("Log and Complete Batch");
                number = ((ProductBatchObject) (product)).getSampleSize();
                if (((ProductBatchObject) (product)).getSampleSize() == 0) batchSample.setVisibility(View.GONE);
            } else {
                if (number == 0) batchSample.setVisibility(View.GONE);
            }

            // Shows the current sample, capped at the total. Example: contBatch 4 with 3 samples
            // reads Reading : 3 of 3.
            batchSample.setText("Reading : " + ((contBatch >= number) ? number : contBatch) + " of " + number);

            report.setClickable(true);
            // The task object supplies the task type code checked when a reading is out of range.
            taskobject = ListaTaskAdapter.getObject();

        } else {
            batchSample.setVisibility(View.GONE);
            report.setClickable(false);
        }

        // In the deliveries flow, Log is made clickable and shown in the active colour.
        if(PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) {
            report.setClickable(true);
            report.setBackgroundColor(getResources().getColor(R.color.buttonblue));
        }

        userId = PrefManager.getInstance().getString("user_id", null);
        prodId = PrefManager.getInstance().getString("ProdIdSelected", null);
        probeNumber = PrefManager.getInstance().getString("NumeroProbe", null);
        siteCode = PrefManager.getInstance().getString("userCode", null);

        // Each task log writes this preference back, so reopening the screen after a reading
        // resumes at the next sample.
        contBatch = PrefManager.getInstance().getInt("ContBatch", 1);

        if (product != null) {
            if(PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) foodName.setText("Group of Delivery Products");
            else foodName.setText(product.getProductName());
        }

        numberPicker = (NumberPicker) findViewById(R.id.number_picker);
        numberPicker1 = (NumberPicker) findViewById(R.id.number_picker2);

        numberPicker.setTypeface(myCustomFont);
        numberPicker1.setTypeface(myCustomFont);

        // Whole degrees run from -100 to 300 and the tenths digit from 0 to 9. Joined as text,
        // this gives readings from -100.9 to 300.9.
        numberPicker.setMinValue(-100);
        numberPicker.setMaxValue(300);
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(9);

        numberPicker.setTextColor(Color.BLACK);
        numberPicker.setDividerColor(Color.BLACK);

        numberPicker1.setTextColor(Color.BLACK);
        numberPicker1.setDividerColor(Color.BLACK);

        if (PrefManager.getInstance().getBoolean("FridgeProbe", false)) {

            // In the fridge flow the first range in the list is taken as the process for the
            // reading, while the shown limits and the gauge come from the product. The gauge spans
            // 10 degrees beyond each limit; for example, limits 0 and 5 give a gauge from -10 to
            // 15.
            spinnerProducts.setSelection(0, true);

            processObject = (ProcessObject) spinnerProducts.getSelectedItem();

            PrefManager.getInstance().setProcessObject(processObject);

            lowerRange.setText(((ProductObject) (product)).getLowerLimit());
            higherRange.setText(((ProductObject) (product)).getUpperLimit());

            speedometer.setMinSpeed(Float.parseFloat(((ProductObject) (product)).getLowerLimit()) - 10);
            speedometer.setMaxSpeed(Float.parseFloat(((ProductObject) (product)).getUpperLimit()) + 10);

        } else {

            // A position saved by an earlier spinner choice replaces the one found from
            // ProcessName.
            if (PrefManager.getInstance().getInt("ProbingProcessPosition", 0) != 0) {
                processPosition = PrefManager.getInstance().getInt("ProbingProcessPosition", 0);
            }

            spinnerProducts.setSelection(processPosition, true);
            processObject = (ProcessObject) spinnerProducts.getSelectedItem();
            PrefManager.getInstance().setProcessObject(processObject);

            // A range whose minimum is not below its maximum can't be shown, so the screen closes
            // with a message. Otherwise the gauge spans 40 degrees beyond each end; for example,
            // 63 to 75 gives 23 to 115.
            if (Float.parseFloat(processObject.getMin()) >= Float.parseFloat(processObject.getMax())) {
                Toast.makeText(this, "Minimum value can't be greater than maximum value.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                speedometer.setMinSpeed(Float.parseFloat(processObject.getMin()) - 40);
                speedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()) + 40);
            }


            // The last character of each bound is dropped before display. lower and higher are
            // later parsed from this trimmed text, so readings are compared with what is shown.
            lowerRange.setText(processObject.getMin().substring(0, processObject.getMin().length() - 1));
            higherRange.setText(processObject.getMax().substring(0, processObject.getMax().length() - 1));

            // Choosing another process stores it and its position, updates the shown bounds and
            // the gauge span, and resets the pickers to the new midpoint.
            spinnerProducts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    if (i != -1) {

                        processObject = (ProcessObject) spinnerProducts.getSelectedItem();
                        PrefManager.getInstance().setProcessObject(processObject);
                        PrefManager.getInstance().putInt("ProbingProcessPosition", i);

                        lowerRange.setText(processObject.getMin().substring(0, processObject.getMin().length() - 1));
                        higherRange.setText(processObject.getMax().substring(0, processObject.getMax().length() - 1));

                        // When the new minimum lies above the current gauge maximum, the maximum
                        // is raised first. Min and max are then set, leaving the gauge at min-40
                        // to max+40.
                        if (Float.parseFloat(processObject.getMin()) > speedometer.getMaxSpeed()) {

                            speedometer.setMaxSpeed(Float.parseFloat(processObject.getMin() + "1"));
                            speedometer.setMinSpeed(Float.parseFloat(processObject.getMin()) - 40);
                            speedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()) + 40);


                        } else {
                            if (Float.parseFloat(processObject.getMin()) >= Float.parseFloat(processObject.getMax())) {
                                Toast.makeText(NoContactProbe.this, "Minimum value can't be greater than maximum value.", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                speedometer.setMinSpeed(Float.parseFloat(processObject.getMin()) - 40);
                                speedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()) + 40);
                            }
                        }

                        // Uses the trimmed bounds just shown, the same values the picker listeners
                        // compare against.
                        setReadingToMidpoint(Double.parseDouble(lowerRange.getText().toString()), Double.parseDouble(higherRange.getText().toString()));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // The bounds are parsed from the shown text in both flows: the product limits for fridges,
        // and the trimmed process bounds otherwise.
        lower = Double.parseDouble(lowerRange.getText().toString());
        higher = Double.parseDouble(higherRange.getText().toString());

        setReadingToMidpoint(lower, higher);

        // Rebuilds the reading from both pickers on each change; for example, whole -3 and tenths
        // 5 join to -3.5. With SwitchOutRangeTemp set, an out-of-range value greys out and
        // disables Log. Without it, Log stays enabled and only the gauge colour and outrange
        // change.
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {

            try {

                if (PrefManager.getInstance().getBoolean("SwitchOutRangeTemp", false)) {

                    String div = numberPicker.getValue() + "." + numberPicker1.getValue();

                    higher = Double.parseDouble(higherRange.getText().toString());
                    lower = Double.parseDouble(lowerRange.getText().toString());

                    double value = Double.parseDouble(div);

                    speedometer.speedTo((float) value, 1000);

                    // Blue marks a value below the range, red above it and green inside it; values
                    // equal to either bound count as inside.
                    if ((value < lower) || (value > higher)) {

                        outrange = true;
                        report.setBackgroundColor(getResources().getColor(R.color.fridggrey));
                        report.setEnabled(false);

                        if (value < lower) {
                            speedometer.setIndicatorColor(Color.BLUE);
                            angle = -75;
                        }

                        if (value > higher) {
                            angle = 75;
                            speedometer.setIndicatorColor(Color.RED);
                        }
                    } else {
                        outrange = false;
                        angle = 0;
                        report.setBackgroundColor(getResources().getColor(R.color.buttonblue));
                        report.setEnabled(true);
                        speedometer.setIndicatorColor(Color.GREEN);
                    }

                } else {
                    report.setEnabled(true);
                    report.setBackgroundColor(getResources().getColor(R.color.buttonblue));

                    String div = numberPicker.getValue() + "." + numberPicker1.getValue();

                    lower = Double.parseDouble(lowerRange.getText().toString());
                    higher = Double.parseDouble(higherRange.getText().toString());

                    double value = Double.parseDouble(div);

                    speedometer.speedTo((float) value, 1000);

                    if ((value < lower) || (value > higher)) {

                        outrange = true;

                        if (value < lower) {
                            speedometer.setIndicatorColor(Color.BLUE);
                            angle = -75;
                        }

                        if (value > higher) {
                            speedometer.setIndicatorColor(Color.RED);
                            angle = 75;
                        }
                    } else {
                        outrange = false;
                        angle = 0;
                        speedometer.setIndicatorColor(Color.GREEN);
                    }
                }
            } catch (NumberFormatException e) {
                // A bound text that does not parse as a number is logged, and the gauge and
                // outrange keep their previous state.
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            }
        });

        // Applies the same rules as the whole-degree listener when the tenths digit changes.
        numberPicker1.setOnValueChangedListener((picker, oldVal, newVal) -> {

            try {

                if (PrefManager.getInstance().getBoolean("SwitchOutRangeTemp")) {

                    String div = numberPicker.getValue() + "." + numberPicker1.getValue();

                    lower = Double.parseDouble(lowerRange.getText().toString());
                    higher = Double.parseDouble(higherRange.getText().toString());

                    double value = Double.parseDouble(div);
                    speedometer.speedTo((float) value, 1000);

                    if ((value < lower) || (value > higher)) {

                        outrange = true;

                        report.setEnabled(false);
                        report.setBackgroundColor(getResources().getColor(R.color.fridggrey));

                        if (value < lower) {
                            speedometer.setIndicatorColor(Color.BLUE);
                            angle = -75;
                        }

                        if (value > higher) {
                            angle = 75;
                            speedometer.setIndicatorColor(Color.RED);
                        }
                    } else {
                        speedometer.setIndicatorColor(Color.GREEN);
                        outrange = false;
                        angle = 0;

                        report.setEnabled(true);
                        report.setBackgroundColor(getResources().getColor(R.color.buttonblue));
                    }
                } else {

                    // Without SwitchOutRangeTemp, Log is always enabled, and an out-of-range value
                    // takes the corrective route when logged.
                    report.setEnabled(true);

                    String div = numberPicker.getValue() + "." + numberPicker1.getValue();

                    lower = Double.parseDouble(lowerRange.getText().toString());
                    higher = Double.parseDouble(higherRange.getText().toString());

                    double value = Double.parseDouble(div);
                    speedometer.speedTo((float) value, 1000);

                    if ((value < lower) || (value > higher)) {

                        outrange = true;

                        if (value < lower) {
                            angle = -75;
                            speedometer.setIndicatorColor(Color.BLUE);
                        }

                        if (value > higher) {
                            angle = 75;
                            speedometer.setIndicatorColor(Color.RED);
                        }
                    } else {
                        speedometer.setIndicatorColor(Color.GREEN);
                        outrange = false;
                        angle = 0;
                    }
                }

            } catch (NumberFormatException e) {
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            }
        });

        // Outside a task, one log finishes the reading; the quit button is shown only in the
        // fridge flow.
        if (!taskProbe) {
            if (PrefManager.getInstance().getBoolean("FridgeProbe", false)) quit.setVisibility(View.VISIBLE);

            report.setOnClickListener(view -> {

                listaTest.clear();

                int value1 = numberPicker.getValue();
                int value2 = numberPicker1.getValue();

                // ActionProbe is reset to empty for the screens that follow.
                PrefManager.getInstance().putString("ActionProbe", "");

                // Joins the whole and tenths values; for example, 4 and 2 give 4.2. It goes into
                // the query as an unquoted number.
                temperature = value1 + "." + value2;
                LogUtils.log("ReadingTest" + temperature);

                // The reading, its range flag and the process details are stored before any
                // navigation, so the next screen can read them.
                PrefManager.getInstance().putString("TemperatureDetected", temperature);
                PrefManager.getInstance().putBoolean("Range", outrange);
                PrefManager.getInstance().putBoolean("TempDetected", true);
                PrefManager.getInstance().putString("getProcess", processObject.getProcess());
                PrefManager.getInstance().putString("getMetric", processObject.getMetric());
                PrefManager.getInstance().putString("getRange", processObject.getRange());
                PrefManager.getInstance().putString("getMin", processObject.getMin());
                PrefManager.getInstance().putString("getMax", processObject.getMax());

                if (!outrange) {

                    // Deliveries send nothing from here; they hand the temperature back to
                    // ReceivingActivity instead.
                    if (!PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) {
                        // Text arguments go through escapeSql; temperature, ids and flags are put
                        // in unquoted. There is no batch here, so it is SQL NULL. Building the query calls
                        // nextTraceNumber, so every query built uses up a trace number.
                        String query = "SELECT handprobe_add_reading('" + escapeSql(siteCode) + "'," + PrefManager.getInstance().getInt("handprobe_no", 0) + ",'" + getCurrentTimestamp() + "','" + escapeSql(processObject.getProcess()) + "','" + escapeSql(processObject.getMetric()) + "','" + escapeSql(processObject.getRange()) + "'," + (temperature) + ", " + product.getProductId() + "," + outrange + ", NULL,'PM',NULL," + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getInt("userId", 0) + ");";
                        Intent intent = new Intent(NoContactProbe.this, OutgoingService.class);
                        intent.putExtra("query", query);
                        startService(intent);
                    }

                    if(PrefManager.getInstance().getBoolean("DeliveriesProbe", false)){
                        PrefManager.getInstance().putString("getTemperature", temperature);
                        Intent intent = new Intent(NoContactProbe.this, ReceivingActivity.class);
                        startActivity(intent);

                    }else {

                        Intent intent = new Intent(NoContactProbe.this, SummaryProbe.class);
                        startActivity(intent);
                    }


                } else {

                    // An out-of-range reading is not sent here; ProbingActionPage takes over with
                    // the temperature, and outside deliveries also with the product id and name.
                    Intent intent;

                    if (PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) {
                        PrefManager.getInstance().putString("getTemperature", temperature);
                    } else {
                        PrefManager.getInstance().putString("getTemperature", temperature);
                        PrefManager.getInstance().putInt("getProductId", product.getProductId());
                        PrefManager.getInstance().putString("getProductName", product.getProductName());
                    }

                    intent = new Intent(NoContactProbe.this, ProbingActionPage.class);
                    startActivity(intent);

                }


            });

            // Goes back to the fridges list in the fridge flow, otherwise to the categories
            // screen.
            quit.setOnClickListener(view -> {

                Intent intent;
                if (PrefManager.getInstance().getBoolean("FridgeProbe", false)) {
                    intent = new Intent(NoContactProbe.this, FridgeActivity.class);
                } else {
                    intent = new Intent(NoContactProbe.this, CategoryActivity.class);
                }

                startActivity(intent);

            });

        } else {

            // Logs the current sample from the quit button. It vibrates, stores the reading, steps
            // contBatch, and for an in-range reading sends the reading and then a
            // site_product_batch_mod call for the batch.
            quit.setOnClickListener(v -> {

                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                PrefManager.getInstance().putBoolean("LogAndCompleteClicked", true);
                temperature = numberPicker.getValue() + "." + numberPicker1.getValue();
                PrefManager.getInstance().putBoolean("TempDetected", true);
                PrefManager.getInstance().putString("TemperatureDetected", temperature);
                PrefManager.getInstance().putBoolean("Range", outrange);
                PrefManager.getInstance().putBoolean("CanDisconnect", true);

                // The sample counter is hidden when the total is 0; for an existing batch the
                // total is its sample size.
                if (PrefManager.getInstance().getBoolean("FromExistingBatch", false)) {

                    int totBatch = ((ProductBatchObject) product).getSampleSize();
                    if (totBatch == 0) batchSample.setVisibility(View.GONE);

                } else {
                    if (batchSampleInt == 0) batchSample.setVisibility(View.GONE);
                }

                contBatch++;

                if (!outrange) {

                    PrefManager.getInstance().putBoolean("Range", outrange);

                    String query;

                    // A named batch is sent as a quoted text; with no name the batch column is
                    // NULL. Either branch uses up one trace number.
                    if (!batchString.equals("")) {
                        query = "SELECT handprobe_add_reading('" + escapeSql(siteCode) + "'," + PrefManager.getInstance().getInt("handprobe_no", 0) + ",'" + getCurrentTimestamp() + "','" + escapeSql(processObject.getProcess()) + "','" + escapeSql(processObject.getMetric()) + "','" + escapeSql(processObject.getRange()) + "'," + (temperature) + ", " + product.getProductId() + "," + outrange + ", NULL,'PM','" + escapeSql(batchString) + "'," + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getInt("userId", 0) + ");";
                    } else
                        query = "SELECT handprobe_add_reading('" + escapeSql(siteCode) + "'," + PrefManager.getInstance().getInt("handprobe_no", 0) + ",'" + getCurrentTimestamp() + "','" + escapeSql(processObject.getProcess()) + "','" + escapeSql(processObject.getMetric()) + "','" + escapeSql(processObject.getRange()) + "'," + (temperature) + ", " + product.getProductId() + "," + outrange + ", NULL,'PM',NULL," + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getInt("userId", 0) + ");";

                    Intent intent = new Intent(NoContactProbe.this, OutgoingService.class);
                    intent.putExtra("query", query);
                    startService(intent);


                    String query2;

                    // Sent after the reading, with the UpdatedDateTimeBatch preference and false
                    // as the last argument; the batch string is sent even when it is empty.
                    query2 = "SELECT site_product_batch_mod('" + escapeSql(siteCode) + "'," + product.getProductId() + ",'" + escapeSql(batchString) + "','" + escapeSql(PrefManager.getInstance().getString("UpdatedDateTimeBatch", "")) + "',false);";

                    Intent intent2 = new Intent(NoContactProbe.this, OutgoingService.class);
                    intent2.putExtra("query", query2);
                    startService(intent2);

                    // The task moves on only once contBatch passes the sample count, or when there
                    // is no count. Example: with a count of 3, pressing quit when contBatch is 3
                    // raises it to 4, so the task completes.
                    if ((contBatch > batchSampleInt) || (batchSampleInt == 0)) {

                        // With ActionForTask set, the corrective action page comes next; otherwise
                        // the submit state is saved and the summary opens.
                        if (PrefManager.getInstance().getBoolean("ActionForTask", false)) {

                            Intent prev = new Intent(NoContactProbe.this, CorrectiveActionPage.class);
                            startActivity(prev);

                        } else {
                            saveSubmitWorkState(true, true);
                            Intent prev = new Intent(NoContactProbe.this, SummaryProbe.class);
                            startActivity(prev);
                        }
                    }
                } else {

                    // Range details are stored for the corrective page before it opens.
                    PrefManager.getInstance().putString("getMetric", processObject.getMetric());
                    PrefManager.getInstance().putString("getProcess", processObject.getProcess());
                    PrefManager.getInstance().putInt("getProductId", product.getProductId());
                    PrefManager.getInstance().putString("getRange", processObject.getRange());

                    // Type B tasks save the submit state with both flags false and pass the sample
                    // total and the type code; other types open the page with no extras.
                    if(taskobject.getTaskTypeCode().trim().equals("B") ) {
                        saveSubmitWorkState(false, false);
                        Intent intent = new Intent(NoContactProbe.this, ProbingActionPage.class);
                        intent.putExtra("TotalBatch",batchSampleInt);
                        intent.putExtra("TaskTypeCode",taskobject.getTaskTypeCode());
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(NoContactProbe.this, ProbingActionPage.class);
                        startActivity(intent);
                    }

                }
            });

            // Logs one sample of a task. It steps and saves contBatch, refreshes the counter and
            // checks for completion, then either sends the reading when it is in range or opens
            // the corrective page when it is not.
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    listaTest.clear();

                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));

                    int value1 = numberPicker.getValue();
                    int value2 = numberPicker1.getValue();

                    PrefManager.getInstance().putString("ActionProbe", "");

                    temperature = (value1 + "." + value2);
                    LogUtils.log("ReadingTest" + temperature);

                    PrefManager.getInstance().putBoolean("TempDetected", true);
                    PrefManager.getInstance().putString("TemperatureDetected", temperature);
                    PrefManager.getInstance().putBoolean("Range", outrange);
                    PrefManager.getInstance().putString("getMin", processObject.getMin());
                    PrefManager.getInstance().putString("getMax", processObject.getMax());
                    PrefManager.getInstance().putBoolean("CanDisconnect", true);

                    if (batchSampleInt == 0) {
                        batchSample.setVisibility(View.GONE);
                    }

                    contBatch++;

                    // Saved so that reopening the screen resumes at the next sample.
                    PrefManager.getInstance().putInt("ContBatch", contBatch);

                    int number=batchSampleInt;

                    batchSample.setText("Reading : " + ((contBatch >= number) ? number : contBatch) + " of " + number);

                    // For an existing batch, the count is the batch's sample size. Example with
                    // size 3: the second log makes contBatch 3 and shows Log and Complete Batch. A
                    // third log through this button makes it 4 and completes the task when the
                    // reading is in range.
                    if (PrefManager.getInstance().getBoolean("FromExistingBatch", false)) {

                        if (((contBatch > ((ProductBatchObject) (product)).getSampleSize()) || (((ProductBatchObject) (product)).getSampleSize() == 0)) && !outrange) {
                            checkActionForTask();

                        }else if(contBatch == ((ProductBatchObject) (product)).getSampleSize()){
                            quit.setVisibility(View.VISIBLE);
                            quit.setText("Log and Complete Batch");
                        }

                    } else {

                        // For other products, an in-range reading completes the task once
                        // contBatch passes batchSampleInt or when that count is 0.
                        if ((contBatch > batchSampleInt) || (batchSampleInt == 0)) {
                            if (!outrange) checkActionForTask();
                        }

                    }

                    // The reading is sent only when it is in range; the process details are stored
                    // afterwards for the summary or corrective page.
                    if (!outrange) {

                        PrefManager.getInstance().putBoolean("Range", outrange);

                        String query;

                        if (!batchString.equals("")) {
                            query = "SELECT handprobe_add_reading('" + escapeSql(siteCode) + "'," + PrefManager.getInstance().getInt("handprobe_no", 0) + ",'" + getCurrentTimestamp() + "','" + escapeSql(processObject.getProcess()) + "','" + escapeSql(processObject.getMetric()) + "','" + escapeSql(processObject.getRange()) + "'," + (temperature) + ", " + product.getProductId() + "," + outrange + ", NULL,'PM','" + escapeSql(batchString) + "'," + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getInt("userId", 0) + ");";
                        } else
                            query = "SELECT handprobe_add_reading('" + escapeSql(siteCode) + "'," + PrefManager.getInstance().getInt("handprobe_no", 0) + ",'" + getCurrentTimestamp() + "','" + escapeSql(processObject.getProcess()) + "','" + escapeSql(processObject.getMetric()) + "','" + escapeSql(processObject.getRange()) + "'," + (temperature) + ", " + product.getProductId() + "," + outrange + ", NULL,'PM',NULL," + nextTraceNumber() + ",0,0," + PrefManager.getInstance().getInt("userId", 0) + ");";

                        Intent intent = new Intent(NoContactProbe.this, OutgoingService.class);
                        intent.putExtra("query", query);
                        startService(intent);

                        PrefManager.getInstance().putString("getProcess", processObject.getProcess());
                        PrefManager.getInstance().putString("getMetric", processObject.getMetric());
                        PrefManager.getInstance().putString("getRange", processObject.getRange());

                        // This is the same completion test as above: ActionForTask leads to the
                        // corrective action page, and otherwise the summary opens.
                        if ((contBatch > batchSampleInt) || (batchSampleInt == 0)) {
                            if (PrefManager.getInstance().getBoolean("ActionForTask", false)) {

                                Intent prev = new Intent(NoContactProbe.this, CorrectiveActionPage.class);
                                startActivity(prev);
                            } else {
                                Intent prev = new Intent(NoContactProbe.this, SummaryProbe.class);
                                startActivity(prev);
                            }
                        }


                    } else {

                        // An out-of-range task reading is not sent; its details are stored for
                        // ProbingActionPage.
                        PrefManager.getInstance().putString("getMetric", processObject.getMetric());
                        PrefManager.getInstance().putString("getRange", processObject.getRange());
                        PrefManager.getInstance().putString("getProcess", processObject.getProcess());
                        PrefManager.getInstance().putInt("getProductId", product.getProductId());

                        // Every out-of-range task reading saves the submit state with both flags
                        // false before the task type decides which extras are passed.
                        saveSubmitWorkState(false, false);

                        if(taskobject.getTaskTypeCode().trim().equals("B") ) {

                            Intent intent = new Intent(NoContactProbe.this, ProbingActionPage.class);
                            intent.putExtra("TaskTypeCode",taskobject.getTaskTypeCode());
                            intent.putExtra("TotalBatch",batchSampleInt);
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(NoContactProbe.this, ProbingActionPage.class);
                            startActivity(intent);
                        }

                    }
                }
            });

        }
    }

}
