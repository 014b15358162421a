/*
 * Shows live readings from a Bluetooth probe on a speedometer and text display, and then either
 * logs the probe to a file or sends a calibration offset. A BroadcastReceiver listening for the
 * action "ok" is registered between onStart and onStop. Each broadcast makes it read a JSON
 * TemperatureReading from the PrefManager key "Temp" and update the views on the UI thread,
 * colouring the needle against a fixed 12.5–25.5 range. Constants.CALIBRATE is read once in
 * onCreate to set up the views, and again on each press of the report button to choose the action.
 * Until the preference CookingChillingConnectionEstablished becomes true, a spinner dialog blocks
 * the screen.
 */
package com.quadarix.app.mono.management.probe_management;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.bluetooth.TemperatureDisplay;
import com.quadarix.app.mono.bluetooth.TemperatureReading;
import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionProbe;
import com.quadarix.app.mono.cooking_and_chilling.ScanNfcProbe;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.quadarix.app.mono.utils.Constants;
import com.shawnlin.numberpicker.NumberPicker;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows live temperature from a Bluetooth probe. With the calibrate flag false it appends the scanned probe
 * to a file. With it true it sends a calibration offset chosen on the picker.
 */
public class TemperatureCheckActivity extends BaseActivity {
    /**
     * Request code for the storage permission request. onRequestPermissionsResult matches against
     * it.
     */
    public static final int REQUEST_CODE = 3;
    TemperatureDisplay display;
    boolean connectionStatus = false;
    String address = "";
    ArrayList<CorrectiveActionProbe> listTest;
    TextView nfcId;
    double temp = 0.0, tempToSend = 0.0;
    TextView subTitle1, subTitle2, subtitleProduct, productName, userName, lowerRange, higherRange, titleAlert;
    Button report, quit;
    BluetoothManager manager;
    BluetoothAdapter adapter;
    ImageView topicon;
    ImageSpeedometer imageSpeedometer;
    ProgressDialog progressDialog;
    float angle = 0f;
    float start = 0f;
    /**
     * The sitec field is filled in onCreate with a default of "". sendCalibration declares its own
     * local sitec with a null default, so the field is not the value sent.
     */
    String sitec = "", temptotal = "";
    /**
     * Starts false. With that value, onCreate attaches the quit and report listeners.
     */
    boolean taskProbe = false;
    NumberPicker numberPicker;
    boolean isCanceled;
    private Receiver receiver;
    /**
     * Tracks whether registerReceiver has been attempted. It lets onCreate and onStart both call
     * registerStatusReceiver without registering twice.
     */
    private boolean myReceiverRegistered;

    /**
     * The flag is set in finally, even when registration throws. A later call then does nothing
     * until unregisterStatusReceiver clears the flag.
     */
    private void registerStatusReceiver() {
        if (!myReceiverRegistered) {
            try {
                IntentFilter intentFilter = new IntentFilter("ok");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                registerReceiver(receiver, intentFilter);
            } catch (IllegalArgumentException e) {
                LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
            } finally {
                myReceiverRegistered = true;
            }
        }
    }

