/*
 * Scans with Bluetooth classic discovery for the probe whose address is stored under "BleSet",
 * then hands over to CallbackBle to open a GATT connection. onHandleIntent starts discovery and
 * registers the found receiver. It then polls every 500 ms until the static found flag turns true.
 * The receiver sets that flag on a match, findGattCacheFile sets it when no cache file exists,
 * CallbackBle sets it on connect or on repeated disconnects, and the loop sets it itself after 41
 * rounds. The static exit flag is read once the loop ends: false starts CallbackBle, true ends
 * quietly.
 */
package com.quadarix.app.mono.bluetooth;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;

import java.io.File;
import java.lang.reflect.Method;

public class BluetoothScanService extends IntentService {
    private static final String TAG = "GattCachePathChecker";

    // Bluetooth
    private static final long SCAN_PERIOD = 1000;
    /**
     * Counts constructions across all instances. It is logged, and reset to zero when it passes
     * 150 in onHandleIntent or when the scan loop times out.
     */
    private static int instanceCount = 0;
    /**
     * Static flags shared with CallbackBle. found ends the polling loop in onHandleIntent, exit
     * (read after the loop) suppresses the hand-off to CallbackBle, and interrupt makes the
     * receiver cancel discovery on each later found device.
     */
    public static boolean found = false;
    public static boolean exit = false;
    public static boolean interrupt = false;
    public static boolean isIntentServiceRunning = false;
    public static boolean isProbeConnected = false;
    private Handler handler;
    public BluetoothDevice device = null;
    String numberProbe = "";
    boolean scanning = true;
    private int instanceStartCount = 0;
    /**
     * Counts non-matching devices seen by this instance's receiver. It is never reset, so the 51st
     * mismatch stops discovery.
     */
    private int notFoundDevice = 0;

    private BluetoothAdapter bluetoothAdapter;
    boolean type = false;
    boolean mReceiverRegistered;

    public BluetoothScanService() {
        super("BluetoothScanService");
        instanceCount++;
        LogUtils.log("BluetoothScanService [ CREATE ] instanceCount = " + instanceCount);
    }

    // transform string to well formatted string

    public static String formatAddress(String address) {
        StringBuilder stringBuilder;
        stringBuilder = new StringBuilder();

        // Left-pads with zeros to 12 characters, then joins six two-character pairs with colons.
        // For example, "1A2B3C4D5E" becomes "001A2B3C4D5E" and then "00:1A:2B:3C:4D:5E". Input
        // longer than 12 keeps only its first 12 characters, and case is left unchanged, so
        // callers uppercase before comparing.
        StringBuilder nice = new StringBuilder(address);
        while (nice.length() < 12) {
            nice.insert(0, "0");
        }
        address = nice.toString();
        for (int i = 0; i < 12; i += 2) {
            // i == 10 is the sixth and last pair, so no colon trails it.
            if (i == 10) {
                stringBuilder.append(address, i, i + 2);
            } else {
                stringBuilder.append(address, i, i + 2).append(":");
            }

        }
        return stringBuilder.toString();
    }

