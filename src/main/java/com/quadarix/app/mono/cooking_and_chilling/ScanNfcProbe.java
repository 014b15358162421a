/*
 * Waits for a probe's NFC tag and routes the user to the next step of a cooking or chilling check.
 * onResume turns on NFC foreground dispatch aimed back at this same activity, so each scanned tag
 * arrives in onNewIntent. There the tag id is turned into a decimal string and looked up first
 * among contact probes, then among non-contact probes. A recognised probe's details go into
 * PrefManager, and preference flags plus the task taken from ListaTaskAdapter decide which screen
 * opens, sometimes through selectBatch, startProductCheck and the batch-number dialog. The Select
 * Probe button is the manual route to ProbeSelection.
 */
package com.quadarix.app.mono.cooking_and_chilling;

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
import android.os.Handler;
import android.os.Looper;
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
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.probe_management.TemperatureCheckActivity;
import com.quadarix.app.mono.todays_checks.FirebaseUtil;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.utils.ByteConversion;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ScanNfcUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.math.BigInteger;
import java.util.List;

public class ScanNfcProbe extends BaseActivity {
    /**
     * Built once in onCreate with the add_batch_dialog layout and reused; showBatchNumberDialog
     * looks up its views and onDestroy dismisses it, so both need onCreate to have run.
     */
    Dialog dialog = null;
    /**
     * Snapshot of all product batches taken in onCreate; selectBatch searches only this list, so
     * batches added later are not found until the screen is created again.
     */
    List<ProductBatchObject> listBacthObjects;
    /**
     * Static, so the batch chosen by selectBatch stays set after this screen closes and can be
     * read from other classes.
     */
    public static ProductBatchObject productBatchObject;
    /**
     * Static and package-visible; startProductCheck resets it and then sets it to the matching
     * product, or leaves it null.
     */
    static ProductObject productObject;
    private Button enablenfc;
    private AnimationDrawable animationDrawable;
    /**
     * One inner array holding eight NFC technology class names, passed as the tech filter to
     * enableForegroundDispatch in onResume.
     */
    private final String[][] techList = new String[][] {
            new String[] { NfcA.class.getName(),NfcB.class.getName(),NfcF.class.getName(),NfcV.class.getName(), IsoDep.class.getName(), MifareClassic.class.getName(), MifareUltralight.class.getName(), Ndef.class.getName()}
    };
    /**
     * Task copied from ListaTaskAdapter.object in onCreate; onNewIntent routes on its batch
     * number, step, category and product, and treats null as no task.
     */
    private TaskAndInstructionObject object;
    /**
     * Probe matched by the latest scan, or null when the tag's number matched neither probe list.
     */
    ProbeObject probeObject;

    /**
     * Visibility and clickability are set together; every caller pairs VISIBLE with true and GONE
     * with false, so a hidden button cannot be clicked.
     */
    private void setNfcButtonState(int visibility, boolean checkNfc) {
        enablenfc.setVisibility(visibility);
        enablenfc.setClickable(checkNfc);
    }