    /**
     * Called from onStop. Registration happens again in onStart, so readings resume when the
     * screen returns.
     */
    private void unregisterStatusReceiver() {
        if (myReceiverRegistered) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
            } finally {
                // Cleared in finally so the next onStart registers again, even if unregistering
                // threw because the receiver was not registered.
                myReceiverRegistered = false;
            }
        }
    }

    /**
     * Does nothing if the connection flag is already true. Otherwise it shows the dialog, and a
     * background thread polls the preference, logging on each pass, until the flag becomes true
     * and the dialog is dismissed. The quit button resets this flag to false.
     */
    public void waitForConnection() {
        if (!PrefManager.getInstance().getBoolean("CookingChillingConnectionEstablished", false)) {
            progressDialog.show();
            new Thread(() -> {
                while (!PrefManager.getInstance().getBoolean("CookingChillingConnectionEstablished", false))
                    LogUtils.error("Exception is ", PrefManager.getInstance().getBoolean("ConnectionEstablished", false) + "");
                progressDialog.dismiss();
            }).start();
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal, for
     * example O'Neil becomes O''Neil.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a handprobe_bt_calibration SELECT from the user code, the hand probe number, the
     * portal user id (both default to 0 when unset) and the raw picker value. The raw integer is
     * sent, for example 25 rather than the 2.5 stored as handprobe_offset. OutgoingService
     * receives the query as the "query" extra.
     */
    public void sendCalibration() {
        String sitec = PrefManager.getInstance().getString("userCode", null);
        int handprobeNo = PrefManager.getInstance().getInt("handprobe_no", 0);
        int userIdPortal = PrefManager.getInstance().getInt("userId", 0);
        String temperatureDetected = numberPicker.getValue() + "";
        Intent intent = new Intent(this, OutgoingService.class);
        String procedureCall = "SELECT handprobe_bt_calibration('" + quoteLiteral(sitec) + "'," + handprobeNo + "," + userIdPortal + "," + temperatureDetected + ");";
        intent.putExtra("query", procedureCall);
        startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_check);

        imageSpeedometer = findViewById(com.quadarix.app.R.id.imageSpeedometer);
        listTest = new ArrayList<>();
        // Each opening of the screen starts with a zero offset until the picker is moved.
        PrefManager.getInstance().putFloat("handprobe_offset", 0f);
        userName = findViewById(com.quadarix.app.R.id.user);
        subTitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        subtitleProduct = findViewById(com.quadarix.app.R.id.subtitleProduct);
        quit = findViewById(com.quadarix.app.R.id.quit);
        titleAlert = new TextView(getApplicationContext());
        titleAlert.setText("Attention!");
        topicon = findViewById(com.quadarix.app.R.id.pa_image);
        topicon.setImageResource(R.drawable.probe_icon_2022);
        lowerRange = findViewById(com.quadarix.app.R.id.lowerRange);
        higherRange = findViewById(com.quadarix.app.R.id.higherRange);
        display = findViewById(com.quadarix.app.R.id.display);
        display.initialize();
        report = findViewById(com.quadarix.app.R.id.report);
        report.setClickable(false);


        receiver = new Receiver();
        myReceiverRegistered = false;
        registerStatusReceiver();
        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        lowerRange.setTypeface(typeface);
        higherRange.setTypeface(typeface);
        // These texts are the in-range bounds that the receiver parses on each reading. They still
        // apply in calibration mode, where the two views are hidden.
        lowerRange.setText("12.5");
        higherRange.setText("25.5");
        subTitle1.setTypeface(typeface);
        subtitleProduct.setTypeface(typeface);
        report.setTypeface(typeface);
        quit.setTypeface(typeface);
        userName.setTypeface(typeface);
        titleAlert.setTypeface(typeface);

        userName.setText(PrefManager.getInstance().getUserName());
        productName = findViewById(R.id.productname);
        productName.setTypeface(typeface);
        nfcId = findViewById(R.id.nfc_id);
        // Shows the decimal and hex ids that ScanNfcBT stored, for example "41394 Hex: A1B2".
        nfcId.setText(PrefManager.getInstance().getString("NfcToAdd", "") + " Hex: " + PrefManager.getInstance().getString("NfcHexString", ""));
        subtitleProduct.setText(PrefManager.getInstance().getString("DeviceBtName", ""));
        productName.setText(PrefManager.getInstance().getString("Address", null));
        sitec = PrefManager.getInstance().getString("userCode", "");
        address = PrefManager.getInstance().getString("Address", null);

        isCanceled = false;
        manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        // Not cancelable by back or outside touch. Its Cancel button is the only way out while
        // waiting: it stops the Bluetooth loop flags, opens ScanNfcProbe and finishes this screen.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Wait");
        progressDialog.setMessage("Searching for Bluetooth Device");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
            progressDialog.dismiss();
            CallbackBle.shouldContinue = false;
            PrefManager.getInstance().putBoolean("BTContinue", false);
            startActivity(new Intent(TemperatureCheckActivity.this, ScanNfcProbe.class));
            finish();
            isCanceled = true;
        });
            // The range -100 to 300 is read in tenths of a degree, giving offsets from -10.0 to
            // 30.0.
            numberPicker = findViewById(R.id.number_picker);
          numberPicker.setMinValue(-100);
          numberPicker.setMaxValue(300);
          numberPicker.setTextColor(Color.BLACK);
          numberPicker.setDividerColor(Color.BLACK);
          numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            try {
              temptotal = numberPicker.getValue() + "";
              // Stores the value divided by ten, so a picker value of 25 saves an offset of 2.5.
              PrefManager.getInstance().putFloat("handprobe_offset", Float.parseFloat(temptotal) / 10);
            } catch (NumberFormatException e)
              {
                  LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
             }
          });

        // The calibrate flag false is add-probe mode. True is calibration mode, which hides the range
        // bounds and the NFC id.
        if (!PrefManager.getInstance().getBoolean(Constants.CALIBRATE, false)) {
          numberPicker.setVisibility(View.GONE);
              nfcId.setVisibility(View.VISIBLE);
          subTitle2.setText("Take Reading");
          subTitle1.setText("Probe Management");
          subtitleProduct.setText(PrefManager.getInstance().getString("DeviceBtName", ""));
          report.setText("Add to File");
        } else {
              numberPicker.setVisibility(View.VISIBLE);
          subTitle1.setText("Calibrate Probe");
          subTitle2.setText("Adjust the Offset");
          nfcId.setVisibility(View.GONE);
          subtitleProduct.setText(PrefManager.getInstance().getString("handprobe_name", ""));
          report.setText("Set Calibration");
              higherRange.setVisibility(View.GONE);
              lowerRange.setVisibility(View.GONE);
        }

        if (!taskProbe) {
                    quit.setOnClickListener(v -> {
                        // Forgets the probe address and clears the connection and continue flags
                        // before returning to MainActivity. The next visit therefore waits for a
                        // new connection.
                        PrefManager.getInstance().remove("Address");
                        PrefManager.getInstance().putBoolean("CookingChillingConnectionEstablished", false);
                        PrefManager.getInstance().putBoolean("BTContinue", false);
                        Intent intent = new Intent(TemperatureCheckActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    });
                    report.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The mode is read again at click time, so a change to the preference
                            // after onCreate decides what the button does.
                            if (PrefManager.getInstance().getBoolean(Constants.CALIBRATE, false)) {
                                sendCalibration();
                                Intent intent = new Intent(TemperatureCheckActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                                finish();
                            } else {
                                // The display temperature is in degrees Celsius, as the probe
                                // sends it.
                                listTest.clear();
                                // The last value shown on the display is stored as text under
                                // TemperatureDetected, and CanDisconnect is set so the connection
                                // can be released.
                                temp = display.getTemperature();
                                PrefManager.getInstance().putString("TemperatureDetected", temp + "");
                                PrefManager.getInstance().putBoolean("CanDisconnect", true);
                                tempToSend = temp;
                                androidx.core.app.ActivityCompat.requestPermissions(TemperatureCheckActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                // One line per probe: name, address, decimal id and hex id
                                // separated by spaces, ending in CRLF. For example: "ProbeX
                                // AA:BB:CC:DD:EE:FF 41394 A1B2".
                                String infoToAdd = PrefManager.getInstance().getString("DeviceBtName", "") + " " + PrefManager.getInstance().getString("Address", "") + " " + PrefManager.getInstance().getString("NfcToAdd", "") + " " + PrefManager.getInstance().getString("NfcHexString", "") + "\r\n";
                                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                File actualFile = new File(directory, "probetoadd.txt");
                                // The append flag adds each new probe to the end of probetoadd.txt
                                // in Downloads instead of overwriting it.
                                try (FileOutputStream outputStream = new FileOutputStream(actualFile, true)) {
                                    outputStream.write(infoToAdd.getBytes());
                                    MediaScannerHelper mediaScannerHelper = new MediaScannerHelper();
                                    mediaScannerHelper.scanFile(actualFile.getAbsolutePath());
                                    Intent intent = new Intent(TemperatureCheckActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                } catch (IOException e) {
                                    LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                                    Toast.makeText(TemperatureCheckActivity.this, "Could not save the probe, please try again", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }
               // Runs after the listeners are attached, so the screen is fully set up behind the
               // waiting dialog.
               waitForConnection();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the outcome. The file write in the report listener goes ahead without waiting
        // for this result.
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.debug("Granted");
            } else {
                LogUtils.debug("Denied");
            }
        } else {
            LogUtils.error("Exception is ", requestCode + "");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start this finds the flag already set by onCreate and does nothing. After
        // onStop it registers the receiver again.
        registerStatusReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterStatusReceiver();
    }

    /**
     * Each broadcast carries no data itself. The reading is taken from the "Temp" preference,
     * parsed with Gson and applied inside runOnUiThread, because the views may only be touched on
     * the UI thread.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Gson gson = new Gson();
            String json = PrefManager.getInstance().getString("Temp", null);
            connectionStatus = true;
            final TemperatureReading reading = gson.fromJson(json, TemperatureReading.class);
            runOnUiThread(new Runnable() {
                double value = 0.0;

                @Override
                public void run() {
                    display.setTemperature(reading);
                    // The report button becomes clickable on any reading, in range or not.
                    report.setClickable(true);
                    LogUtils.debug("Temperatura :" + display.getTemperature());
                    // Degrees Celsius, as the probe sends them.
                    value = display.getTemperature();
                        imageSpeedometer.speedTo((float) value,1000);
                    // Strictly between the bounds gives green and shows the report button. Below
                    // the lower bound gives blue with angle -75, and above the higher bound gives
                    // red with angle 75. A value exactly equal to 12.5 or 25.5 matches no branch,
                    // so the colour stays as it was.
                    if (value > Double.parseDouble(lowerRange.getText().toString())
                            && value < Double.parseDouble(higherRange.getText().toString())) {
                        LogUtils.debug("In Range");
                        imageSpeedometer.setIndicatorColor(Color.GREEN);
                        report.setClickable(true);
                        report.setVisibility(View.VISIBLE);
                        angle = 0f;
                        LogUtils.debug("MON0090 [TempCheckActivity] [onReceive] 0.0f [ A ]");
                    } else if (value < Double.parseDouble(lowerRange.getText().toString())) {
                        angle = -75f;
                        LogUtils.debug("MON0090 [TempCheckActivity] [onReceive] -75.0f [ A ]");
                        imageSpeedometer.setIndicatorColor(Color.BLUE);

                    } else if (value > Double.parseDouble(higherRange.getText().toString())) {
                        LogUtils.debug("start: " + start + " value: " + value);
                        imageSpeedometer.setIndicatorColor(Color.RED);
                        angle = 75f;
                        LogUtils.debug("MON0090 [TempCheckActivity] [onReceive] -75.0f [ B ]");
                    }

                }
            });

        }
    }

    /**
     * Passes a written file to the system media scanner so the updated probetoadd.txt is indexed
     * and visible to other apps. Both callbacks are left empty.
     */
    public class MediaScannerHelper implements MediaScannerConnection.MediaScannerConnectionClient {
        public MediaScannerHelper() {
        }

        /**
         * To scan a new file.
         */
        public void scanFile(String filePath) {
            String[] filePaths = {filePath};

            // A null MIME type lets the scanner infer the type from the file extension.
            MediaScannerConnection.scanFile(TemperatureCheckActivity.this, filePaths, null, this);
        }

        @Override
        public void onMediaScannerConnected() {

        }

        @Override
        public void onScanCompleted(String s, Uri uri) {


        }
    }

    /**
     * The back button does nothing here. The screen is left through quit, report or the dialog's
     * Cancel.
     */
    @Override
    public void onBackPressed() {
    }
}