    /**
     * Searches misc/bluetooth under the data directory for a file whose name contains "gatt_cache"
     * and returns the absolute path of the first such file in listing order. A missing folder
     * returns null with no side effects. An empty or unreadable listing also returns null, but
     * first sets interrupt and found and stores NO_GATT_FILE_FOUND, which ends a running scan
     * loop.
     */
    public static String findGattCacheFile() {

        File directory = new File(Environment.getDataDirectory(), "misc/bluetooth");

        if (!directory.exists()) {
            Log.e(TAG, "Bluetooth directory does not exist");
            return null;
        }

        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().contains("gatt_cache")) {
                    Log.i(TAG, "Gatt cache file found: " + file.getAbsolutePath());
                    return file.getAbsolutePath();
                }
            }
        } else {
            Log.e(TAG, "Error listing files in Bluetooth directory");
        }

        Log.w(TAG, "Gatt cache file not found");
        interrupt = true;
        found = true;
        PrefManager.getInstance().setBoolean(Constants.NO_GATT_FILE_FOUND, true);

        return null;
    }

    // biuld var to register "found" event
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every broadcast this receiver gets, including the adapter state changes
            // registered in onCreate, so the cancel flag is cleared even when the action is not
            // ACTION_FOUND.
            PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, false);

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                LogUtils.log("MON0019 [BluetoothScanService] [onReceive] Bluetooth Device Found");
                LogUtils.log("MON0019 [BluetoothScanService] [onReceive] Bluetooth Device Name: " + PrefManager.getInstance().getString("handprobe_name"));
                String probeAddress = formatAddress(PrefManager.getInstance().getStringWithDefault("BleSet", ""));
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogUtils.log("MON0019 [BluetoothScanService] [onReceive] Device Address: [ " + device.getAddress()
                        + " ] BLE Address [ "
                        + probeAddress.toUpperCase() + " ]"
                        + " Device Name [ " + device.getName() + " ] ");

                if (device.getAddress().equals(probeAddress.toUpperCase())) {

                    // A matching device that is already bonded has its bond removed by calling
                    // removeBond through reflection. If that call throws, only a log and stack
                    // trace follow, and the device still counts as found.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        //Bonded
                        try {

                            LogUtils.log("MON0019 [BluetoothScanService] [onReceive] Bonded Device Address [ " + device.getAddress() + " ]");

                            Method m = device.getClass()
                                    .getMethod("removeBond", (Class[]) null);
                            m.invoke(device, (Object[]) null);
                            LogUtils.log("MON0019 [BluetoothScanService] [onReceive] Clear connected devices");


                        } catch (Exception e) {
                            LogUtils.log("MON0020 [BluetoothScanService] [onReceive] Device Bonded was the correct BT Address.");
                            e.printStackTrace();
                        }

                    }
                    // found true with exit false ends the polling loop and tells it to start
                    // CallbackBle. The address saved below is what that service and the later
                    // broadcast read.
                    found = true;
                    exit = false;
                    LogUtils.log("MON0020 [BluetoothScanService] [onReceive] Found Device BroadcastReceiver in BluetoothScanService");
                    ExtensionsKt.writeToTaskServiceLog("Bluetooth: " + device.getAddress());

                    PrefManager.getInstance().setString("Address", device.getAddress());

                    LogUtils.log("MON0019 [BluetoothScanService] [onReceive] Connected Device Address: [" + device.getAddress() + "]");

                    scanning = false;
                    bluetoothAdapter.cancelDiscovery();

                } else {

                    notFoundDevice++;

                    LogUtils.log("MON0020 [BluetoothScanService] [onReceive] Not Found Device BroadcastReceiver in BluetoothScanService Count [ " + notFoundDevice + " ]");

                    // After 51 mismatches discovery is cancelled and the cancel flag stored, but
                    // found stays false. The polling loop therefore restarts discovery on its next
                    // round.
                    if (notFoundDevice > 50) {
                        scanning = false;
                        bluetoothAdapter.cancelDiscovery();
                        PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, true);
                    }

                }
                // Once interrupt is set by findGattCacheFile, CallbackBle or the loop timeout,
                // every later found device also cancels discovery.
                if (interrupt) {
                    scanning = false;
                    bluetoothAdapter.cancelDiscovery();
                }

            }
        }
    };

    /**
     * Registers the receiver for ACTION_FOUND once per instance. The flag is set in finally, so a
     * registration that threw IllegalArgumentException is not retried.
     */
    private void registerFoundReceiver() {
        if (!mReceiverRegistered) {
            try {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                registerReceiver(mReceiver, filter);
            } catch (IllegalArgumentException e) {
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            } finally {
                mReceiverRegistered = true;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the same receiver for adapter state changes. Its onReceive acts on those only
        // by clearing the cancel flag.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isIntentServiceRunning = false;
        if (mReceiver != null) unregisterReceiver(mReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel flag is cleared on entry. It is set true again by the over-150 check, the
        // mismatch limit, or CallbackBle's give-up and connect-failure paths.
        PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, false);

        if (!isIntentServiceRunning) {
            isIntentServiceRunning = true;
        }

        LogUtils.log("BluetoothScanService [ onHandleIntent ] instanceCount = "
                + instanceCount + " instanceStartCount = "
                + instanceStartCount);

        LogUtils.log("MON0060 [CallbackBle] [onHandleIntent] Instance Count [ " + instanceCount + " ]");
        // Past 150 constructions the counter restarts and the cancel flag is stored.
        if (instanceCount > 150) {
            LogUtils.log("MON0060 [CallbackBle] [onHandleIntent] Instance Count > 150");
            instanceCount = 0;
            found = false;
            PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, true);
        }

        int loopCount = 0;

        handler = new Handler();

        LogUtils.log("parte sto server o no");

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();

        // Without an adapter the service returns at once, leaving found and exit unchanged and
        // never registering the found receiver.
        if (bluetoothAdapter == null) return;

        numberProbe = "1";
        // Clears the previous probe address, so the broadcast after the loop carries either an
        // address written during this run or null.
        PrefManager.getInstance().remove2("Address");

        // Starts discovery only when none is running and the adapter is enabled. A disabled
        // adapter leaves the loop to try again each round.
        if (!bluetoothAdapter.isDiscovering()) {
            LogUtils.log("MON0021 Discovery has already started, restarting discovery - Out of Loop");
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

                LogUtils.log("MON0021 Bluetooth Adapter is ready and enabled - Out of loop");
                bluetoothAdapter.startDiscovery();
            }

        } else {
            LogUtils.log("MON0021 Discovery has already started, probe still not found - Out of Loop");
        }

        // Reset just before the receiver is registered, so a found value left from an earlier run
        // cannot end this loop.
        found = false;
        exit = false;

        registerFoundReceiver();

        LogUtils.log("BluetoothScanService [ onHandleIntent ] loop start (" + instanceCount + ", " + instanceStartCount + ")");

        // Each round restarts discovery if it has stopped, whether it ended on its own or after
        // cancelDiscovery. The scan therefore keeps going until found is set.
        while (!found) {
            loopCount++;

            LogUtils.log("BluetoothScanService [ onHandleIntent ] loop (" + instanceCount + ", " + instanceStartCount + ")");
            LogUtils.log("MON0070 [ onHandleIntent ] loop count [ " + loopCount + " ]");

            formatAddress(PrefManager.getInstance().getStringWithDefault("BleSet", ""));

            if (!bluetoothAdapter.isDiscovering()) {
                LogUtils.log("MON0021 Discovery has already started, restarting discovery - In Loop");
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

                    LogUtils.log("MON0021 Bluetooth Adapter is ready and enabled - In loop");
                    bluetoothAdapter.startDiscovery();
                }

            } else {
                LogUtils.log("MON0021 Discovery has already started, probe still not found - In Loop");
            }

            LogUtils.log("Non trovato");

            LogUtils.log("Looking for: " + PrefManager.getInstance().getStringWithDefault("BleSet", ""));

            // On round 41, about 20 seconds in, the loop gives up. found ends it, exit suppresses
            // the hand-off, interrupt makes later found devices cancel discovery, and the instance
            // counter restarts.
            if (loopCount > 40) {
                bluetoothAdapter.cancelDiscovery();
                interrupt = true;
                found = true;
                exit = true;
                PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, false);

                instanceCount = 0;
            }


            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the thread's interrupt status after the caught InterruptedException.
                Thread.currentThread().interrupt();
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            }

        }

        LogUtils.log("BluetoothScanService [ onHandleIntent ] loop end (" + instanceCount + ", " + instanceStartCount + ")");

        // Hands off only when exit is false: after a receiver match, or when findGattCacheFile
        // ended the loop. In the latter case the stored address may be null, and CallbackBle then
        // does nothing. The broadcast has no action and carries the stored address.
        if (!exit) {
            startService(new Intent(BluetoothScanService.this, CallbackBle.class));

            Intent i = new Intent();
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("Address", PrefManager.getInstance().getStringWithDefault("Address", null));
            sendBroadcast(i);
            found = true;
        }

    }

    public interface BleConnected {
    }

}
