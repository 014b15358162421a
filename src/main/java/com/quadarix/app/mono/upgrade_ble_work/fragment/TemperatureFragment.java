/*
 * Shows a live probe temperature on a digital display and a gauge, lets the user pick a process
 * range, and logs a reading when the report or quit button is tapped. onCreateView inflates one of
 * two layouts and calls initViews. initViews finds the product in one of several static fields
 * chosen by preference flags, builds the process list from BaseTaskService.rangeRS, sets the range
 * labels and gauge bounds, then attaches one of two sets of click handlers. observeTemperature
 * then feeds each BLE value from BleViewModel into the display and gauge. State reaches later
 * screens through BleGattControlActivity's preference manager, and readings are sent as SQL text
 * to OutgoingService.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.quadarix.app.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.bluetooth.TemperatureDisplay;
import com.quadarix.app.mono.bluetooth.TemperatureReading;
import com.quadarix.app.mono.cooking_and_chilling.BatchNumberSelectionAdapter;
import com.quadarix.app.mono.cooking_and_chilling.CategoryActivity;
import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionProbe;
import com.quadarix.app.mono.cooking_and_chilling.ProcessObject;
import com.quadarix.app.mono.cooking_and_chilling.Product;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.cooking_and_chilling.StorageChecksTab;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.deliveries.ReceivingActivity;
import com.quadarix.app.mono.equipment_management.AMStorageAdapter;
import com.quadarix.app.mono.equipment_management.PMStorageAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.activities.ProbeListActivity;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewFavouriteProductAdapter;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProbeListAdapter;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProductAdapter;
import com.quadarix.app.mono.upgrade_ble_work.ble.BleViewModel;
import com.quadarix.app.mono.upgrade_ble_work.utility.LogUtils;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

public class TemperatureFragment extends BaseFragment {

    private Product product = null;
    /**
     * Number of readings the current batch needs, taken from the product in initViews. It stays 0
     * for deliveries or when no product was found, and getBatchSampleCount reports 0 whenever
     * product is null.
     */
    private int batchSampleInt = 0;
    private AlertDialog.Builder progressDialog;
    private AlertDialog dialogbt;
    /**
     * Last trace number used, loaded from the "TraceNumber" preference in initViews;
     * nextTraceNumber advances it and writes it back.
     */
    private int traceNumber = 0;
    private String address = "";
    private double temp = 0.0;
    private String batchString = "";
    /**
     * Copy of temp made at each tap; the range checks and the query text use this copy.
     */
    private double tempToSend = 0.0;
    /**
     * True when the last reading fell outside the selected range. It is stored as the "Range"
     * preference and written as the false/true argument of the reading query.
     */
    private boolean outRange = false;
    /**
     * Process whose range is shown. It is set from the spinner during initViews and replaced by
     * the spinner listener, and the click handlers read its process, metric, range, min and max.
     */
    private volatile ProcessObject processObject;
    /**
     * Index into the sorted listaprocess of the process named by the "ProcessName" preference; a
     * nonzero "ProbingProcessPosition" replaces it before the spinner is set.
     */
    private int processPosition = 0;
    private AlertDialog.Builder logDelayDialog;
    private AlertDialog dialog;
    private TextView titleAlert;
    /**
     * One-based number of the next reading in a batch, restored from "ContBatch" so a recreated
     * fragment carries on counting; the task-mode handlers increment it after each tap.
     */
    private int contBatch = 1;
    /**
     * Site code from the "userCode" preference. It may be null, and it is the first argument of
     * every query built here.
     */
    private String sitec = "";
    /**
     * Read once in initViews; it decides which pair of quit/report handlers is attached and
     * whether the batch dialog exists.
     */
    private boolean taskProbe = false;
    /**
     * US symbols make the range labels use '.' as the decimal point on any device locale, because
     * the handlers parse the labels back with Double.parseDouble; for example a limit of 5 shows
     * as "5.0".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#,##0.0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Batch size shown as the "of N" part of the reading counter label.
     */
    private int max = 0;
    private List<ProcessObject> listaprocess;
    private ArrayList<CorrectiveActionProbe> listaTest;
    private Vibrator vibrator;
    String categoryName;
    Button report;
    AppCompatSpinner spinnerProduct;
    private TextView subtitleProduct, probeName, subtitle1, subtitle2, lowerRange, higherRange, batch_sample, quit,
            user, batch_no;
    TemperatureDisplay display;
    ImageSpeedometer imageSpeedometer;
    /**
     * Task chosen in the task list, fetched only in task mode; the task-mode out-of-range branches
     * read its type, and saveSubmitFlags stores it.
     */
    private TaskAndInstructionObject taskobject;
    private BleViewModel bleViewModel;
    ImageView pa_image;

    /**
     * Advances the trace counter, saves it under "TraceNumber" and returns it for the trace
     * argument of a query, so each query built uses up one number. From 998 the increment reaches
     * 999, which is reset at once, so that call returns 0 and the next returns 1. A starting value
     * at or below 998 therefore always yields a result from 0 to 998.
     */
    private int nextTraceNumber() {
        if (traceNumber <= 999) {
            traceNumber++;
        }
        if (traceNumber == 999) {
            traceNumber = 0;
        }
        BleGattControlActivity.getPrefManager().putInt("TraceNumber", traceNumber);
        return traceNumber;
    }


    /**
     * Returns 0 when no product was found, even if batchSampleInt still holds an older value, so
     * the "last reading" checks treat a missing product as a batch of zero.
     */
    private int getBatchSampleCount(){
        return hasProduct()? batchSampleInt : 0;
    }

    /**
     * Product id sent in queries and stored as "getProductId"; 0 stands in when no product was
     * found.
     */
    private int getProductId(){
        return hasProduct() ? product.getProductId() : 0;
    }

    // doubles single quotes so a value cannot break out of its SQL string literal
    private String escapeSql(String value) {
        // A null value goes through String.valueOf and becomes the text null, so a missing
        // userCode is sent as the quoted string 'null' and not as SQL NULL; it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Called once from onCreateView before observeTemperature. Every value the click handlers use
     * later (product, batch size, selected process, range labels, dialogs, task object) is set
     * here, so the steps must stay in this order: product first, then batch size, then process
     * list and range, then handlers.
     */
    private void initViews(View rootView) {
        report = rootView.findViewById(R.id.report);
        spinnerProduct = rootView.findViewById(R.id.spinnerProduct);
        subtitleProduct = rootView.findViewById(R.id.subtitleProduct);
        probeName = rootView.findViewById(com.quadarix.app.mono.R.id.probeName);
        subtitle1 = rootView.findViewById(R.id.subtitle1);
        subtitle2 = rootView.findViewById(R.id.subtitle2);
        display = rootView.findViewById(R.id.display);
        batch_no = rootView.findViewById(R.id.batch_no);
        imageSpeedometer = rootView.findViewById(R.id.imageSpeedometer);
        lowerRange = rootView.findViewById(R.id.lowerRange);
        higherRange = rootView.findViewById(R.id.higherRange);
        pa_image = rootView.findViewById(R.id.pa_image);
        batch_sample = rootView.findViewById(R.id.batch_sample);
        quit = rootView.findViewById(R.id.quit);
        user = rootView.findViewById(R.id.user);

        subtitleProduct.setText(categoryName);

        Typeface typeface = TypefaceUtil.getSourceSansTypeface(mActivity);

        lowerRange.setTypeface(typeface);
        higherRange.setTypeface(typeface);
        subtitle1.setTypeface(typeface);
        subtitleProduct.setTypeface(typeface);

        subtitle1.setText("Temperature Reading");
        subtitle2.setText("Take a Probe Reading");
        pa_image.setImageResource(com.quadarix.app.mono.R.drawable.probe_icon_2022);
        report.setTypeface(typeface);
        quit.setTypeface(typeface);

        // Restored before the counter labels below are built, so a batch that was partly done
        // resumes at the right reading.
        contBatch = BleGattControlActivity.getPrefManager().getInt("ContBatch", 1);

        quit.setVisibility(View.GONE);
        batch_sample.setVisibility(View.GONE);
        user.setText(BleGattControlActivity.getPrefManager().getString("UserSet", "User"));

        // Must be read before the task-mode block, the dialog setup and the handler choice further
        // down, all of which branch on it.
        taskProbe = BleGattControlActivity.getPrefManager().getBoolean("TaskProbe", false);
        report.setClickable(false);

        listaTest = new ArrayList<>();
        vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

        // The product comes from the first flag that is true, in this order: FridgeProbe,
        // DeliveriesProbe, PageAdapterFavourite, FromExistingBatch, FromTaskSchedule (with its own
        // sub-flags), and otherwise NewProductAdapter. If the chosen field is null, product stays
        // null and the hasProduct checks below skip the product-specific steps.
        if (BleGattControlActivity.getPrefManager().getBoolean("FridgeProbe", false)) {
            // The AM storage adapter's product wins; the PM one is used only when the AM one is
            // null.
            product = AMStorageAdapter.getProductObject() != null ?
                    AMStorageAdapter.getProductObject() : PMStorageAdapter.getProductObject();
            spinnerProduct.setVisibility(View.GONE);

        } else if (BleGattControlActivity.getPrefManager().getBoolean("DeliveriesProbe", false)) {
            product = ReceivingActivity.supplierProduct;
        } else {

            spinnerProduct.setVisibility(View.VISIBLE);
            //PageAdapterFavourite
            if (BleGattControlActivity.getPrefManager().getBoolean("PageAdapterFavourite", false)) {
                product = NewFavouriteProductAdapter.productObject;

            } else if (BleGattControlActivity.getPrefManager().getBoolean("FromExistingBatch", false)) {

                try {
                    product = BatchNumberSelectionAdapter.productBatchObject;
                } catch (Exception e) {
                    LogUtils.logDebug(e.toString());
                }

            } else if (BleGattControlActivity.getPrefManager().getBoolean("FromTaskSchedule", false)) {

                // Within a scheduled task, the probe-list, manual, scanning, single-probe,
                // sequence and new-batch flags are checked in that order, and the first one set
                // picks the source.
                if (BleGattControlActivity.getPrefManager().getBoolean(Constants.PROBE_LIST, false)) {
                    LogUtils.logDebug("Message test: Probelist");
                    try {
                        product = NewProbeListAdapter.productObject;
                    } catch (Exception e) {
                        LogUtils.logDebug(e.toString());
                    }

                } else if (BleGattControlActivity.getPrefManager().getBoolean("Manually", false)) {
                    LogUtils.logDebug("Message test: manually");

                    try {
                        product = ProbeListActivity.productObject;
                    } catch (Exception e) {
                        LogUtils.logDebug(e.toString());
                    }

                } else if (BleGattControlActivity.getPrefManager().getBoolean("ScanningProbe", false)) {
                    LogUtils.logDebug("Message test: scanning");

                    try {
                        product = NewScanNfcProbe.productObject;
                    } catch (Exception e) {
                        LogUtils.logDebug(e.toString());
                    }

                } else if (BleGattControlActivity.getPrefManager().getBoolean("SingleProbeTask", false)) {
                    LogUtils.logDebug("Message test: singleprobe");
                    product = TodayTaskActionActivity.productObject;

                } else if (BleGattControlActivity.getPrefManager().getBoolean("TaskSequence", false)) {

                    // For a task sequence, the first non-null batch object among the task screen,
                    // the NFC scan screen and the probe list is used; if all three are null,
                    // product stays null.
                    if (TodayTaskActionActivity.productBatchObject != null) {
                        product = TodayTaskActionActivity.productBatchObject;
                    } else if (NewScanNfcProbe.productBatchObject != null) {
                        product = NewScanNfcProbe.productBatchObject;
                    } else if (NewProbeListAdapter.productBatchObject != null) {
                        product = NewProbeListAdapter.productBatchObject;
                    }

                } else if (BleGattControlActivity.getPrefManager().getBoolean("NewBatchNumber", false)) {
                    LogUtils.logDebug("Message test: singleprobe");
                    try {
                        product = NewProductAdapter.productObject;
                    } catch (Exception e) {
                        LogUtils.logDebug(e.toString());
                    }

                } else {
                    try {
                        product = NewProductAdapter.productObject;
                    } catch (Exception e) {
                        LogUtils.logDebug(e.toString());
                    }
                }

            } else {
                try {
                    product = NewProductAdapter.productObject;
                } catch (Exception e) {
                    LogUtils.logDebug(e.toString());
                }
            }
        }

        //save the product
        BleGattControlActivity.getPrefManager().saveProduct(product);

        //batch size
        if (BleGattControlActivity.getPrefManager().getBoolean("FromExistingBatch", false)) {
            // For an existing batch, the product is read as a ProductBatchObject and its sample
            // size is the batch size.
            batchSampleInt = ((ProductBatchObject) product).getSampleSize();

        } else if (BleGattControlActivity.getPrefManager().getBoolean("DeliveriesProbe", false)) {
            // Deliveries take a single reading, so no batch count applies.
            batchSampleInt = 0;

        } else if (product != null) {

            try {
                // If the product is not a ProductObject the cast fails, and the catch reads it as
                // a ProductBatchObject instead.
                batchSampleInt = ((ProductObject) product).getBatchSample();

            } catch (Exception e) {
                batchSampleInt = ((ProductBatchObject) product).getSampleSize();
            }
        }

        titleAlert = new TextView(mActivity);
        titleAlert.setText("Attention!");
        probeName.setText("Probe Name: " + BleGattControlActivity.getPrefManager().getString("handprobe_name", ""));
        // Loaded here so nextTraceNumber continues from the last number saved.
        traceNumber = BleGattControlActivity.getPrefManager().getInt("TraceNumber", 0);

        // The batch is either the manual value from the "Batch" preference or one made by
        // TimeUtil.getAutomaticBatch; an empty result makes the reading queries send NULL for the
        // batch.
        if (BleGattControlActivity.getPrefManager().getBoolean("AutomaticBatch", false) == false) {
            batchString = BleGattControlActivity.getPrefManager().getString("Batch", "");
        } else {
            batchString = TimeUtil.getAutomaticBatch();

        }

        // Saved for later screens, which read the batch under this key.
        BleGattControlActivity.getPrefManager().putString("getBatch_no", batchString);
        //get batch_no
        if (BleGattControlActivity.getPrefManager().getBoolean("BatchProbe", false) == true) {
            batch_no.setVisibility(View.VISIBLE);

            if (BleGattControlActivity.getPrefManager().getBoolean("AutomaticBatch", false) == false) {
                batch_no.setText("BATCH : " + batchString);

            } else {
                batch_no.setText("BATCH : " + "Automatic");
            }
        } else {
            batch_no.setVisibility(View.GONE);
        }

        listaprocess = new ArrayList<>();

        // Clears the previous reading, so later screens see an empty value until a tap on this
        // screen records a new one.
        BleGattControlActivity.getPrefManager().putString("TemperatureDetected", "");

        // Deliveries prefer ranges whose process is "Deliveries", and fall back to the other
        // metric-"T" ranges when none exist. Every other mode always leaves the "Deliveries"
        // ranges out.
        if (BleGattControlActivity.getPrefManager().getBoolean("DeliveriesProbe")) {
            listaprocess = BaseTaskService.rangeRS.getList().stream()
                    .filter(objecta -> objecta.getMetric().equals("T") && objecta.getProcess().equals("Deliveries"))
                    .collect(Collectors.toList());

            if (listaprocess.size() == 0) {
                listaprocess = BaseTaskService.rangeRS.getList().stream()
                        .filter(objecta -> objecta.getMetric().equals("T") && !objecta.getProcess().equals("Deliveries"))
                        .collect(Collectors.toList());
            }

        } else {
            listaprocess = BaseTaskService.rangeRS.getList().stream()
                    .filter(objecta -> objecta.getMetric().equals("T") && !objecta.getProcess().equals("Deliveries"))
                    .collect(Collectors.toList());
        }

        // Sorting by process name fixes the order of the list, and the saved positions
        // (processPosition, "ProbingProcessPosition") are indexes into this sorted order. If no
        // name matches "ProcessName", processPosition keeps its previous value, 0 on first use.
        Collections.sort(listaprocess, (p1, p2) -> p1.getProcess().compareTo(p2.getProcess()));
        for (ProcessObject itm : listaprocess) {

            if (itm.getProcess().equals(BleGattControlActivity.getPrefManager().getString("ProcessName", ""))) {
                processPosition = listaprocess.indexOf(itm);
            }
        }

        // The spinner shows each ProcessObject through its toString.
        ArrayAdapter<ProcessObject> dataAdapter = new ArrayAdapter<>(mActivity,
                android.R.layout.simple_spinner_dropdown_item, listaprocess);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProduct.setAdapter(dataAdapter);

        // A preset process name locks the spinner, so the range cannot be changed during this
        // reading.
        if (!BleGattControlActivity.getPrefManager().getString("ProcessName", "").equals("")) {
            spinnerProduct.setEnabled(false);
        }

        // In task mode the counter label and the clickable report button are turned on, and the
        // task object is fetched.
        if (taskProbe == true) {
            batch_sample.setVisibility(View.VISIBLE);

            if (BleGattControlActivity.getPrefManager().getBoolean("FromExistingBatch", false)) {

                // If the count has already reached the batch size, the next reading is the last
                // one, so the quit button appears as the completion action.
                if (contBatch == getBatchSampleCount()) {
                    quit.setVisibility(View.VISIBLE);
                    quit.setText("Log and Complete Batch");
                }

                max = getBatchSampleCount();

                LogUtils.logDebug("Batch Size: " + getBatchSampleCount());

                if (isBatchSampleEmpty()) {
                    batch_sample.setVisibility(View.GONE);
                }

            } else {
                max = getBatchSampleCount();
                if (isBatchSampleEmpty()) {
                    batch_sample.setVisibility(View.GONE);
                }

            }
            // The shown number stops at max: contBatch 2 with max 3 shows "Reading : 2 of 3", and
            // contBatch 4 with max 3 shows "Reading : 3 of 3".
            batch_sample.setText("Reading : " + ((contBatch >= max) ? max : contBatch) + " of " + max);
            report.setClickable(true);
            taskobject = ListaTaskAdapter.getObject();
        } else {
            batch_sample.setVisibility(View.GONE);
            report.setClickable(false);
        }

        // Deliveries always allow reporting, even outside task mode.
        if (BleGattControlActivity.getPrefManager().getBoolean("DeliveriesProbe", false)) {

            report.setClickable(true);
        }

        if(hasProduct()){
            subtitleProduct.setText(product != null ? product.getProductName() : "");
        }

        progressDialog = new AlertDialog.Builder(mActivity);
        progressDialog.setTitle("Wait");
        progressDialog.setMessage("Searching for Bluetooth Device");
        progressDialog.setCancelable(false);

        // Both may be null when never saved; sitec goes straight into the queries.
        sitec = BleGattControlActivity.getPrefManager().getString("userCode", null);
        address = BleGattControlActivity.getPrefManager().getString("Address", null);

        // Fridge readings use the product's own limits: limits of 0 and 5 give labels "0.0" and
        // "5.0" and a gauge from -10 to 15, a margin of 10 on each side. This path treats the
        // product as a ProductObject with numeric limit strings.
        if (BleGattControlActivity.getPrefManager().getBoolean("FridgeProbe", false)) {

            spinnerProduct.setSelection(0, true);

            if (hasProduct()) {

                ProductObject newProduct = (ProductObject) product;
                double min = Double.parseDouble(newProduct.getLowerLimit());
                lowerRange.setText(decimalFormat.format(min));

                imageSpeedometer.setMinSpeed(Float.parseFloat(newProduct.getLowerLimit()) - 10);
                imageSpeedometer.setMaxSpeed(Float.parseFloat(newProduct.getUpperLimit()) + 10);

                // This local max hides the field of the same name within this block only.
                double max = Double.parseDouble(newProduct.getUpperLimit());
                higherRange.setText(decimalFormat.format(max));
            }

        } else {

            // A position saved earlier by the spinner listener replaces the name-based position;
            // position 0 cannot override, because it equals the default.
            if (BleGattControlActivity.getPrefManager().getInt("ProbingProcessPosition", 0) != 0) {
                processPosition = (BleGattControlActivity.getPrefManager().getInt("ProbingProcessPosition", 0));
            }

            try {
                spinnerProduct.setSelection(processPosition, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reads back what the spinner actually selected, and saves it so later screens get the
            // same process.
            processObject = (ProcessObject) spinnerProduct.getSelectedItem();
            BleGattControlActivity.getPrefManager().saveProcessObject(processObject);

            // If the new minimum is at or above the gauge's current maximum, the maximum is first
            // raised to min+1, so the minimum is never set at or above the maximum, and only then
            // is the real maximum applied. For example, a gauge maximum of 50 and a range of 60 to
            // 75 gives max 61, then min 60, then max 75.
            if (Float.parseFloat(processObject.getMin()) >= imageSpeedometer.getMaxSpeed()) {
                LogUtils.logDebug("MON0062 [TempAcitivty] [onCreate] ProcessObject Min [ " + Float.parseFloat(processObject.getMin())
                        + " ] Max Speed [ " + imageSpeedometer.getMaxSpeed() + " ]");

                imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMin()) + 1);
                imageSpeedometer.setMinSpeed(Float.parseFloat(processObject.getMin()));
                imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()));

            } else if (Float.parseFloat(processObject.getMin()) >= Float.parseFloat(processObject.getMax())) {
                Toast.makeText(mActivity, "Minimum value can't be greater than maximum value.",
                        Toast.LENGTH_LONG).show();
            } else {
                LogUtils.logDebug("MON0062 [TempAcitivty] [onCreate] ProcessObject Min [ " + Float.parseFloat(processObject.getMin())
                        + " ] Max Speed [ " + Float.parseFloat(processObject.getMax()) + " ] [ E ]");
                imageSpeedometer.setMinSpeed(Float.parseFloat(processObject.getMin()));
                imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()));
            }

            // The labels are written even for a bad range, because every click handler parses its
            // bounds back from this text and not from processObject.
            double min = Double.parseDouble(processObject.getMin());
            double max = Double.parseDouble(processObject.getMax());

            lowerRange.setText(decimalFormat.format(min));
            higherRange.setText(decimalFormat.format(max));

            // Each new choice updates processObject, the saved process, the saved position and the
            // labels, so a later tap checks against the range chosen last.
            spinnerProduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int
                        pos, long l) {
                    // -1 means no item is selected, so nothing is updated.
                    if (pos != -1) {
                        processObject = (ProcessObject) spinnerProduct.getSelectedItem();

                        double min = Double.parseDouble(processObject.getMin());
                        double max = Double.parseDouble(processObject.getMax());

                        BleGattControlActivity.getPrefManager().saveProcessObject(processObject);
                        BleGattControlActivity.getPrefManager().putInt("ProbingProcessPosition", pos);

                        lowerRange.setText(decimalFormat.format(min));
                        higherRange.setText(decimalFormat.format(max));
                        // Same ordering as at creation, where a minimum equal to the current
                        // gauge maximum also takes this path.
                        if (Float.parseFloat(processObject.getMin()) >= imageSpeedometer.getMaxSpeed()) {
                            LogUtils.logDebug("MON0062 [TempAcitivty] [onCreate] ProcessObject Min [ " + Float.parseFloat(processObject.getMin())
                                    + " ] Max Speed [ " + imageSpeedometer.getMaxSpeed() + " ]");
                            imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMin()) + 1);
                            imageSpeedometer.setMinSpeed(Float.parseFloat(processObject.getMin()));
                            imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()));
                        } else if (Float.parseFloat(processObject.getMin()) >= Float.parseFloat(processObject.getMax())) {
                            Toast.makeText(mActivity, "Minimum value can't be greater than maximum value.",
                                    Toast.LENGTH_LONG).show();
                            // After a change, a bad range also leaves the screen by popping the
                            // back stack when an entry exists.
                            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                fragmentManager.popBackStack();
                            }
                        } else {
                            LogUtils.logDebug("MON0062 [TempAcitivty] [onCreate] ProcessObject Min [ " + Float.parseFloat(processObject.getMin())
                                    + " ] Max Speed [ " + Float.parseFloat(processObject.getMax()) + " ] [ B ]");
                            imageSpeedometer.setMinSpeed(Float.parseFloat(processObject.getMin()));
                            imageSpeedometer.setMaxSpeed(Float.parseFloat(processObject.getMax()));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // Runs in both modes. In fridge mode it is the first time processObject is set (from
        // selection 0), and the handlers need it.
        processObject = (ProcessObject) spinnerProduct.getSelectedItem();
        BleGattControlActivity.getPrefManager().saveProcessObject(processObject);

        // Cancel stops the scan: it sets the static interrupt flags and clears "BTContinue". It
        // then opens ReceivingActivity for deliveries, or MainActivity otherwise, and calls
        // onBackPressed to leave this screen.
        progressDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogbt.dismiss();
                BluetoothScanService.interrupt = true;
                CallbackBle.shouldContinue = false;
                BleGattControlActivity.getPrefManager().putBoolean("BTContinue", false);

                if (BleGattControlActivity.getPrefManager().getBoolean("DeliveriesProbe", false) == true) {
                    Intent intent = new Intent(mActivity, ReceivingActivity.class);
                    startActivity(intent);
                    mActivity.onBackPressed();
                } else {
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    startActivity(intent);
                    mActivity.onBackPressed();
                }
            }
        });

        // Created after the Cancel handler is set, so the dialog includes that button.
        dialogbt = progressDialog.create();

        // The batch dialog is built only in task mode; only the task-mode handlers use it, and its
        // message is set again on each tap.
        if (taskProbe == true) {
            int batchSize = getBatchSampleCount();

            logDelayDialog = new AlertDialog.Builder(mActivity,
                    com.quadarix.app.mono.R.style.AlertDialogBluetooth);
            logDelayDialog.setMessage("Reading : " + ((contBatch >= batchSize) ? batchSize : contBatch) + " of " + batchSize);
            logDelayDialog.setTitle("Logged");
            logDelayDialog.setCancelable(true);
        }

        // Outside task mode, each report handles a single reading: no batch counter, no batch
        // query.
        if (taskProbe == false) {
            quit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fridge checks go back to the storage tab. Other modes forget the saved probe
                    // address and return to the category list.
                    if (BleGattControlActivity.getPrefManager().getBoolean("FridgeProbe", false)) {
                        Intent intent = new Intent(mActivity, StorageChecksTab.class);
                        startActivity(intent);
                    } else {
                        BleGattControlActivity.getPrefManager().remove("Address");
                        Intent intent = new Intent(mActivity, CategoryActivity.class);
                        startActivity(intent);
                    }
                }
            });

            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NaN means no probe value has arrived yet, so the tap does nothing.
                    if (!Double.isNaN(display.getTemperature())) {

                        LogUtils.logDebug("iq: report.setOnClickListener 2 called");

                        listaTest.clear();
                        BleGattControlActivity.getPrefManager().putString("ActionProbe", "");

                        // The bounds come from the label text, in the format set by decimalFormat.
                        double max = Double.parseDouble(higherRange.getText().toString());
                        double min = Double.parseDouble(lowerRange.getText().toString());
                        temp = display.getTemperature();
                        // These keys carry the reading and its process to SummaryProbeFragment,
                        // ProbingActionPageFragment or ReceivingActivity, whichever opens next.
                        BleGattControlActivity.getPrefManager().putString("TemperatureDetected", "" + temp);
                        BleGattControlActivity.getPrefManager().putBoolean("TempDetected", true);
                        BleGattControlActivity.getPrefManager().putBoolean("CanDisconnect", true);
                        BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                        BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                        BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                        BleGattControlActivity.getPrefManager().putString("getMin", processObject.getMin());
                        BleGattControlActivity.getPrefManager().putString("getMax", processObject.getMax());

                        tempToSend = temp;

                        //in range
                        if (tempToSend <= max && tempToSend >= min) {
                            LogUtils.logDebug("In Range");
                            outRange = false;
                            BleGattControlActivity.getPrefManager().putBoolean("Range", outRange);

                            // Deliveries send no query from here; ReceivingActivity gets the
                            // values through the preferences set below.
                            if (!BleGattControlActivity.getPrefManager().getBoolean("DeliveriesProbe", false)) {
                                // Text arguments are escaped and quoted; numbers and the boolean
                                // are added as plain Java text, so 3.5 becomes 3.5 and outRange
                                // becomes false. The batch argument is NULL here, and building the
                                // string uses one trace number.
                                String query = "SELECT handprobe_add_reading(" +
                                        "'" + escapeSql(sitec) + "'," +
                                        BleGattControlActivity.getPrefManager().getInt("handprobe_no", 0) + "," +
                                        "'" + Utils.getCurrentTimeString() + "'," +
                                        "'" + escapeSql(processObject.getProcess()) + "'," +
                                        "'" + escapeSql(processObject.getMetric()) + "'," +
                                        "'" + escapeSql(processObject.getRange()) + "'," +
                                        tempToSend + ", " +
                                        getProductId() + "," +
                                        outRange + ", " +
                                        "NULL," +
                                        "'" + "PM" + "'," +
                                        "NULL," +
                                        nextTraceNumber() + "," +
                                        "0,0," +
                                        BleGattControlActivity.getPrefManager().getInt("userId", 0) +
                                        ");";

                                // OutgoingService receives the whole SQL statement as the "query"
                                // extra.
                                Intent intent = new Intent(mActivity, OutgoingService.class);
                                intent.putExtra("query", query);
                                mActivity.startService(intent);
                            }

                            // Deliveries return to ReceivingActivity with the product id and range
                            // flag saved, and onBackPressed removes this screen.
                            if (BleGattControlActivity.getPrefManager().getBoolean("DeliveriesProbe", false)) {
                                BleGattControlActivity.getPrefManager().putInt("getProductId", getProductId());
                                BleGattControlActivity.getPrefManager().putBoolean("Range", outRange);
                                BleGattControlActivity.getPrefManager().putBoolean("BTContinue", false);

                                Intent intent = new Intent(mActivity, ReceivingActivity.class);
                                startActivity(intent);
                                mActivity.onBackPressed();

                            } else {
                                LogUtils.logDebug("iq: calling summaryprobe");
                                Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                            }

                        } else {
                            // An out-of-range reading sends no query from here. Its process
                            // details are saved for ProbingActionPageFragment, and the scan dialog
                            // is closed after one second if it is showing.
                            outRange = true;
                            if (!BleGattControlActivity.getPrefManager().getBoolean("DeliveriesProbe", false)) {
                                BleGattControlActivity.getPrefManager().putInt("getProductId", getProductId());
                            }
                            BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                            BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                            BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                            BleGattControlActivity.getPrefManager().putBoolean("Range", outRange);

                            Utils.replaceFragment(mActivity, ProbingActionPageFragment.newInstance(), true);
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (dialogbt.isShowing()) {
                                        dialogbt.dismiss();
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
            });

        } else {
            // Task-mode quit logs the reading as the final one of a batch. Unlike report, it does
            // not check for NaN and does not save the new count under "ContBatch".
            quit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    BleGattControlActivity.getPrefManager().putBoolean("LogAndCompleteClicked", true);

                    temp = display.getTemperature();
                    BleGattControlActivity.getPrefManager().putString("TemperatureDetected", "" + temp);
                    BleGattControlActivity.getPrefManager().putBoolean("TempDetected", true);
                    BleGattControlActivity.getPrefManager().putBoolean("CanDisconnect", true);
                    BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                    BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                    BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());

                    tempToSend = temp;

                    int batchSize = getBatchSampleCount();

                    if (isBatchSampleEmpty()) {
                        batch_sample.setVisibility(View.GONE);
                    }

                    // The message is built before the increment: with contBatch 3 and size 3 the
                    // dialog says "Reading : 3 of 3", and contBatch becomes 4.
                    logDelayDialog.setMessage("Reading : " + ((contBatch >= batchSize) ? batchSize : contBatch) + " of " + batchSize);
                    contBatch++;

                    dialog = logDelayDialog.create();
                    double max = Double.parseDouble(higherRange.getText().toString());
                    double min = Double.parseDouble(lowerRange.getText().toString());

                    dialog.show();

                    // Arguments go in the order reading, upper, lower, matching isInRange.
                    if (isInRange(tempToSend, max, min)) {
                        LogUtils.logDebug("In Range");
                        outRange = false;
                        BleGattControlActivity.getPrefManager().putBoolean("Range", outRange);

                        String query;

                        // A non-empty batch is sent escaped and quoted; an empty one is sent as
                        // NULL.
                        if (!batchString.equals("")) {
                            query = "SELECT handprobe_add_reading(" +
                                    "'" + escapeSql(sitec) + "'," +
                                    BleGattControlActivity.getPrefManager().getInt("handprobe_no", 0) + "," +
                                    "'" + Utils.getCurrentTimeString() + "'," +
                                    "'" + escapeSql(processObject.getProcess()) + "'," +
                                    "'" + escapeSql(processObject.getMetric()) + "'," +
                                    "'" + escapeSql(processObject.getRange()) + "'," +
                                    tempToSend + ", " +
                                    getProductId() + "," +
                                    outRange + ", " +
                                    "NULL," +
                                    "'" + "PM" + "'," +
                                    "'" + escapeSql(batchString) + "'," +
                                    nextTraceNumber() + "," +
                                    "0,0," +
                                    BleGattControlActivity.getPrefManager().getInt("userId", 0) +
                                    ");";

                        } else {
                            query = "SELECT handprobe_add_reading(" +
                                    "'" + escapeSql(sitec) + "'," +
                                    BleGattControlActivity.getPrefManager().getInt("handprobe_no", 0) + "," +
                                    "'" + Utils.getCurrentTimeString() + "'," +
                                    "'" + escapeSql(processObject.getProcess()) + "'," +
                                    "'" + escapeSql(processObject.getMetric()) + "'," +
                                    "'" + escapeSql(processObject.getRange()) + "'," +
                                    tempToSend + ", " +
                                    getProductId() + "," +
                                    outRange + ", " +
                                    "NULL," +
                                    "'" + "PM" + "'," +
                                    "NULL," +
                                    nextTraceNumber() + "," +
                                    "0,0," +
                                    BleGattControlActivity.getPrefManager().getInt("userId", 0) +
                                    ");";
                        }

                        Intent intent = new Intent(mActivity, OutgoingService.class);
                        intent.putExtra("query", query);
                        mActivity.startService(intent);

                        // After the reading query, a second query passes the site, product, batch
                        // and the "UpdatedDateTimeBatch" value with false. It is sent even when
                        // the batch is empty.
                        String query_batch;
                        query_batch = "SELECT site_product_batch_mod(" +
                                "'" + escapeSql(sitec) + "'," +
                                getProductId() + "," +
                                "'" + escapeSql(batchString) + "'," +
                                "'" + escapeSql(BleGattControlActivity.getPrefManager().getString("UpdatedDateTimeBatch", "")) + "'," +
                                "false" +
                                ");";

                        Intent query_batch_intent = new Intent(mActivity, OutgoingService.class);
                        query_batch_intent.putExtra("query", query_batch);

                        mActivity.startService(query_batch_intent);

                        // After the increment, a count above the batch size means every sample is
                        // taken: with size 3, the third reading leaves contBatch at 4, which is
                        // above 3, so the batch finishes, and a size of 0 finishes on the first
                        // reading. ActionForTask goes to the corrective-action page with process
                        // and product saved; otherwise submitWork sets the submit flags and the
                        // summary opens.
                        if (BleGattControlActivity.getPrefManager().getBoolean("FromExistingBatch", false)) {
                            if ((contBatch > getBatchSampleCount()) || getBatchSampleCount() == 0) {
                                if (BleGattControlActivity.getPrefManager().getBoolean("ActionForTask", false)) {
                                    BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                                    BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                                    BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                                    BleGattControlActivity.getPrefManager().saveProcessObject(processObject);
                                    BleGattControlActivity.getPrefManager().saveProduct(product);
                                    Utils.replaceFragment(mActivity, CorrectiveActionPageFragment.newInstance(), true);
                                } else {
                                    submitWork(true);
                                    Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                                }
                            }
                        } else {
                            if ((contBatch > getBatchSampleCount()) || getBatchSampleCount() == 0) {

                                if (BleGattControlActivity.getPrefManager().getBoolean("ActionForTask", false)) {
                                    BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                                    BleGattControlActivity.getPrefManager().putBoolean("Range", outRange);
                                    BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                                    BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                                    BleGattControlActivity.getPrefManager().saveProcessObject(processObject);
                                    BleGattControlActivity.getPrefManager().saveProduct(product);
                                    Utils.replaceFragment(mActivity, CorrectiveActionPageFragment.newInstance(), true);
                                } else {
                                    submitWork(true);
                                    Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                                }
                            }
                        }

                    } else {
                        // Out of range, the process details and product id are saved for
                        // ProbingActionPageFragment; taskobject must have been fetched in
                        // initViews.
                        outRange = true;
                        BleGattControlActivity.getPrefManager().putBoolean("Range", outRange);
                        BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                        BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                        BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                        BleGattControlActivity.getPrefManager().putInt("getProductId", getProductId());

                        // Type "B" tasks first write the submit flags with update_list and get_sql
                        // false.
                        if (taskobject.getTaskType().trim().equals("B")) {
                            saveSubmitFlags(false, false);
                            Utils.replaceFragment(mActivity, ProbingActionPageFragment.newInstance(), true);
                        } else {
                            Utils.replaceFragment(mActivity, ProbingActionPageFragment.newInstance(), true);
                        }
                    }
                }
            });

            // Task-mode report records the reading, advances and saves the counter, shows the
            // batch dialog briefly, and then sends the reading or opens the out-of-range page.
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!Double.isNaN(display.getTemperature())) {

                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                        LogUtils.logDebug("iq: report.setOnClickListener 1  called");

                        double max = Double.parseDouble(higherRange.getText().toString());
                        double min = Double.parseDouble(lowerRange.getText().toString());

                        temp = display.getTemperature();

                        BleGattControlActivity.getPrefManager().putString("TemperatureDetected", String.valueOf(temp));
                        BleGattControlActivity.getPrefManager().putBoolean("TempDetected", true);
                        BleGattControlActivity.getPrefManager().putBoolean("CanDisconnect", true);
                        BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                        BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                        BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                        BleGattControlActivity.getPrefManager().putString("getMin", processObject.getMin());
                        BleGattControlActivity.getPrefManager().putString("getMax", processObject.getMax());

                        tempToSend = temp;

                        // Without a product the batch size stays 0, so the counter shows "0 of 0".
                        int batchSize = 0;
                        if (hasProduct()) {
                            batchSize = getBatchSampleCount();

                            if (getBatchSampleCount() == 0) {
                                batch_sample.setVisibility(View.GONE);
                            }
                        }

                        // The dialog shows the reading just taken and the label shows the next
                        // one: contBatch 1 with size 3 gives "1 of 3" in the dialog and "2 of 3"
                        // on the label.
                        logDelayDialog.setMessage("Reading : " + ((contBatch >= batchSize) ? batchSize : contBatch) + " of " + batchSize);
                        contBatch++;
                        BleGattControlActivity.getPrefManager().putInt("ContBatch", contBatch);
                        batch_sample.setText("Reading : " + ((contBatch >= batchSize) ? batchSize : contBatch) + " of " + batchSize);

                        dialog = logDelayDialog.create();
                        if (dialog != null) {
                            dialog.show();
                            // The Timer thread closes the dialog after 900 ms and then cancels its
                            // own task.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    this.cancel();
                                }
                            }, 900);
                        }

                        // For an existing batch, a final in-range reading with a product and no
                        // ActionForTask writes the submit flags here, before the query below. If
                        // instead the count now equals the batch size, the next reading is the
                        // last one, so the quit button appears: with size 3, the second reading
                        // leaves contBatch at 3.
                        if (BleGattControlActivity.getPrefManager().getBoolean("FromExistingBatch", false)) {
                            if (hasProduct() && ((contBatch > getBatchSampleCount()) || getBatchSampleCount() == 0)
                                    && isInRange(tempToSend, max, min)) {
                                if (BleGattControlActivity.getPrefManager().getBoolean("ActionForTask", false)) {
                                    LogUtils.logDebug("ActionForTasktrue");
                                } else {
                                    submitWork(true);
                                }
                            } else if (contBatch == getBatchSampleCount()) {
                                quit.setVisibility(View.VISIBLE);
                                quit.setText("Log and Complete Batch");
                            }

                        } else {
                            // The same final-reading check for other flows, without the hasProduct
                            // condition.
                            if ((contBatch > getBatchSampleCount()) || getBatchSampleCount() == 0) {
                                if (isInRange(tempToSend, max, min)) {
                                    if (BleGattControlActivity.getPrefManager().getBoolean("ActionForTask", false)) {
                                        LogUtils.logDebug("ActionForTasktrue");
                                    } else {
                                        submitWork(true);
                                    }
                                }
                            }
                        }

                        // Only the reading query is sent here; unlike the quit handler, report
                        // sends no batch query.
                        if (isInRange(tempToSend, max, min)) {
                            LogUtils.logDebug("In Range");
                            outRange = false;
                            BleGattControlActivity.getPrefManager().putBoolean("Range", outRange);

                            String query;

                            if (!batchString.equals("")) {

                                query = "SELECT handprobe_add_reading(" +
                                        "'" + escapeSql(sitec) + "'," +
                                        BleGattControlActivity.getPrefManager().getInt("handprobe_no", 0) + "," +
                                        "'" + Utils.getCurrentTimeString() + "'," +
                                        "'" + escapeSql(processObject.getProcess()) + "'," +
                                        "'" + escapeSql(processObject.getMetric()) + "'," +
                                        "'" + escapeSql(processObject.getRange()) + "'," +
                                        tempToSend + ", " +
                                        getProductId() + "," +
                                        outRange + ", " +
                                        "NULL," +
                                        "'" + "PM" + "'," +
                                        "'" + escapeSql(batchString) + "'," +
                                        nextTraceNumber() + "," +
                                        "0,0," +
                                        BleGattControlActivity.getPrefManager().getInt("userId", 0) +
                                        ");";
                            } else {
                                query = "SELECT handprobe_add_reading(" +
                                        "'" + escapeSql(sitec) + "'," +
                                        BleGattControlActivity.getPrefManager().getInt("handprobe_no", 0) + "," +
                                        "'" + Utils.getCurrentTimeString() + "'," +
                                        "'" + escapeSql(processObject.getProcess()) + "'," +
                                        "'" + escapeSql(processObject.getMetric()) + "'," +
                                        "'" + escapeSql(processObject.getRange()) + "'," +
                                        tempToSend + ", " +
                                        getProductId() + "," +
                                        outRange + ", " +
                                        "NULL," +
                                        "'" + "PM" + "'," +
                                        "NULL," +
                                        nextTraceNumber() + "," +
                                        "0,0," +
                                        BleGattControlActivity.getPrefManager().getInt("userId", 0) +
                                        ");";
                            }

                            Intent intent = new Intent(mActivity, OutgoingService.class);
                            intent.putExtra("query", query);
                            mActivity.startService(intent);

                            // When a product is present, the flags for the summary case were
                            // already written by the block above, so here the handler only chooses
                            // between the corrective-action page and the summary.
                            if (BleGattControlActivity.getPrefManager().getBoolean("FromExistingBatch", false)) {
                                if ((contBatch > getBatchSampleCount()) || getBatchSampleCount() == 0) {

                                    if (BleGattControlActivity.getPrefManager().getBoolean("ActionForTask", false)) {
                                        BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                                        BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                                        BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                                        BleGattControlActivity.getPrefManager().saveProcessObject(processObject);
                                        BleGattControlActivity.getPrefManager().saveProduct(product);

                                        Utils.replaceFragment(mActivity, CorrectiveActionPageFragment.newInstance(), true);
                                    } else {
                                        Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                                    }
                                }
                            } else {
                                if ((contBatch > getBatchSampleCount()) || getBatchSampleCount() == 0) {

                                    if (BleGattControlActivity.getPrefManager().getBoolean("ActionForTask", false)) {
                                        BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                                        BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                                        BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                                        BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                                        BleGattControlActivity.getPrefManager().saveProcessObject(processObject);
                                        BleGattControlActivity.getPrefManager().saveProduct(product);
                                        Utils.replaceFragment(mActivity, CorrectiveActionPageFragment.newInstance(), true);
                                    } else {
                                        Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                                    }
                                }
                            }
                        } else {
                            // Out of range, a second 900 ms timer closes the batch dialog if it is
                            // still showing.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    this.cancel();
                                }
                            }, 900);

                            outRange = true;
                            BleGattControlActivity.getPrefManager().putBoolean("Range", outRange);
                            BleGattControlActivity.getPrefManager().putString("getProcess", processObject.getProcess());
                            BleGattControlActivity.getPrefManager().putString("getMetric", processObject.getMetric());
                            BleGattControlActivity.getPrefManager().putString("getRange", processObject.getRange());
                            BleGattControlActivity.getPrefManager().putInt("getProductId", getProductId());

                            // The process and product are saved too, so the action page can
                            // rebuild the reading's context.
                            BleGattControlActivity.getPrefManager().saveProcessObject(processObject);
                            BleGattControlActivity.getPrefManager().saveProduct(product);

                            // Both task types write the submit flags with update_list and get_sql
                            // false before opening the action page.
                            if (taskobject.getTaskType().trim().equals("B")) {
                                saveSubmitFlags(false, false);
                                Utils.replaceFragment(mActivity, ProbingActionPageFragment.newInstance(), true);
                            } else {
                                saveSubmitFlags(false, false);
                                Utils.replaceFragment(mActivity, ProbingActionPageFragment.newInstance(), true);
                            }
                        }
                    }
                }
            });
        }
    }


    private boolean isBatchSampleEmpty(){
        return getBatchSampleCount() == 0;
    }

    private boolean hasProduct(){
        return product != null;
    }

    /**
     * Creates the fragment with no arguments, so onCreate leaves categoryName null unless a caller
     * sets arguments before the fragment is attached.
     */
    public static TemperatureFragment newInstance() {
        return new TemperatureFragment();
    }

    /**
     * Marks the work as ready to submit, with get_sql true.
     */
    private void submitWork(boolean update_list) {
        saveSubmitFlags(update_list, true);
    }

    /**
     * Writes the flags that the next screen reads to finish the task: the submit marker, an empty
     * corrective-action code, the two booleans and the current task object, which is null outside
     * task mode.
     */
    private void saveSubmitFlags(boolean update_list, boolean get_sql) {
        BleGattControlActivity.getPrefManager().putBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", true);
        BleGattControlActivity.getPrefManager().putString("CorrectiveActionsCode", "");
        BleGattControlActivity.getPrefManager().putBoolean("SUBMIT_WORK_GET_SQL", get_sql);
        BleGattControlActivity.getPrefManager().putBoolean("SUBMIT_WORK_UPDATE_LIST", update_list);
        BleGattControlActivity.getPrefManager().setTaskObject(taskobject);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // categoryName must be read here, before onCreateView runs initViews and puts it in the
        // subtitle.
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            categoryName = getArguments().getString("key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // A saved value of 1 or -2 picks the old layout; any other value, including the default
        // -1, picks the new one. Both layouts need every view ID that initViews looks up.
        int oldNewConfig = BleGattControlActivity.getPrefManager().getInt("OldNewConfig", -1);
        if (oldNewConfig == 1 || oldNewConfig == -2) {
            rootView = inflater.inflate(com.quadarix.app.mono.R.layout.activity_temperature_old, container, false);
        } else {
            rootView = inflater.inflate(com.quadarix.app.mono.R.layout.activity_temperature_new, container, false);
        }
        // The model is taken from the activity's ViewModelProvider, so this fragment shares the
        // activity's BLE data instead of making its own.
        bleViewModel = new ViewModelProvider(mActivity).get(BleViewModel.class);
        LogUtils.logDebug("TemperatureFragment onCreateView ...");
        /* -------- populate and observe temperature data ---------- */
        initViews(rootView);
        // Must follow initViews, because the observer uses display and imageSpeedometer.
        observeTemperature();

        return rootView;
    }

    /**
     * The observer is tied to the view lifecycle, so it stops when the view is destroyed. Each
     * value is parsed from JSON into a TemperatureReading; a null result is ignored. Otherwise the
     * display is updated and the gauge moves over 1000 ms to the temperature the display reports
     * back.
     */
    protected void observeTemperature() {
        bleViewModel.getGattDataState().observe(getViewLifecycleOwner(), obj -> {
            LogUtils.logDebug("TempFragment populateDate called.");
            TemperatureReading reading = (TemperatureReading) Utils.fromJson(obj, TemperatureReading.class);
            if (reading != null) {
                display.setTemperature(reading);
                float speed = (float)display.getTemperature();
                imageSpeedometer.speedTo(speed, 1000L);
            }
        });
    }

    /**
     * Left empty; this fragment does its setup in initViews.
     */
    @Override
    protected void initData() {

    }

    /**
     * Both bounds are included: with upper 5 and lower 0, a target of 0 or 5 passes and 5.1 fails.
     * Callers pass the upper bound before the lower one.
     */
    private boolean isInRange(double target, double higherRange, double lowerRange) {
        return target <= higherRange && target >= lowerRange;
    }
}
