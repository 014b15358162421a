/*
 * Foreground service that keeps a BLE GATT link to the saved probe address and relays connection
 * events and temperature readings to a ResultReceiver. The sequence is onStartCommand (receiver
 * and flags), then initialize (BluetoothManager), then connect. The callback then discovers
 * services after connecting, enables temperature indications, and serializes each reading to JSON.
 * On disconnect it retries through reconnect until the static counter reaches three. The GATT
 * handle is mirrored into BluetoothGattManager at each change, and the Constants flags coordinate
 * state across components.
 */
package com.quadarix.app.mono.upgrade_ble_work.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BLEUtils;
import com.quadarix.app.mono.bluetooth.GattCharacteristic;
import com.quadarix.app.mono.bluetooth.GattService;
import com.quadarix.app.mono.bluetooth.TemperatureReading;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.utility.LogUtils;
import com.quadarix.app.mono.utils.Constants;

import com.google.gson.Gson;

public class BluetoothService extends Service {
    private final IBinder binder = new LocalBinder();
    ResultReceiver resultReceiver;
    BluetoothGatt bluetoothGatt;
    /**
     * Static, so the count survives across service instances. It is reset to 0 on each successful
     * connect and on each onStartCommand; reconnect gives up once it reaches 3.
     */
    public static int ATTEPT_RECONNECTION = 0;
    private BluetoothGattManager bluetoothGattManager;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.logDebug("BluetoothService onConnectionStateChange newState " + newState + " status " + status);

