/*
 * Shows live hand-probe temperatures arriving as JSON strings through the activity-scoped
 * BleViewModel, on a TemperatureDisplay and a speedometer. The stored CALIBRATE flag selects one
 * of two modes. In reading mode, the report button appends a line describing the probe to
 * probetoadd.txt in Downloads. In calibrate mode, it sends the number picker's offset as a SQL
 * call through OutgoingService. onCreateView must run first because it assigns bleViewModel and
 * builds the view that observeTemperature binds to. Probe identity and offsets move between
 * screens through PrefManager keys such as Address, DeviceBtName, NfcToAdd and handprobe_offset.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.quadarix.app.R;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.bluetooth.TemperatureDisplay;
import com.quadarix.app.mono.bluetooth.TemperatureReading;
import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionProbe;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.ble.BleViewModel;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.quadarix.app.mono.utils.Constants;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the live probe temperature from BleViewModel. The calibrate flag picks the mode: when false, a
 * reading appends a probe line to a file; when true, the user sets a calibration offset.
 */
public class TemperatureCheckFragment extends BaseFragment {

    /**
     * Assigned in onCreateView from the host activity's provider; observeTemperature dereferences
     * it, so it must not run before that.
     */
    private BleViewModel bleViewModel;
    TextView lowerRange, higherRange, subTitle1, subTitle2, subtitleProduct, productName,userName, titleAlert, nfcId;;
    NumberPicker numberPicker;
    ProgressDialog progressDialog;
    BluetoothManager manager;
    BluetoothAdapter adapter;
    ImageView topicon;
    TemperatureDisplay display;
    Button report, quit;
    ImageSpeedometer imageSpeedometer;
    ArrayList<CorrectiveActionProbe> listTest;
    /**
     * isCanceled becomes true only through the progress dialog's Cancel button.
     */
    boolean connectionStatus = false, isCanceled;
    String address = "";
    double temp = 0;
    double tempToSend = 0;
    /**
     * onRequestPermissionsResult matches this code; any other code is only logged as an error.
     */
    public final static int REQUEST_CODE = 3;
    /**
     * Stays true from the storage permission request until the tap repeated from
     * onRequestPermissionsResult. That repeated tap then skips the check and attempts the write
     * whether or not the permission was granted.
     */
    boolean permissionRequested = false;

    public static TemperatureCheckFragment newInstance() {
        return new TemperatureCheckFragment();
    }

    @Override
    protected void initData() {
        observeTemperature();
    }