    /**
     * Triggers a dialog to enter batch number showing an edit text with a button to add batch number.
     * If clicked on add without text it shows a toast.
     * After adding a batch number batch number is saved in preference and passed to further activities, wherever batch number should be attached.
     */
    public void showBatchNumberDialog(){
        // These ids must exist in the add_batch_dialog layout that onCreate set on the dialog.
        Button btn = dialog.findViewById(R.id.button_add);
        TextView mTitle = dialog.findViewById(R.id.title_notification);
        final EditText mBatch = dialog.findViewById(R.id.batch_toadd);

        btn.setText(R.string.add_batch_number);
        mTitle.setText(R.string.enter_batch_number);
        // The listener only checks for an exactly empty string, so input of a single space is
        // accepted and saved as the batch.
        btn.setOnClickListener(v -> {
            if (!mBatch.getText().toString().equals("")) {

                PrefManager.getInstance().putString("Batch", mBatch.getText().toString());
                PrefManager.getInstance().putBoolean("FromExistingBatch", false);

                // Reads object without a null check, so this dialog expects a task to have been
                // picked before it opens.
                if (!object.getProcessName().equals("")) {
                    PrefManager.getInstance().putString("ProcessName", object.getProcessName());
                }
                // TypeProbe is the scanned probe's type code that onNewIntent stored; a code
                // containing "N" opens the non-contact screen and any other code opens
                // TemperatureActivity.
                if(PrefManager.getInstance().getString("TypeProbe","").contains("N")){
                    Intent intent = new Intent(this,NoContactProbe.class);
                    startActivity(intent);
                }else {
                    Intent intent1 = new Intent(this, TemperatureActivity.class);
                    startActivity(intent1);
                }
                // The dialog is dismissed only after the next screen starts; an empty entry keeps
                // it open and shows the toast.
                dialog.dismiss();

            } else {
                Toast.makeText(this,"Empty batch number is not allowed",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @param handprobeRS List<ProbeObject>
     * @param rfid Probe RFID number which we want to select
     * @return ProbeObject type is returned, which we want to select with rfid number provided as param
     *
     */
    ProbeObject findProbeByNumber(List<ProbeObject> handprobeRS, String rfid){
        // Returns the first probe whose RFID text equals rfid exactly, or null when none matches.
        // Because the match is by string, "41394" and "041394" count as different numbers.
        for (ProbeObject o : handprobeRS) {
            if (o.getRfid().equals(rfid)) {
                return o;
            }
        }
        return null;
    }

    public ProductBatchObject selectBatch(String batchId){

        // There is no break, so the last matching batch wins. If nothing matches, nothing is
        // stored and null is returned.
        ProductBatchObject found = null;
        // Searches the list snapshot taken in onCreate, comparing batch numbers by exact string
        // equality.
        for(int k=0; k < listBacthObjects.size(); k++) {
            if(listBacthObjects.get(k).getBatchNo().equals(batchId)){
                found = listBacthObjects.get(k);
            }
        }
        if (found == null) {
            return null;
        }
        productBatchObject = found;

        // The chosen batch number and category go into preferences, and the existing-batch and
        // automatic-batch flags are cleared.
        PrefManager.getInstance().putString("Batch", productBatchObject.getBatchNo());
        PrefManager.getInstance().putBoolean("AutomaticBatch", false);
        PrefManager.getInstance().putString("CategoryName",productBatchObject.getCategoryName());
        PrefManager.getInstance().putBoolean("FromExistingBatch", false);

        // Clears the static batch held by TodayTaskActionActivity and ProbeListAdapter.
        TodayTaskActionActivity.productBatchObject = null;
        ProbeListAdapter.productBatchObject = null;

        return productBatchObject;
    }
    /*
    Looks up the product with the given id.
        If it is found, it either asks for a new batch number or opens the temperature screen,
        else it goes to the product list page.
    */
    public void startProductCheck(int productId){
        // Reads all products fresh on each call.
        List<ProductObject> product = BaseTaskService.productAll.getAll();
        // The last product with a matching id wins. productObject is static and is reset here
        // first, so with no match it is null and ProductTab opens.
        productObject = null;
        for(int j=0; j<product.size() ;j++) {
            LogUtils.debug("product id " +product.get(j).getProductId());

            if(product.get(j).getProductId() == productId ){
                productObject = product.get(j);
            }
        }
        if(productObject != null){
            // The default here is "Batch", so a missing BatchOrNotBatch key counts as batch mode.
            // In onNewIntent the default is "", which counts as neither mode.
            if(PrefManager.getInstance().getString("BatchOrNotBatch","Batch").equals("Batch")) {
                // With SwitchBatchSetting on, the user types a new batch number; with it off, an
                // automatic batch is used and the measuring screen opens directly.
                if (PrefManager.getInstance().getBoolean("SwitchBatchSetting", false)) {
                    showBatchNumberDialog();
                    // showBatchNumberDialog only wires up the Add button, so the dialog still has
                    // to be created and shown here.
                    dialog.create();
                    dialog.show();
                    // Dialog.show returns at once, so these flags are written right away, before
                    // the user taps Add, and the dialog's listener later writes Batch and
                    // FromExistingBatch again.
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                    PrefManager.getInstance().putBoolean("AutomaticBatch", false);
                    PrefManager.getInstance().putBoolean("NewBatchNumber", true);
                }else{
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                    PrefManager.getInstance().putBoolean("AutomaticBatch", true);
                    if(PrefManager.getInstance().getString("TypeProbe","").contains("N")){
                        Intent intent = new Intent(this,NoContactProbe.class);
                        startActivity(intent);
                    }else {
                        Intent intent1 = new Intent(this, TemperatureActivity.class);
                        startActivity(intent1);
                    }
                }
            }else{
                // Not-batch mode: both batch flags are cleared and the screen is picked by the
                // stored probe type, as in the automatic branch.
                PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                PrefManager.getInstance().putBoolean("AutomaticBatch", false);
                if(PrefManager.getInstance().getString("TypeProbe","").contains("N")){
                    Intent intent = new Intent(this,NoContactProbe.class);
                    startActivity(intent);
                }else {
                    Intent intent1 = new Intent(this, TemperatureActivity.class);
                    startActivity(intent1);
                }
            }
        }else{
            // No product has the given id, so the user picks one from the product list.
            Intent intent = new Intent(this, ProductTab.class);
            startActivity(intent);
        }

    }
    @Override
    public void onBackPressed() {
        // The animation is stopped before finishing, and super is not called; finish ends the
        // activity.
        animationDrawable.stop();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configs 1 and -2 select the old layout and, further down, the old scan animation; the
        // same check repeats there, so both must change together.
        int oldNewFlow = PrefManager.getInstance().getInt("OldNewConfig",EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if(oldNewFlow == 1 || oldNewFlow == -2) {
            setContentView(R.layout.activity_scan_nfc_probe_old);
        }else {
            setContentView(R.layout.activity_scan_nfc_probe);
        }
        // These ids come from the com.quadarix.app R class, not this module's R.
        TextView user = (TextView) findViewById(com.quadarix.app.R.id.user);
        Button selectProbe = (Button) findViewById(R.id.select_probe);
        enablenfc = (Button) findViewById(R.id.enablenfc);
        // The NFC settings button starts hidden; onResume shows it when the adapter exists but is
        // off.
        setNfcButtonState(View.GONE, false);
        TextView subtitle1 = (TextView) this.findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = (TextView) this.findViewById(com.quadarix.app.R.id.subtitle2);
        ImageView paImage = (ImageView)this.findViewById(com.quadarix.app.R.id.pa_image);

        subtitle1.setText(R.string.activity_scan_nfc_probe_subtitle1_text);
        subtitle2.setText(R.string.activity_scan_nfc_probe_subtitle2_text);

        // One dialog instance is made per activity and reused every time a batch number is asked
        // for.
        dialog = new Dialog(this);
        listBacthObjects = BaseTaskService.productBatchRS.getAll();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_batch_dialog);
        paImage.setImageResource(R.drawable.probe_icon_2022);


        ImageView scanAnimate = findViewById(R.id.scan_animate);
        // Reset on each creation; onNewIntent sets it back to true only when a task supplies the
        // product or batch.
        PrefManager.getInstance().putBoolean("FromTaskSchedule",false);

        if(oldNewFlow == 1 || oldNewFlow == -2) {
            scanAnimate.setBackgroundResource(R.drawable.animation_probe_scan);
        }else {
            scanAnimate.setBackgroundResource(R.drawable.animation_probe_scan_new);
        }
        // Fetched once here and used by the Select Probe button to switch Bluetooth on.
        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();


        // The background set just above must be an animation-list drawable, or this cast fails.
        // The animation restarts in onResume and stops in onBackPressed and on Select Probe.
        animationDrawable = (AnimationDrawable) scanAnimate.getBackground();
        animationDrawable.start();
        // Copied once at creation, so a different task chosen later in ListaTaskAdapter is not
        // seen by this instance.
        object = ListaTaskAdapter.object;

        int FINE_LOCATION_PERMISSION_REQUEST_CODE = 1;

        // Asks for coarse location every time the screen is created, with request code 1.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                FINE_LOCATION_PERMISSION_REQUEST_CODE);


        // Opens the system NFC settings; the button is only visible and clickable while NFC is
        // off.
        enablenfc.setOnClickListener(v->{
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        });
        user.setText(PrefManager.getInstance().getUserFullName());
        user.setTypeface(TypefaceUtil.getSourceSansTypeface(this));
        // Manual route: Bluetooth is switched on and the animation stopped before ProbeSelection
        // opens.
        selectProbe.setOnClickListener(v -> {
            if(!(mBTAdapter.enable()))
                mBTAdapter.enable();
            animationDrawable.stop();
            Intent intent = new Intent(this, ProbeSelection.class);
            startActivity(intent);
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only tag-discovered intents are handled; other actions go straight to super.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            byte[] rfid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            String firstRIFD = ByteConversion.bytesToHex(rfid);
            // Plays tone 93 on the alarm stream at volume 100 for 200 ms, then releases the
            // generator on the main looper after the same 200 ms so it does not stay allocated.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            tone.startTone(93, 200);
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 200);

            // Drops the first two hex characters of the id before conversion. For example "04A1B2"
            // becomes "A1B2", which BigInteger parses as 41394 and prints as the decimal text
            // "41394" used for the lookup.
            String hexString = firstRIFD.substring(2, firstRIFD.length());

            BigInteger number = new BigInteger(hexString, 16);
            String decimalString = number.toString();
            String decimalStr = decimalString.toString();
            String hexNumberString = number.toString(16);
            LogUtils.debug( "NFC: " + firstRIFD + " " + hexString + " " + decimalString + " " + number + " " + hexNumberString+ " " + BaseTaskService.handprobeRS.size());


            // Contact probes are searched first; the non-contact list is tried only when that
            // search returns null.
            List<ProbeObject> handprobeRS = BaseTaskService.handprobeRS.getAll();
            probeObject = findProbeByNumber(handprobeRS, decimalStr);

            if(probeObject==null){
                List<ProbeObject> handprobeNonContactRS = BaseTaskService.handprobeNonContactRS.getAll();
                probeObject = findProbeByNumber(handprobeNonContactRS,decimalStr);
            }


            if(probeObject!=null) {

                // Stores the probe's Bluetooth address, number, calibration offset, name and type
                // code; the type code is what later picks NoContactProbe or TemperatureActivity in
                // this class.
                PrefManager.getInstance().putString("BleSet", probeObject.getBtAddress());
                PrefManager.getInstance().putInt("handprobe_no", probeObject.getHandprobeNo());
                PrefManager.getInstance().putFloat("handprobe_offset", (Float) probeObject.getCalibrationDegrees());
                PrefManager.getInstance().putString("handprobe_name", probeObject.getName());
                PrefManager.getInstance().putString("TypeProbe",probeObject.getTypeCode());

            }

            if (probeObject != null) {

                // An unrecognised tag only beeps: no toast appears and no screen opens.
                Toast.makeText(this, "Probe Detected: " + probeObject.getName(), Toast.LENGTH_LONG).show();

                // A fridge or delivery check skips all task routing and goes straight to
                // measuring. Non-contact probes (type code with "N") open NoContactProbe with no
                // BLE service; others start BluetoothScanService and then TemperatureActivity.
                if (PrefManager.getInstance().getBoolean("FridgeProbe",false) || PrefManager.getInstance().getBoolean("DeliveriesProbe",false)) {
                    if(probeObject.getTypeCode().contains("N")){
                        Intent intentS = new Intent(this, NoContactProbe.class);
                        startActivity(intentS);
                    }else {
                        startService(new Intent(this, BluetoothScanService.class));
                        Intent intent1 = new Intent(this, TemperatureActivity.class);
                        startActivity(intent1);
                    }
                }else {
                    // Probing-only mode starts the BLE service for contact probes and lets the
                    // user choose a category.
                    if(PrefManager.getInstance().getBoolean("ProbingOnly",false)){
                        if(!probeObject.getTypeCode().contains("N")){
                            startService(new Intent(this, BluetoothScanService.class));
                        }
                        if(PrefManager.getInstance().getBoolean("ProbingOnly",false)){
                            Intent categoryIntent = new Intent(this, CategoryActivity.class);
                            startActivity(categoryIntent);
                        }
                    }else if(PrefManager.getInstance().getBoolean(Constants.CALIBRATE,false)){
                        // Calibration starts BluetoothScanService even for a non-contact probe,
                        // then opens TemperatureCheckActivity.
                        startService(new Intent(this, BluetoothScanService.class));
                        Intent intentD = new Intent(this, TemperatureCheckActivity.class);
                        startActivity(intentD);
                    }
                    else {
                        // object is the task taken from ListaTaskAdapter in onCreate, null when
                        // no task was picked.
                        if (object != null && !object.getProcessName().equals("")) {
                            PrefManager.getInstance().putString("ProcessName", object.getProcessName());
                        }
                        // Non-contact probes (type code with "N") are measured without the BLE
                        // scan service.
                        if(!probeObject.getTypeCode().contains("N")){
                            startService(new Intent(this, BluetoothScanService.class));
                        }

                        if(PrefManager.getInstance().getBoolean("ProbingOnly",false)){
                            Intent categoryIntent = new Intent(this, CategoryActivity.class);
                            startActivity(categoryIntent);
                        }else {
                            // The batch branch is taken with no task, with a task that has no
                            // category, or when the mode is anything but "NotBatch". Only a task
                            // with a category in "NotBatch" mode skips to the product handling in
                            // the else branch.
                            if (object == null || object.getCategoryName().equals("") || !PrefManager.getInstance().getString("BatchOrNotBatch", "").equals("NotBatch")) {
                                // Here the default is "", so a missing key falls to the else
                                // branch and opens CategoryActivity.
                                if (PrefManager.getInstance().getString("BatchOrNotBatch", "").equals("Batch")) {
                                    if (!probeObject.getTypeCode().contains("N")) {
                                        startService(new Intent(this, BluetoothScanService.class));
                                    }
                                    if (object == null) {
                                        // No task: one of the site's open batches is picked
                                        startActivity(new Intent(this, BatchNumberSelection.class));
                                    } else if (object.getBatchNumber().equals("") && object.getTaskStep() !=1) {
                                        // A task past its first step with no batch number: the
                                        // user picks the batch from BatchSelectionTab.
                                        Intent intent1 = new Intent(this, BatchSelectionTab.class);
                                        startActivity(intent1);
                                    } else {
                                        // First task step: an automatic batch is used, and the
                                        // task's category and product decide whether the category
                                        // list, the product list or startProductCheck comes next.
                                        if (object.getTaskStep() == 1) {
                                            PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                                            PrefManager.getInstance().putBoolean("AutomaticBatch", true);
                                            if (!object.getProcessName().equals("")) {
                                                PrefManager.getInstance().putString("ProcessName", object.getProcessName());
                                            }
                                            if (object.getCategoryName().equals("")) {
                                                Intent intentCat = new Intent(this, CategoryActivity.class);
                                                startActivity(intentCat);
                                            } else {
                                                // The category is known, so it is stored; a task
                                                // with a product goes straight to startProductCheck,
                                                // and one without a product shows that category's
                                                // products.
                                                PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());
                                                if (!object.getProductName().equals("")) {
                                                    PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
                                                    PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
                                                    PrefManager.getInstance().putBoolean(com.quadarix.app.mono.utils.Constants.PROBE_LIST, false);
                                                    PrefManager.getInstance().putBoolean("Manually", false);
                                                    PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                                    PrefManager.getInstance().putBoolean("ScanningProbe", true);
                                                    PrefManager.getInstance().putBoolean("NewBatchNumber", false);
                                                    // The flags above mark the run as task-driven and
                                                    // started by a scan before startProductCheck opens
                                                    // the batch dialog or the measuring screen.
                                                    startProductCheck(object.getProductId());
                                                } else {
                                                    PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());
                                                    PrefManager.getInstance().putBoolean(com.quadarix.app.mono.utils.Constants.PROBE_LIST, false);
                                                    PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                                    PrefManager.getInstance().putBoolean("ScanningProbe", true);
                                                    PrefManager.getInstance().putBoolean("Manually", false);
                                                    PrefManager.getInstance().putBoolean("NewBatchNumber", false);
                                                    Intent categoryIntent = new Intent(this, ProductTab.class);
                                                    startActivity(categoryIntent);
                                                }
                                            }
                                        } else {
                                            // selectBatch runs only for a non-empty batch number,
                                            // because of the short-circuit, and it writes the
                                            // batch preferences as a side effect. A batch missing
                                            // from the snapshot falls through to
                                            // BatchSelectionTab.
                                            if (!object.getBatchNumber().equals("") && selectBatch(object.getBatchNumber()) != null) {
                                                PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
                                                PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
                                                PrefManager.getInstance().putBoolean(com.quadarix.app.mono.utils.Constants.PROBE_LIST, false);
                                                PrefManager.getInstance().putBoolean("Manually", false);
                                                PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                                PrefManager.getInstance().putBoolean("TaskSequence", true);
                                                PrefManager.getInstance().putBoolean("ScanningProbe", false);
                                                PrefManager.getInstance().putBoolean("NewBatchNumber", false);
                                                // The stored type code decides the measuring screen,
                                                // as in the fridge branch.
                                                if(probeObject.getTypeCode().contains("N")){
                                                    Intent intentS = new Intent(this, NoContactProbe.class);
                                                    startActivity(intentS);
                                                }else {
                                                    Intent intentT = new Intent(this, TemperatureActivity.class);
                                                    startActivity(intentT);
                                                }
                                            } else {
                                                Intent intent1 = new Intent(this, BatchSelectionTab.class);
                                                startActivity(intent1);
                                            }
                                        }
                                    }

                                } else {
                                    // Reached when the mode is not "Batch", for example when the
                                    // key is missing, so the user starts from the category list.
                                    Intent intent1 = new Intent(this, CategoryActivity.class);
                                    startActivity(intent1);
                                }
                            } else {
                                // Not-batch task with a category: without a product the category's
                                // product list opens; with one, startProductCheck takes over.
                                if (object.getProductName().equals("")) {
                                    PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());
                                    PrefManager.getInstance().putBoolean(com.quadarix.app.mono.utils.Constants.PROBE_LIST, false);
                                    PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                    PrefManager.getInstance().putBoolean("ScanningProbe", true);
                                    PrefManager.getInstance().putBoolean("Manually", false);
                                    PrefManager.getInstance().putBoolean("NewBatchNumber", false);
                                    Intent categoryIntent = new Intent(this, ProductTab.class);
                                    startActivity(categoryIntent);
                                } else {
                                    PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
                                    PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
                                    PrefManager.getInstance().putBoolean(com.quadarix.app.mono.utils.Constants.PROBE_LIST, false);
                                    PrefManager.getInstance().putBoolean("Manually", false);
                                    PrefManager.getInstance().putBoolean("SingleProbeTask", false);
                                    PrefManager.getInstance().putBoolean("ScanningProbe", true);
                                    PrefManager.getInstance().putBoolean("NewBatchNumber", false);
                                    startProductCheck(object.getProductId());
                                }
                            }
                        }
                    }

                }


            }

        }

        // super runs after routing, for every action.
        super.onNewIntent(intent);
    }


    @Override
    protected void onDestroy() {
        // Dismisses the batch dialog so its window is not left attached to a destroyed activity.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes this activity and the NFC settings button to ScanNfcUtils.updateNfcState each
        // time the screen goes to the background.
        ScanNfcUtils.getInstance().updateNfcState(this,enablenfc);
    }

    @Override
    protected void onResume() {
        super.onResume();

         // Ends any BLE scan left over from an earlier reading before a new probe is scanned: the
         // service is stopped if its flag says it runs, and the interrupt and continue flags tell
         // running BLE code to stop.
         if (BluetoothScanService.isIntentServiceRunning) {
            stopService(new Intent(this, BluetoothScanService.class));
        }
        FirebaseUtil.logScreenSelect("ScanNfcProbeActivity");
        BluetoothScanService.interrupt = true;
        CallbackBle.shouldContinue = false;
        PrefManager.getInstance().putBoolean("BTContinue", false);

        animationDrawable.start();


        // SINGLE_TOP sends a scanned tag to onNewIntent of this existing instance instead of
        // creating a new one. FLAG_MUTABLE lets the NFC system add the tag extras, such as
        // EXTRA_ID, to the intent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, ScanNfcProbe.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        // One filter that accepts the tag, NDEF and tech discovery actions, though onNewIntent
        // acts only on ACTION_TAG_DISCOVERED.
        IntentFilter[] filters = new IntentFilter[1];
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);


        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        // A null adapter means the device has no NFC, so the settings button stays hidden and no
        // dispatch is set up.
        if(mAdapter == null) {
            setNfcButtonState(View.GONE, false);
        }else {
            if(!(mAdapter.isEnabled())) {
                setNfcButtonState(View.VISIBLE, true);
            }else {
                setNfcButtonState(View.GONE, false);
            }
            // Dispatch is enabled whenever an adapter exists, even while NFC is off, so tags are
            // caught as soon as the user turns NFC on.
            mAdapter.enableForegroundDispatch(this, pending, filters, this.techList);
        }



    }

}
