package com.quadarix.app.mono.bluetooth;

import android.bluetooth.BluetoothGattCallback;

/** The GATT callback CallbackBle extends; the callbacks it does not override do nothing. */
public abstract class TimeoutGattCallback extends BluetoothGattCallback {
}