    /**
     * Called from onCreateView with the freshly inflated view. It binds widgets, fills them from
     * preferences and wires the dialog, picker and button handlers.
     */
    public void initViews(View v) {
        imageSpeedometer = v.findViewById(R.id.imageSpeedometer);
        listTest = new ArrayList<>();
        // The stored offset is reset to 0 each time the views are built, so it holds 0 until the
        // picker is moved on this visit.
        PrefManager.getInstance().putFloat("handprobe_offset", 0);
        userName = v.findViewById(R.id.user);
        subTitle1 = v.findViewById(R.id.subtitle1);
        subTitle2 = v.findViewById(R.id.subtitle2);
        subtitleProduct = v.findViewById(R.id.subtitleProduct);
        quit = v.findViewById(R.id.quit);
        titleAlert = new TextView(mActivity);
        titleAlert.setText("Attention!");
        topicon = v.findViewById(R.id.pa_image);
        topicon.setImageResource(com.quadarix.app.mono.R.drawable.probe_icon_2022);
        lowerRange = v.findViewById(R.id.lowerRange);
        higherRange = v.findViewById(R.id.higherRange);
        display = v.findViewById(R.id.display);
        display.initialize();
        report = v.findViewById(R.id.report);
        // Setting a click listener on a View makes it clickable again. This line therefore only
        // leaves the button inert when taskProbe is true and no listener is attached below.
        report.setClickable(false);
        Typeface tf = TypefaceUtil.getSourceSansTypeface(mActivity);
        lowerRange.setTypeface(tf);
        higherRange.setTypeface(tf);
        // These range labels are fixed text, not taken from readings; calibrate mode hides them.
        lowerRange.setText("12.5");
        higherRange.setText("25.5");
        subTitle1.setTypeface(tf);
        subtitleProduct.setTypeface(tf);
        report.setTypeface(tf);
        quit.setTypeface(tf);
        userName.setTypeface(tf);
        titleAlert.setTypeface(tf);
        userName.setText(PrefManager.getInstance().getUserName());
        productName = v.findViewById(com.quadarix.app.mono.R.id.productname);
        productName.setTypeface(tf);
        nfcId = v.findViewById(com.quadarix.app.mono.R.id.nfc_id);
        // Shows the NFC id, then " Hex: ", then the hex string. With both keys missing, the text
        // is just " Hex: ".
        nfcId.setText(PrefManager.getInstance().getString("NfcToAdd", "") + " Hex: " + PrefManager.getInstance().getString("NfcHexString", ""));
        subtitleProduct.setText(PrefManager.getInstance().getString("DeviceBtName", ""));
        // getString is called with a null default, so both productName's text and address can be
        // null when no Address is stored.
        productName.setText(PrefManager.getInstance().getString("Address", null));
        sitec = PrefManager.getInstance().getString("userCode", "");
        address = PrefManager.getInstance().getString("Address", null);
        isCanceled = false;
        manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Wait");
        progressDialog.setMessage("Searching for Bluetooth Device");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        // Cancel clears both continuation flags (the static CallbackBle field and the BTContinue
        // preference), opens the NFC scan screen and finishes the host activity.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, whichButton) -> {
            progressDialog.dismiss();
            CallbackBle.shouldContinue = false;
            PrefManager.getInstance().putBoolean("BTContinue", false);
            Intent intent = new Intent(mActivity, NewScanNfcProbe.class);
            startActivity(intent);
            mActivity.finish();
            isCanceled = true;
        });

        numberPicker = v.findViewById(com.quadarix.app.mono.R.id.number_picker);
        // The picker counts tenths, so -100 to 300 covers offsets from -10.0 to 30.0.
        numberPicker.setMinValue(-100);
        numberPicker.setMaxValue(300);
        numberPicker.setTextColor(Color.BLACK);
        numberPicker.setDividerColor(Color.BLACK);
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            try {
                // Example: moving the picker to 25 gives "25", which is stored as a
                // handprobe_offset of 2.5.
                temptotal = numberPicker.getValue() + "";
                // The picker works in tenths, the stored offset in whole units
                PrefManager.getInstance().putFloat("handprobe_offset",Float.parseFloat(temptotal)/ 10);
            }
            catch (NumberFormatException ex) {
                LogUtils.error("Exception is ", String.valueOf(ex.getMessage()));
            }
        });

        // A missing calibrate flag counts as false, which selects reading mode.
        if (!PrefManager.getInstance().getBoolean(Constants.CALIBRATE, false)) {
            // Probe Reading
            numberPicker.setVisibility(View.GONE);

            // Subscript id
            nfcId.setVisibility(View.VISIBLE);

            // Reading mode: the report button appends the probe line to the file.
            subTitle2.setText("Take Reading");
            subTitle1.setText("Probe Management");
            subtitleProduct.setText(PrefManager.getInstance().getString("DeviceBtName", ""));
            report.setText("Add to File");
        } else {

            //Calibrate probe
            numberPicker.setVisibility(View.VISIBLE);

            //Change New Subscript
            subTitle1.setText("Calibrate Probe");
            subTitle2.setText("Adjust the Offset");
            nfcId.setVisibility(View.GONE);

            //Change Subtitle Product
            subtitleProduct.setText(PrefManager.getInstance().getString("handprobe_name", ""));

            // Calibrate mode: the report button sends the picker value and returns to
            // MainActivity.
            report.setText("Set Calibration");

            higherRange.setVisibility(View.GONE);
            lowerRange.setVisibility(View.GONE);
        }

        // taskProbe is false unless changed elsewhere. When it is true, neither quit nor report
        // gets a listener.
        if (!taskProbe) {
            quit.setOnClickListener(v1 -> {
                // Quit forgets the stored probe address and clears the connection flags before
                // bringing MainActivity forward. Unlike the calibration path, it does not finish
                // the host activity.
                PrefManager.getInstance().remove("Address");
                PrefManager.getInstance().putBoolean("CookingChillingConnectionEstablished", false);
                PrefManager.getInstance().putBoolean("BTContinue", false);
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            });

            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    // The flag is read again at tap time, so the action follows the stored value
                    // at that moment, not the labels set when the views were built.
                    if (PrefManager.getInstance().getBoolean(Constants.CALIBRATE, false)) {
                        sendCalibration();
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        mActivity.finish();
                    } else {
                        listTest.clear();
                        // The display shows degrees Celsius, as the probe sends them.
                        temp = display.getTemperature();
                        PrefManager.getInstance().putString("TemperatureDetected", "" + temp);
                        PrefManager.getInstance().putBoolean("CanDisconnect", true);
                        tempToSend = temp;
                        // Without the permission, the request is made first and the write below runs
                        // when onRequestPermissionsResult repeats this tap.
                        if (!permissionRequested && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissionRequested = true;
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                            return;
                        }
                        // Reset so the next tap checks the permission again.
                        permissionRequested = false;
                        // Line describing the probe, appended to the file
                        String content = PrefManager.getInstance().getString("DeviceBtName", "") + " " + PrefManager.getInstance().getString("Address", "") + " " + PrefManager.getInstance().getString("NfcToAdd", "") + " " + PrefManager.getInstance().getString("NfcHexString", "") + "\r\n";

                        // Get the path to the Downloads directory
                        File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        // File in the Downloads directory
                        File file = new File(downloadsDirectory, "probetoadd.txt");

                        // Opened in append mode, so every successful tap adds one line.
                        // try-with-resources closes the stream. On IOException the error is only
                        // logged and the return to MainActivity is skipped.
                        try (FileOutputStream fos = new FileOutputStream(file, true)) {
                            // Write the content to the file
                            fos.write(content.getBytes());

                            // Scan the file
                            MediaScannerHelper helper = new MediaScannerHelper();
                            // Asks the media scanner to index the file so it appears to other
                            // apps; the helper's callbacks do nothing.
                            helper.scanFile(file.getAbsolutePath());

                            Intent intent = new Intent(mActivity, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        } catch (IOException e) {
                            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs the outcome, then repeats the report tap so the file write runs. Denial does not stop
     * the file write in the report handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.log("Granted");
            } else {
                LogUtils.log("Denied");
            }
            // performClick reruns the report handler with permissionRequested still true, so the
            // permission check is bypassed, the write is attempted and the flag is reset.
            if (permissionRequested && report != null) report.performClick();
        } else {
            LogUtils.error("Exception is ", requestCode + "");
        }
    }

    /**
     * Inner (non-static) class so it can use the fragment's mActivity as the context. Passing null
     * MIME types lets the scanner infer the type from the file extension.
     */
    public class MediaScannerHelper implements MediaScannerConnection.MediaScannerConnectionClient {
        public void scanFile(String filePath) {
            String[] filesToScan = {filePath};
            MediaScannerConnection.scanFile(mActivity, filesToScan, null, this);
        }

        @Override
        public void onMediaScannerConnected() {
            // No action needed
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // No action needed
        }
    }

    /**
     * Reached through initData. getViewLifecycleOwner throws if the view has not been created yet.
     */
    protected void observeTemperature() {
        // Bound to this fragment's view lifecycle, so updates stop when its view is destroyed.
        // Readings that parse to null are ignored.
        bleViewModel.getGattDataState().observe(getViewLifecycleOwner(), stringTempReading -> {
            // Utils.fromJson turns the JSON string into a TemperatureReading.
            TemperatureReading reading = (TemperatureReading) Utils.fromJson(stringTempReading, TemperatureReading.class);
            if (reading != null) {
                display.setTemperature(reading);
                // The needle follows the value the display reports after the update, animated over
                // 1000 ms.
                double readingF = display.getTemperature();
                imageSpeedometer.speedTo((float)readingF, 1000);
            }
        });
    }

    /**
     * temptotal stays empty until the picker first changes; sendCalibration reads the picker itself.
     */
    String sitec = "", temptotal = "";
    boolean taskProbe = false;
    float angle = 0, start = 0;

    /**
     * Builds a single SELECT call and hands it to OutgoingService, which receives it in the
     * "query" extra. Example: userCode AB, handprobe_no 3, userId 12 and picker 25 give SELECT
     * handprobe_bt_calibration('AB',3,12,25);
     */
    public void sendCalibration() {
        // If userCode is unset, areaCode stays null and the query contains 'null' as the area
        // code.
        String areaCode = PrefManager.getInstance().getString("userCode", null);
        // Quotes are doubled so the code stays a single SQL literal
        if (areaCode != null) areaCode = areaCode.replace("'", "''");
        // Both numbers default to 0 when their keys are unset.
        int handProbeNo = PrefManager.getInstance().getInt("handprobe_no", 0);
        int userId = PrefManager.getInstance().getInt("userId", 0);
        // This is the picker value in tenths, for example "25" for a 2.5 offset (0 when never moved).
        String value = numberPicker.getValue() + "";

        String query = "SELECT handprobe_bt_calibration('" + areaCode + "'," + handProbeNo + "," + userId + "," + value + ");";

        Intent intent = new Intent(mActivity, OutgoingService.class);
        intent.putExtra("query", query);
        // This only starts the service; whether and when the query runs depends on
        // OutgoingService.
        mActivity.startService(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(com.quadarix.app.mono.R.layout.activity_temperature_check, container, false);
        // Activity scope means the fragment reads the same BleViewModel instance, and the same
        // GATT data stream, that the host activity and its other fragments use.
        bleViewModel = new ViewModelProvider(mActivity).get(BleViewModel.class);
        // Views and handlers are ready before the view is returned; temperature observation starts
        // later, through initData.
        initViews(v);
        return v;
    }
}
