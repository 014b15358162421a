package com.quadarix.app.mono.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/** Reads a characteristic's value as a T. */
public interface ValueFactory<T> {
    T readBytes(BluetoothGattCharacteristic characteristic);
}
