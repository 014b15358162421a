/*
 * Waits for an NFC tag, matches its id to a stored hand probe, saves that probe's Bluetooth and
 * calibration settings to PrefManager, and opens BleGattControlActivity on the screen that fits
 * the current mode and task. onResume registers foreground dispatch so that tags arrive in
 * onNewIntent while this activity is in front. onCreate and onPause drive the scan animation and
 * the NFC settings button. Routing reads PrefManager flags and the task taken from
 * ListaTaskAdapter at creation, and it calls startProductSelection or selectBatchByNumber, which
 * write more flags for later screens. The add-batch dialog is built in onCreate, wired by
 * showAddBatchDialog and shown by startProductSelection.
 */
package com.quadarix.app.mono.upgrade_ble_work.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.NoContactProbe;
import com.quadarix.app.mono.cooking_and_chilling.ProbeListAdapter;
import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.cooking_and_chilling.TemperatureActivity;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.FirebaseUtil;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.upgrade_ble_work.utility.FragmentSelection;
import com.quadarix.app.mono.utils.ByteConversion;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ScanNfcUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.math.BigInteger;
import java.util.List;

public class NewScanNfcProbe extends BaseActivity {
    /**
     * Scan animation taken from the scan image background in onCreate. It is started there and in
     * onResume, and stopped on pause, on back and when the probe list opens. onBackPressed and
     * onPause use it unguarded, so it must be set before they run.
     */
    private AnimationDrawable animationDrawable;
    /**
     * Static so other classes can read the product found by the last startProductSelection call;
     * each call first resets it to null.
     */
    public static ProductObject productObject;
    /**
     * Static selected batch, set only by selectBatchByNumber, which clears it at the start of each
     * call.
     */
    public static ProductBatchObject productBatchObject;
    /**
     * Batches loaded once in onCreate. selectBatchByNumber searches this snapshot, so batches
     * added later are not seen until the activity is created again.
     */
    List<ProductBatchObject> listBacthObjects;
    /**
     * Probe matched by the last scanned tag, or null when its id was in neither probe store.
     */
    ProbeObject probeObject;

    /**
     * Add-batch dialog. Its layout is set in onCreate, and showAddBatchDialog relies on that for
     * its findViewById calls.
     */
    Dialog dialog = null;
    private Button enablenfc;
    /**
     * Task read from ListaTaskAdapter.object in onCreate. It may be null, which onNewIntent checks
     * before most uses.
     */
    private TaskAndInstructionObject object;
    /**
     * Created on the first scanned tag and released in onDestroy, so one generator serves all
     * scans.
     */
    private ToneGenerator toneGen;

    /**
     * Tech list passed to enableForegroundDispatch in onResume: one inner array naming eight tag
     * technologies.
     */
    private final String[][] techList = new String[][]{

            new String[]{
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }
    };

    /**
     * Shows or hides the button that opens NFC settings; the callers here make it clickable only
     * while it is shown.
     */
    private void setNfcButtonState(int setVisibility, boolean canClick) {
        enablenfc.setVisibility(setVisibility);
        enablenfc.setClickable(canClick);
    }