            // Every state change publishes the callback's gatt object, even on disconnect.
            bluetoothGattManager.setBluetoothGatt(gatt);


            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.logDebug("BluetoothService BluetoothGattCallback connected ");
                // Service discovery waits 1000 ms on the main looper and is skipped if initialize
                // never set bluetoothManager.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (bluetoothManager == null) {
                        LogUtils.logDebug("BluetoothService bluetoothManager null ");
                        return;
                    }
                    gatt.discoverServices();
                }, 1000);
                broadcastAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                ATTEPT_RECONNECTION = 0;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.logDebug("BluetoothService BluetoothGattCallback disconnected ");
                // A clean disconnect during an intentional teardown (GATT_DISCONNECTING set) only
                // reports the killed action. Otherwise it records the time, counts one attempt and
                // retries after 5 s.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtils.logDebug("Disconnected successfully");
                    if (Constants.GATT_DISCONNECTING) {
                        broadcastAction("com.example.bluetooth.ACTION_GATT_DISCONNECTED_KILLED");

                    } else {
                        broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                        PrefManager.getInstance().setLong("previousTime", System.currentTimeMillis());
                        ATTEPT_RECONNECTION++;
                        new Handler(Looper.getMainLooper()).postDelayed(BluetoothService.this::reconnect, 5000);
                    }
                } else {
                    // An error status disconnects the link and throttles retries using the last
                    // disconnect time stored in preferences, where 0 is treated as no earlier
                    // disconnect.
                    LogUtils.logDebug("Disconnected with status: " + status);
                    gatt.disconnect();
                    long previousTime = PrefManager.getInstance().getLong("previousTime");

                    // Initialize previousTime if it's the first occurrence
                    if (previousTime == 0) {
                        PrefManager.getInstance().setLong("previousTime", System.currentTimeMillis());

                        ATTEPT_RECONNECTION++;
                        new Handler(Looper.getMainLooper()).postDelayed(BluetoothService.this::reconnect, 5000);


                    } else {
                        // Calculate the time difference between now and the previous occurrence
                        long nowTime = System.currentTimeMillis();
                        // Integer division truncates, so 9999 ms counts as 9 seconds.
                        long timeDifferenceSeconds = (nowTime - previousTime) / 1000;

                        // Log the time difference
                        LogUtils.logDebug("Disconnected timeDifferenceSeconds " + timeDifferenceSeconds);


                        // A disconnect under 10 s after the previous one retries after 5 s without
                        // counting an attempt. A later one counts and reconnects at once: for
                        // example, 30 s apart with the counter at 1 gives 2 and an immediate
                        // connect.
                        if (timeDifferenceSeconds < 10) {
                            new Handler(Looper.getMainLooper()).postDelayed(BluetoothService.this::reconnect, 5000);

                        } else {
                            ATTEPT_RECONNECTION++;
                            reconnect();
                        }


                        PrefManager.getInstance().setLong("previousTime", nowTime);
                    }
                    // Broadcast the disconnection
                    broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");

                }
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.logDebug("BluetoothService onServicesDiscovered : " + status);
            // After a successful discovery, indications are turned on for the Temperature
            // characteristic of the Health Thermometer service.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                super.onServicesDiscovered(gatt, status);
                broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                Object clientConfigUuid = BLEUtils.CLIENT_CHARACTERISTIC_CONFIG_UUID;
                BLEUtils.setServiceNotifications(bluetoothGatt, GattService.HEALTH_THERMOMETER,
                        GattCharacteristic.Temperature, BLEUtils.Notifications.INDICATE);


            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtils.logDebug("BluetoothService onCharacteristicRead : " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Set before relaying, so the flag is already true when the receiver gets the
                // reading.
                Constants.GATT_DATA_RECEIVED = true;
                broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtils.logDebug("BluetoothService onCharacteristicChanged : ");
            Constants.GATT_DATA_RECEIVED = true;
            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);

        }
    };

    /**
     * Sends result code 1 with just the action string; the call does nothing until onStartCommand
     * has supplied a receiver.
     */
    private void broadcastAction(String action) {
        LogUtils.logDebug("BluetoothService broadcastUpdate action  " + action);
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            resultReceiver.send(1, bundle);
        }
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic c) {
        Intent intent = new Intent(action);
        // Kept so both disconnect methods can turn off notifications on the last characteristic
        // that delivered data.
        this.bluetoothGattCharacteristic = c;
        // Temperature readings are passed on as JSON.
        LogUtils.logDebug("broadcastUpdate Called with action:" + action);

        // Only Temperature characteristics are relayed. The reading is serialized with Gson, saved
        // as "Temp" and sent to the receiver with the action.
        if (GattCharacteristic.fromUuid(c.getUuid()) == GattCharacteristic.Temperature) {
            TemperatureReading r = TemperatureReading.fromCharacteristic(c);
            String tempe = new Gson().toJson(r);
            PrefManager.getInstance().setString("Temp", tempe);
            intent.putExtra("tempe", tempe);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", String.valueOf(r.getTemperature()));
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("action", action);
                bundle.putString("tempe", tempe);
                resultReceiver.send(1, bundle);
            }


        }
    }

    /**
     * Does nothing until initialize has run. With the counter below 3 it connects again; at 3 or
     * more it reports the killed action instead.
     */
    private void reconnect() {
        LogUtils.logDebug("BluetoothService reconnect " + ATTEPT_RECONNECTION);
        if (bluetoothManager == null) {
            LogUtils.logDebug("BluetoothService bluetoothManager null ");
            return;
        }
        if (ATTEPT_RECONNECTION < 3) {
            connect();
        } else {
            broadcastAction("com.example.bluetooth.ACTION_GATT_DISCONNECTED_KILLED");
        }

    }

    /**
     * Builds the low-importance channel that Android 8.0 and later require before the foreground
     * notification can be posted.
     */
    private void startForegroundNotification() {
        String channelId = "probe.connecting";
        String channelName = "MyBackgroundService";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentTitle("Bluetooth service is running");
        notificationBuilder.setSmallIcon(R.drawable.probe_icon_2022);
        notificationBuilder.setPriority(NotificationManager.IMPORTANCE_MIN);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();


        // Entering the foreground right from onCreate keeps the service running while the app is
        // in the background.
        startForeground(2, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logDebug("BluetoothService onCreate ");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothGattManager = BluetoothGattManager.getInstance();
        bluetoothGatt = bluetoothGattManager.getBluetoothGatt();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            startForeground(1, new Notification());
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logDebug("BluetoothService onStartCommand " + intent);


        // A sticky restart delivers a null intent
        if (intent != null) {
            // A non-null intent replaces the receiver; with a null intent the current field value
            // is kept.
            resultReceiver = (ResultReceiver) intent.getParcelableExtra("resultReceiver");
        }

        // Each start re-arms the service: connects are allowed again, teardown mode is cleared and
        // the retry count resets.
        Constants.SERVICE_ACTIVE = true;
        Constants.GATT_DISCONNECTING = false;
        ATTEPT_RECONNECTION = 0;

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * Returns false unless initialize succeeded and SERVICE_ACTIVE is true. The target address
     * comes from the "BleSet" preference, run through formatMacAddress.
     */
    public boolean connect() {
        LogUtils.logDebug("BluetoothService connect SERVICE_ACTIVE " + Constants.SERVICE_ACTIVE);




        if (bluetoothManager == null) {
            return false;
        }

        if(!Constants.SERVICE_ACTIVE){
            return false;
        }

        String addressBle = BleUtils.formatMacAddress(PrefManager.getInstance().getStringWithDefault("BleSet", ""));
        LogUtils.logDebug("BluetoothService connect addressBle " + addressBle);

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address, rather than returning null.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(addressBle);
        if (device == null) {
            return false;
        }
        // previously connected device.  Try to reconnect.
        if (bluetoothGatt != null) {
            // A link that is already connected or connecting is left alone. Any other state closes
            // the old handle first, so two GATT clients are never open to the device.
            int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) {
                LogUtils.logDebug("BluetoothService connect getConnectionState " + state);
                return true;
            } else {
                LogUtils.logDebug("BluetoothService connect getConnectionState " + state);
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
                bluetoothGattManager.setBluetoothGatt(null);
            }


        }

        LogUtils.logDebug("BluetoothService connect  devices size ..." + bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size());


        // Connects directly (autoConnect false) over the LE transport and publishes the new handle
        // before the callback fires.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        bluetoothGattManager.setBluetoothGatt(bluetoothGatt);
        return true;
    }


    /**
     * Full shutdown: blocks further connects, disables notifications, then waits 500 ms before
     * disconnecting and closing. The handle is cleared both here and in the shared manager.
     */
    public void disconnectAndClose() {
        LogUtils.logDebug("BluetoothService disconnect  ");
        Constants.SERVICE_ACTIVE = false;
        Constants.GATT_DATA_RECEIVED = false;
        if (this.bluetoothGatt == null) {

            return;
        }

        if (bluetoothGattCharacteristic != null) {
            BLEUtils.setCharacteristicNotification(bluetoothGatt, bluetoothGattCharacteristic, BLEUtils.Notifications.DISABLED);
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (bluetoothGatt == null) {
                return;
            }
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
            bluetoothGattManager.setBluetoothGatt(null);

        }, 500);

    }

    /**
     * Announces the disconnect and blocks connects, but only calls disconnect without close. The
     * handle stays set, so the callback still reports the state change.
     */
    public void disconnectGatt() {
        LogUtils.logDebug("BluetoothService disconnect  ");
        broadcastAction("com.example.bluetooth.ACTION_GATT_DISCONNECTING");
        Constants.SERVICE_ACTIVE = false;

        if (this.bluetoothGatt == null) {

            return;
        }

        if (bluetoothGattCharacteristic != null) {
            BLEUtils.setCharacteristicNotification(bluetoothGatt, bluetoothGattCharacteristic, BLEUtils.Notifications.DISABLED);
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (bluetoothGatt == null) {
                return;
            }
            bluetoothGatt.disconnect();

        }, 500);

    }


    /**
     * Must succeed before connect or reconnect can act, since both return early without
     * bluetoothManager. The adapter checked here was taken in onCreate.
     */
    public boolean initialize(Context context) {
        LogUtils.logDebug("BluetoothService initialize ");


        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            LogUtils.logDebug("BluetoothService bluetoothManager null ");
            return false;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            LogUtils.logDebug("BluetoothService bluetoothAdapter null ");
            return false;
        }

        return true;
    }

    /**
     * Returned from onBind so that in-process clients can call connect, initialize and the
     * disconnect methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }


}
