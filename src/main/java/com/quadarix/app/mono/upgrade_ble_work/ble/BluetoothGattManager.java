/*
 * Process-wide lazy singleton that holds one BluetoothGatt handle, so the service and other
 * components read and write the same connection object.
 */
package com.quadarix.app.mono.upgrade_ble_work.ble;

import android.bluetooth.BluetoothGatt;

public class BluetoothGattManager {
    private static BluetoothGattManager instance;
    private BluetoothGatt bluetoothGatt;

    private BluetoothGattManager() {
    }

    /**
     * synchronized keeps concurrent first calls from creating two instances.
     */
    public static synchronized BluetoothGattManager getInstance() {
        if (instance == null) {
            instance = new BluetoothGattManager();
        }
        return instance;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt gatt) {
        this.bluetoothGatt = gatt;
    }
}
