/*
 * Opens and keeps a GATT connection to the probe address stored under "Address", and turns its
 * temperature indications into stored and broadcast readings. onHandleIntent posts the adapter
 * watchdog, sets BTContinue and calls connectGatt with the shared gattCallback, then returns; all
 * further work happens in that callback. A connection triggers service discovery, which enables
 * indications on the Temperature characteristic. Each change is then parsed, serialized with Gson
 * and broadcast. Connection changes update BluetoothScanService's static flags: connecting sets
 * found and exit so its loop ends without relaunching this service, and a second disconnect
 * without a connection in between makes it give up.
 */
package com.quadarix.app.mono.bluetooth;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.LogUtils;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.Objects;

public class CallbackBle extends IntentService {
    BluetoothManager manager;
    /**
     * Static so that AdapterEnabler can reach the adapter and the handler.
     */
    static BluetoothAdapter adapter;

    public static volatile boolean shouldContinue = true;
    boolean success = false;
    /**
     * Counts disconnects, or status 133 events, since the last successful connection. It is reset
     * to zero on STATE_CONNECTED.
     */
    int disconnectCount = 0;

    public CallbackBle() {
        super("");
    }

    /**
     * Bound to the main looper, so AdapterEnabler keeps polling there after the worker thread
     * running onHandleIntent has returned.
     */
    static Handler mHandler = new Handler(Looper.getMainLooper());
    String address;

    /**
     * One callback object serves the first connection and every reconnect made from inside it, so
     * disconnectCount carries over across reconnects.
     */
    private TimeoutGattCallback gattCallback = new TimeoutGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.log("MON0060 [CallbackBle] [onConnectionStateChange] STATUS CHANGE FUNCTION");
            super.onConnectionStateChange(gatt, status, newState);

            PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, false);

            // Status 133 is handled like a disconnect whatever newState says. findGattCacheFile
            // runs first; if it finds no cache file it sets found and interrupt. found is then
            // cleared again below, while interrupt stays set.
            if (status == 133 || newState == BluetoothGatt.STATE_DISCONNECTED) {

                BluetoothScanService.findGattCacheFile();
                disconnectCount++;

                BluetoothScanService.isProbeConnected = false;
                BluetoothScanService.found = false;

                LogUtils.log("MON0060 [CallbackBle] [onConnectionStateChange] DISCONNECT COUNT [ " + disconnectCount + " ]");

                // On the second disconnect with no connection in between, found, exit and
                // interrupt make the scan loop end without relaunching this service, and the
                // cancel flag is stored.
                if (disconnectCount > 1) {
                    LogUtils.log("MON0060 [CallbackBle] [onConnectionStateChange] DISCONNECT COUNT > [ " + disconnectCount + " ]");
                    BluetoothScanService testService = new BluetoothScanService();

                    BluetoothScanService.found = true;
                    BluetoothScanService.exit = true;
                    BluetoothScanService.interrupt = true;
                    testService.stopSelf();
                    PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, true);
                }

                LogUtils.log("MON0060 [CallbackBle] [onConnectionStateChange] BLUETOOTH PROBE IS DISCONNECTED");

                LogUtils.log("MON0060 [CallbackBle] [TimeoutGattCallback] Bluetooth State [ " + newState + " ] Status Code [ " + status + " ]");

                PrefManager.getInstance().setBoolean("CookingChillingConnectionEstablished", false);

                // The old GATT handle is released before any reconnect, and the reconnect reuses
                // this same callback.
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                BluetoothDevice device = gatt.getDevice();
                // Reconnects only when the device has no bond and its address still equals the
                // stored one. autoConnect false asks for a direct connection, and on API 23+ the
                // LE transport is forced. If connectGatt throws, the cancel flag is stored.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    LogUtils.log("MON0060 [CallbackBle] [TimeoutGattCallback] no bonded devices");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            LogUtils.log("MON0063 [CallbackBle] [onHandleIntent] address const [ " + PrefManager.getInstance().getString("Address") + "]" +
                                    " device address [ " + device.getAddress() + " ]");
                            if (Objects.equals(PrefManager.getInstance().getString("Address"), device.getAddress())) {
                                BluetoothGatt reconnect = device.connectGatt(getApplicationContext(), false,
                                        gattCallback, BluetoothDevice.TRANSPORT_LE);
                                if (reconnect != null) gatt = reconnect;

                            }
                        } catch (Exception e) {
                            PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, true);
                            LogUtils.log("MON0060 [CallbackBle] [TimeoutGattCallback] unable to connection to bluetooth device TRANSPORT_LE");
                        }
                    } else {
                        try {
                            LogUtils.log("MON0064 [CallbackBle] [onHandleIntent] address const [ " + PrefManager.getInstance().getString("Address") + "]" +
                                    " device address [ " + device.getAddress() + " ]");
                            if (Objects.equals(PrefManager.getInstance().getString("Address"), device.getAddress())) {
                                BluetoothGatt reconnect = device.connectGatt(getApplicationContext(), false,
                                        gattCallback);
                                if (reconnect != null) gatt = reconnect;

                            }
                        } catch (Exception e) {
                            PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, true);
                            LogUtils.log("MON0060 [CallbackBle] [TimeoutGattCallback] unable to connection to bluetooth device");
                        }

                    }

                } else {

                    LogUtils.log("MON0060 [CallbackBle] [TimeoutGattCallback] device still bonded: " + device.getAddress());

                }

            }
            LogUtils.log("MON0069 [CallbackBLE] [gattCallback] Bonded Device Address [ " + gatt.getDevice() + " ]");

            BluetoothDevice device = gatt.getDevice();
            int bondState = device.getBondState();

            LogUtils.log("MON0069 [CallbackBLE] [gattCallback] Bonded State [ " + device.getBondState() + " ]");
            String address = BluetoothScanService.formatAddress(PrefManager.getInstance().getStringWithDefault("BleSet", ""));

            // After any state change, a bonded device matching the formatted "BleSet" address has
            // its bond removed through reflection and found cleared. Failures only print a stack
            // trace.
            if (device.getAddress().equals(address.toUpperCase()) && bondState == BluetoothDevice.BOND_BONDED) {
                try {

                    LogUtils.log("MON0019 [BluetoothScanService] [onReceive] Bonded Device Address [ " + device.getAddress() + " ]");

                    Method m = device.getClass()
                            .getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                    LogUtils.log("MON0019 [BluetoothScanService] [onReceive] Clear connected devices");

                    BluetoothScanService.found = false;


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // After the BLE connection state changed successfully
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connection resets the disconnect count and sets found and exit, which ends
                // BluetoothScanService's loop without it starting this service again.
                // discoverServices then leads to onServicesDiscovered.
                disconnectCount = 0;

                PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, false);
                BluetoothScanService.isProbeConnected = true;

                BluetoothScanService.found = true;
                BluetoothScanService.exit = true;
                PrefManager.getInstance().setBoolean("CookingChillingConnectionEstablished", true);
                gatt.discoverServices();
                LogUtils.log("MON0060 [CallbackBle] [onConnectionStateChange] BLUETOOTH PROBE HAS CONNECTED");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                LogUtils.log("MON0060 [CallbackBle] [onConnectionStateChange] BLUETOOTH PROBE IS DISCONNECTING");
                BluetoothScanService.found = false;
            }

            // Every state change, connected or not, is broadcast with the raw newState value under
            // BROADCAST_VALUE_CONNECTION_STATUS.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("BROADCAST_ACTION_CONNECTION_STATUS");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            LogUtils.log("MON0060 [CallbackBle] [onConnectionStateChange] Current connection state [ " + newState + " ] ");
            broadcastIntent.putExtra("BROADCAST_VALUE_CONNECTION_STATUS", newState);

            sendBroadcast(broadcastIntent);
        }

        @Override
        public void onCharacteristicWrite
                (BluetoothGatt gatt,
                 BluetoothGattCharacteristic characteristic, int status) {

            LogUtils.log("MON0060 [CallbackBle] [onCharacteristicWrite] landed in onCharacteristicWrite");

            // Status 143, which the log calls congestion, marks the probe as disconnected and
            // clears found. Other write statuses are ignored.
            if (status == 143) {
                LogUtils.log("MON0060 [CallbackBle] [onCharacteristicWrite] Dealing with congested data");
                BluetoothScanService.isProbeConnected = false;
                BluetoothScanService.found = false;

            }
        }

        @Override
        public void onCharacteristicChanged
                (BluetoothGatt gatt,
                 BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            GattCharacteristic thermoCharacteristic;
            LogUtils.log("Alex:>> [CallbackBle] Connected");
            // When BTContinue is false, notifications are disabled and the connection is closed,
            // but the current value is still parsed and broadcast below.
            if (!PrefManager.getInstance().getBooleanWithDefault("BTContinue", false)) {
                PrefManager.getInstance().setBoolean("CookingChillingConnectionEstablished", false);
                BLEUtils.setCharacteristicNotification(gatt, characteristic, BLEUtils.Notifications.DISABLED);
                gatt.disconnect();
                gatt.close();
            }

            // Only the Temperature characteristic is handled; any other UUID fails this comparison
            // and is dropped.
            thermoCharacteristic = GattCharacteristic.fromUuid(characteristic.getUuid());
            if (thermoCharacteristic == GattCharacteristic.Temperature) {

                TemperatureReading reading = TemperatureReading.fromCharacteristic(characteristic);

                if (TextUtils.isEmpty(gatt.getDevice().getName())) {
                    gatt.getDevice().getAddress();
                }

                // The reading is stored under "Temp" as the string from Gson and broadcast with
                // action "ok" in the "tempe" extra.
                Gson gson = new Gson();
                String string = gson.toJson(reading);
                PrefManager.getInstance().setString("Temp", string);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("ok");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("tempe", string);
                sendBroadcast(broadcastIntent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery turns on indications for Temperature in
            // HEALTH_THERMOMETER, which is what drives onCharacteristicChanged. A failed discovery
            // leads to nothing further here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                super.onServicesDiscovered(gatt, status);
                PrefManager.getInstance().setBoolean("CookingChillingConnectionEstablished", true);

                gatt.getServices();

                BLEUtils.setServiceNotifications(gatt, GattService.HEALTH_THERMOMETER,
                        GattCharacteristic.Temperature,
                        BLEUtils.Notifications.INDICATE);

            }
        }
    };

    @Override
    protected void onHandleIntent(Intent intent) {


        // Nothing happens without a stored address, for example when BluetoothScanService ended
        // its loop without a match writing one.
        address = PrefManager.getInstance().getStringWithDefault("Address", null);
        if (address != null) {
            try {
                LogUtils.log("MON0060 [CallbackBle] [onHandleIntent] Trying reconnect to address [ " + address + " ]");

                manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                // adapter must be assigned before the watchdog is posted, because AdapterEnabler
                // reads it from this static field.
                adapter = manager.getAdapter();
                // One watchdog at a time: it turns the adapter back on if it goes off.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.post(new AdapterEnabler());

                shouldContinue = true;
                // While BTContinue stays true, onCharacteristicChanged keeps the connection open.
                PrefManager.getInstance().setBoolean("BTContinue", true);
                BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(address);
                // On API 23+ the LE transport is requested. In both branches connectGatt runs only
                // if the device address equals the stored one, and it returns before connecting,
                // with results arriving in gattCallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        LogUtils.log("MON0065 [CallbackBle] [onHandleIntent] address const [ " + PrefManager.getInstance().getString("Address") + "]" +
                                " device address [ " + bluetoothDevice.getAddress() + " ]");
                        if (Objects.equals(PrefManager.getInstance().getString("Address"), bluetoothDevice.getAddress())) {
                            bluetoothDevice.connectGatt(getApplicationContext(), false,
                                    gattCallback, BluetoothDevice.TRANSPORT_LE);
                        }

                    } catch (Exception e) {
                        PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, true);
                        LogUtils.log("MON0060 [CallbackBle] [onHandleIntent] unable to connection to bluetooth device TRANSPORT_LE");
                    }
                } else {
                    try {
                        LogUtils.log("MON0066 [CallbackBle] [onHandleIntent] address const [ " + PrefManager.getInstance().getString("Address") + "]" +
                                " device address [ " + bluetoothDevice.getAddress() + " ]");
                        if (Objects.equals(PrefManager.getInstance().getString("Address"), bluetoothDevice.getAddress())) {
                            bluetoothDevice.connectGatt(getApplicationContext(), false,
                                    gattCallback);
                        }
                    } catch (Exception e) {
                        PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, true);
                        LogUtils.log("MON0060 [CallbackBle] [onHandleIntent] unable to connection to bluetooth device");
                    }

                }
                LogUtils.log("MON0060 [CallbackBle] [onHandleIntent] BLUETOOTH connectGatt called from CallbackBle");


            } catch (Exception e) {
                LogUtils.logWithTag("MON0060 [CallbackBle] [onHandleIntent]" + "Exception is ", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Reposts itself every 500 ms while the adapter is enabled. When it finds the adapter off, it
     * calls enable() and stops reposting, so each post from onHandleIntent restores the adapter at
     * most once.
     */
    static final class AdapterEnabler implements Runnable {


        @Override
        public void run() {
            if (!CallbackBle.adapter.isEnabled()) {
                CallbackBle.adapter.enable();
            } else {
                CallbackBle.mHandler.postDelayed(this, 500);
            }
        }
    }
}