    /**
     * Sets the add-batch dialog's title, button text and click handler; startProductSelection
     * calls it right before showing the dialog, and each call replaces the button's listener. A
     * click with a non-empty batch number stores it, clears FromExistingBatch and copies the
     * task's process name when present. It then opens NoContactProbe if the saved probe type
     * contains "N", or TemperatureActivity otherwise, and dismisses the dialog. An empty entry
     * only shows a toast. The click reads object, so a task must be set.
     */
    public void showAddBatchDialog() {
        Button addBatchBtn = dialog.findViewById(R.id.button_add);
        TextView textView = dialog.findViewById(R.id.title_notification);

        EditText batch = dialog.findViewById(R.id.batch_toadd);
        addBatchBtn.setText(R.string.add_batch_number);
        textView.setText(R.string.enter_batch_number);
        addBatchBtn.setOnClickListener(
                view -> {
                    if (!batch.getText().toString().equals("")) {
                        PrefManager.getInstance().putString("Batch", batch.getText().toString());
                        PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                        if (!object.getProcessName().equals("")) {
                            PrefManager.getInstance().putString("ProcessName", object.getProcessName());
                        }
                        if (PrefManager.getInstance().getString("TypeProbe", "").contains("N")) {
                            startActivity(new Intent(NewScanNfcProbe.this, NoContactProbe.class));
                        } else {
                            startActivity(new Intent(NewScanNfcProbe.this, TemperatureActivity.class));
                        }
                        dialog.dismiss();
                    } else {
                        Toast.makeText(NewScanNfcProbe.this,
                                "Empty batch number is not allowed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Linear search that returns the first probe whose RFID string equals toFind, or null for no
     * match or an empty list. onNewIntent passes the decimal tag id.
     */
    ProbeObject findProbeById(List<ProbeObject> items, String toFind) {
        for (ProbeObject temp : items) {
            if (temp.getRfid().equals(toFind)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Selects the batch with this number; if several match, the last one wins. If none matches,
     * the static productBatchObject is cleared, nothing is stored and null is returned.
     */
    public ProductBatchObject selectBatchByNumber(String batchNumber) {

        productBatchObject = null;
        for (int i = 0; i < listBacthObjects.size(); i++) {

            if (listBacthObjects.get(i).getBatchNo().equals(batchNumber))
                productBatchObject = listBacthObjects.get(i);
        }
        if (productBatchObject == null)
            return null;
        // Only a match reaches these writes. They store the batch number and category name and set
        // AutomaticBatch and FromExistingBatch to false.
        PrefManager.getInstance().putString("Batch", productBatchObject.getBatchNo());
        PrefManager.getInstance().putBoolean("AutomaticBatch", false);
        PrefManager.getInstance().putString("CategoryName", productBatchObject.getCategoryName());
        PrefManager.getInstance().putBoolean("FromExistingBatch", false);
        // Clears the static batch held by TodayTaskActionActivity and ProbeListAdapter, leaving
        // this class's productBatchObject as the only static selection.
        TodayTaskActionActivity.productBatchObject = null;
        ProbeListAdapter.productBatchObject = null;
        return productBatchObject;
    }

    /**
     * Finds the product whose id equals taskId and opens the next step. A missing BatchOrNotBatch
     * counts as Batch here, while onNewIntent defaults it to an empty string. In batch mode with
     * SwitchBatchSetting on, it shows the add-batch dialog and returns, so navigation waits for
     * the dialog button. Otherwise it sets AutomaticBatch to true in batch mode or false in
     * NotBatch mode, then opens the no-contact or temperature fragment by probe type. With no
     * matching product it opens the product picker.
     */
    public void startProductSelection(int taskId) {
        List<ProductObject> productObjects = BaseTaskService.productAll.getAll();
        productObject = null;
        // No break, so with duplicate product ids the last match wins; for example, ids [3, 7, 3]
        // and taskId 3 keep the third product.
        for (int j = 0; j < productObjects.size(); j++) {
            LogUtils.log("product id " + productObjects.get(j).getProductId());
            if (productObjects.get(j).getProductId() == taskId) {
                productObject = productObjects.get(j);
            }
        }
        if (productObject != null) {
            if (PrefManager.getInstance().getString("BatchOrNotBatch", "Batch").equals("Batch")) {
                if (PrefManager.getInstance().getBoolean("SwitchBatchSetting", false)) {
                    // The dialog is wired, created and shown, and the flag writes below run at
                    // once, before the user enters a number.
                    showAddBatchDialog();
                    dialog.create();
                    dialog.show();
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                    PrefManager.getInstance().putBoolean("AutomaticBatch", false);
                    PrefManager.getInstance().putBoolean("NewBatchNumber", true);
                    return;
                }
                PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                PrefManager.getInstance().putBoolean("AutomaticBatch", true);
            } else {
                PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                PrefManager.getInstance().putBoolean("AutomaticBatch", false);
            }

            // TypeProbe was saved from the scanned probe in onNewIntent; a code containing "N"
            // selects the no-contact fragment.
            if (PrefManager.getInstance().getString("TypeProbe", "").contains("N")) {

                Intent intent = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                startActivity(intent);
            } else {

                Intent intent = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                startActivity(intent);
            }
        } else {

            // No product has this task id, so the user picks a product on the PRODUCT fragment and
            // no batch flags are written.
            Intent intent = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
            intent.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
            startActivity(intent);
        }

    }

    /**
     * Stops the scan animation if it is running, then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored layout choice. The values 1 and -2 select the old layout and old animation, and
        // any other value selects the new ones; the test below for the animation must stay in step
        // with this one.
        int newOldUIConfig = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if(newOldUIConfig == 1 || newOldUIConfig == -2){
            setContentView(R.layout.activity_scan_nfc_probe_old);
        }else {
            setContentView(R.layout.activity_scan_nfc_probe);
        }

        TextView userFullNameTextView = findViewById(com.quadarix.app.R.id.user);
        Button listaSelectProbe = findViewById(R.id.select_probe);
        enablenfc = findViewById(R.id.enablenfc);
        // Hidden until onResume checks whether NFC is present and enabled.
        setNfcButtonState(View.GONE, false);
        TextView subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        ImageView paddleImage = findViewById(com.quadarix.app.R.id.pa_image);
        subtitle1.setText(R.string.activity_scan_nfc_probe_subtitle1_text);
        subtitle2.setText(R.string.activity_scan_nfc_probe_subtitle2_text);
        // The dialog is created and given its layout here, before any scan can reach
        // startProductSelection.
        dialog = new Dialog(this);
        listBacthObjects = BaseTaskService.productBatchRS.getAll();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_batch_dialog);
        paddleImage.setImageResource(R.drawable.probe_icon_2022);
        ImageView scanAnimate = findViewById(R.id.scan_animate);
        // Cleared on each creation; the task branches of onNewIntent set it back to true.
        PrefManager.getInstance().putBoolean("FromTaskSchedule", false);
        if(newOldUIConfig == 1 || newOldUIConfig == -2) {
            scanAnimate.setBackgroundResource(R.drawable.animation_probe_scan);
        }else {
            scanAnimate.setBackgroundResource(R.drawable.animation_probe_scan_new);
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Both drawables set above must be AnimationDrawable resources, or this cast throws
        // ClassCastException.
        animationDrawable = (AnimationDrawable) scanAnimate.getBackground();
        animationDrawable.start();
        // Task chosen before this screen opened. It is read once, so later changes to
        // ListaTaskAdapter.object are not seen here.
        object = ListaTaskAdapter.object;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

        // Opens the system NFC settings; onResume hides the button again once NFC is on.
        enablenfc.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
        userFullNameTextView.setText(PrefManager.getInstance().getUserFullName());
        userFullNameTextView.setTypeface(TypefaceUtil.getSourceSansTypeface(this));
        // Manual fallback without a scan: it asks the adapter to enable Bluetooth, stops the
        // animation and opens ProbeListActivity.
        listaSelectProbe.setOnClickListener(v -> {
            if (!bluetoothAdapter.enable())
                bluetoothAdapter.enable();

            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            startActivity(new Intent(NewScanNfcProbe.this, ProbeListActivity.class));
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            byte[] bytes = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            String hexId = ByteConversion.bytesToHex(bytes);
            // Created on first use at volume 100, the ToneGenerator maximum, on the alarm stream.
            // startTone then plays tone type 93 for 200 ms.
            if (toneGen == null)
                toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneGen.startTone(93, 200);
            // Probes are stored by the decimal value of the tag id without its first hex byte
            String end = hexId.substring(2, hexId.length());
            // For example, a hex id of "041A2B" gives end "1A2B" and the lookup key "6699". A hex
            // id of two characters or fewer leaves an empty string, which BigInteger rejects with
            // NumberFormatException.
            BigInteger bigInteger = new BigInteger(end, 16);
            LogUtils.log("NFC: " + hexId + " " + end + " " + bigInteger.toString() + " " + bigInteger + " " + bigInteger.toString(16) + " " + BaseTaskService.handprobeRS.size());
            // Contact probes are searched first and then non-contact probes, so an id present in
            // both resolves to the contact probe.
            probeObject = findProbeById(BaseTaskService.handprobeRS.getAll(), bigInteger.toString());
            if (probeObject == null)
                probeObject = findProbeById(BaseTaskService.handprobeNonContactRS.getAll(), bigInteger.toString());
            if (probeObject != null) {
                // Saves the probe's upper-cased Bluetooth address, number, calibration offset as a
                // float, name and type code for the BleGattControlActivity screens. An unknown tag
                // saves nothing, and apart from the beep the scan has no effect.
                PrefManager.getInstance().putString("BleSet", probeObject.getBtAddress().toUpperCase());
                PrefManager.getInstance().putInt("handprobe_no", probeObject.getHandprobeNo());
                PrefManager.getInstance().putFloat("handprobe_offset", (float) probeObject.getCalibrationDegrees());
                PrefManager.getInstance().putString("handprobe_name", probeObject.getName());
                PrefManager.getInstance().putString("TypeProbe", probeObject.getTypeCode());
            }

            if (probeObject != null) {
                Toast.makeText(NewScanNfcProbe.this, "Probe Detected: " + probeObject.getName(), Toast.LENGTH_LONG).show();
                // Fridge and deliveries checks skip the task routing and go straight to the
                // measurement fragment chosen by probe type.
                if (PrefManager.getInstance().getBoolean("FridgeProbe", false)||
                        PrefManager.getInstance().getBoolean("DeliveriesProbe",false)) {

                    if (probeObject.getTypeCode().contains("N")) {

                        Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                        intent1.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                        startActivity(intent1);
                    } else {

                        Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                        intent1.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                        startActivity(intent1);
                    }
                } else {
                    // Probing-only mode goes to category selection, ahead of calibration and task
                    // routing.
                    if (PrefManager.getInstance().getBoolean("ProbingOnly", false)) {

                        if (PrefManager.getInstance().getBoolean("ProbingOnly", false)) {

                            Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                            intent1.putExtra("selectedfragment", FragmentSelection.CATEGORY.getFragmentType());
                            startActivity(intent1);
                        }
                    } else {
                        // Calibration mode opens the TEMPCHECK fragment.
                        if (PrefManager.getInstance().getBoolean(Constants.CALIBRATE, false)) {
                            Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                            intent1.putExtra("selectedfragment", FragmentSelection.TEMPCHECK.getFragmentType());
                            startActivity(intent1);
                        } else {
                            // Copies the task's process name when present, before any of the task
                            // routes below.
                            if (object != null && !object.getProcessName().equals(""))
                                PrefManager.getInstance().putString("ProcessName", object.getProcessName());

                            if (PrefManager.getInstance().getBoolean("ProbingOnly", false)) {
                                Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                intent1.putExtra("selectedfragment", FragmentSelection.CATEGORY.getFragmentType());
                                startActivity(intent1);

                            } else {
                                // NotBatch task with a category. A task naming a product goes
                                // through startProductSelection with the task-schedule flags set;
                                // otherwise the category id is saved and the PRODUCT picker opens.
                                if (object != null && !object.getCategoryName().equals("") && PrefManager.getInstance().getString("BatchOrNotBatch", "").equals("NotBatch")) {

                                    if (!object.getProductName().equals("")) {
                                        PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
                                        PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
                                        PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
                                        PrefManager.getInstance().putBoolean("Manually", false);
                                        PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                        PrefManager.getInstance().putBoolean("ScanningProbe", true);
                                        PrefManager.getInstance().putBoolean("NewBatchNumber", false);
                                        // With BatchOrNotBatch set to NotBatch,
                                        // startProductSelection skips the dialog, sets
                                        // AutomaticBatch to false and opens the measurement or
                                        // product fragment.
                                        startProductSelection(object.getTaskId());

                                    } else {

                                        PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());
                                        PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
                                        PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                        PrefManager.getInstance().putBoolean("ScanningProbe", true);
                                        PrefManager.getInstance().putBoolean("Manually", false);
                                        PrefManager.getInstance().putBoolean("NewBatchNumber", false);

                                        Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                        intent1.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
                                        startActivity(intent1);

                                    }

                                } else if (object != null && PrefManager.getInstance().getString("BatchOrNotBatch", "").equals("Batch")) {
                                    // Batch task. With no batch number on a step other than 1, the
                                    // user picks a batch. Step 1 starts an automatic batch, and a
                                    // later step with a number tries to resume that batch.
                                    if (object.getBatchNumber().equals("") && object.getTaskStep() != 1) {

                                        Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                        intent1.putExtra("selectedfragment", FragmentSelection.BATCHSELECTIONTAB.getFragmentType());
                                        startActivity(intent1);

                                    } else {
                                        // Step 1 sets AutomaticBatch to true, then routes by
                                        // category and product as the NotBatch branch does;
                                        // CATEGORY opens when the task has no category.
                                        if (object.getTaskStep() == 1) {
                                            PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                                            PrefManager.getInstance().putBoolean("AutomaticBatch", true);
                                            if (!object.getProcessName().equals(""))
                                                PrefManager.getInstance().putString("ProcessName", object.getProcessName());
                                            if (!object.getCategoryName().equals("")) {
                                                PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());
                                                if (!object.getProductName().equals("")) {
                                                    PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
                                                    PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
                                                    PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
                                                    PrefManager.getInstance().putBoolean("Manually", false);
                                                    PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                                    PrefManager.getInstance().putBoolean("ScanningProbe", true);
                                                    PrefManager.getInstance().putBoolean("NewBatchNumber", false);

                                                    // BatchOrNotBatch is Batch here, so
                                                    // startProductSelection shows the add-batch dialog
                                                    // if SwitchBatchSetting is on, and otherwise opens
                                                    // the measurement fragment.
                                                    startProductSelection(object.getTaskId());

                                                } else {

                                                    PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());
                                                    PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
                                                    PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                                    PrefManager.getInstance().putBoolean("ScanningProbe", true);
                                                    PrefManager.getInstance().putBoolean("Manually", false);
                                                    PrefManager.getInstance().putBoolean("NewBatchNumber", false);

                                                    Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                                    intent1.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
                                                    startActivity(intent1);

                                                }
                                            } else {


                                                Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                                intent1.putExtra("selectedfragment", FragmentSelection.CATEGORY.getFragmentType());
                                                startActivity(intent1);

                                            }

                                        } else {
                                            // selectBatchByNumber runs only for a non-empty
                                            // number. On a match it has already written the batch
                                            // prefs before this branch adds the task-sequence
                                            // flags.
                                            if (!object.getBatchNumber().equals("") && selectBatchByNumber(object.getBatchNumber()) != null) {
                                                PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
                                                PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
                                                PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
                                                PrefManager.getInstance().putBoolean("Manually", false);
                                                PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                                // This path sets TaskSequence to true and
                                                // ScanningProbe to false, while the other task
                                                // branches set ScanningProbe to true.
                                                PrefManager.getInstance().putBoolean("TaskSequence", true);
                                                PrefManager.getInstance().putBoolean("ScanningProbe", false);
                                                PrefManager.getInstance().putBoolean("NewBatchNumber", false);
                                                // Reads the scanned probe's type code directly;
                                                // probeObject is non-null inside this branch.
                                                if (probeObject.getTypeCode().contains("N")) {

                                                    Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                                    intent1.putExtra("selectedfragment", FragmentSelection.NOCONTACT.getFragmentType());
                                                    startActivity(intent1);
                                                } else {

                                                    Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                                    intent1.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                                                    startActivity(intent1);
                                                }
                                            } else {

                                                // The task has a batch id but no batch number, or
                                                // one matching no loaded batch, so the user picks
                                                // the batch.
                                                Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                                intent1.putExtra("selectedfragment", FragmentSelection.BATCHSELECTIONTAB.getFragmentType());
                                                startActivity(intent1);
                                            }
                                        }
                                    }
                                } else {

                                    // Fallback when no task route applies: no task, a NotBatch
                                    // task without a category, or a BatchOrNotBatch value other
                                    // than Batch or NotBatch.
                                    Intent intent1 = new Intent(NewScanNfcProbe.this, BleGattControlActivity.class);
                                    intent1.putExtra("selectedfragment", FragmentSelection.CATEGORY.getFragmentType());
                                    startActivity(intent1);

                                }
                            }
                        }
                    }
                }

            }
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Frees the tone generator; setting the field to null lets a later scan create a new one.
        if (toneGen != null) {
            toneGen.release();
            toneGen = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the animation while the screen is hidden; onResume restarts it.
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        // On each pause, ScanNfcUtils updates the NFC button for the current NFC state.
        ScanNfcUtils.getInstance().updateNfcState(this, enablenfc);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseUtil.logScreenSelect("ScanNfcProbeActivity");
        // Resets BTContinue each time this screen comes back to the front.
        PrefManager.getInstance().putBoolean("BTContinue", false);
        animationDrawable.start();
        // Foreground dispatch target. FLAG_ACTIVITY_SINGLE_TOP delivers scans to this instance's
        // onNewIntent, and FLAG_MUTABLE lets the system add the tag extras, including EXTRA_ID, to
        // the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, NewScanNfcProbe.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE
        );
        // One filter covering three NFC actions, although onNewIntent acts only on tag-discovered
        // intents.
        IntentFilter[] intentFiltersArray = new IntentFilter[1];
        IntentFilter ndef = new IntentFilter();
        ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        intentFiltersArray[0] = ndef;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an NFC adapter the button stays hidden and no dispatch is registered, so tags
        // never reach onNewIntent and probes can only be chosen from the list.
        if (null == nfcAdapter) {
            setNfcButtonState(View.GONE, false);
        } else {
            // With NFC off, the settings button is shown; dispatch is registered in both cases.
            if (!nfcAdapter.isEnabled()) {
                setNfcButtonState(View.VISIBLE, true);

            } else {
                setNfcButtonState(View.GONE, false);
            }
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techList);
        }

    }
}
