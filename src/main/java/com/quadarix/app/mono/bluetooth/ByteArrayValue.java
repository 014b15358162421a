/*
 * Supplies a ValueFactory that reads a characteristic's value as raw bytes, returning whatever
 * getValue gives with no parsing or conversion.
 */
package com.quadarix.app.mono.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public class ByteArrayValue {
// ------------------------------------------------------------------------------------------------
// -- ValueFactory to read bytes from BluetoothGattCharacteristic ---------------------------------
// ------------------------------------------------------------------------------------------------

public static class Factory implements ValueFactory<byte[]> {
    @Override
    public byte[] readBytes(BluetoothGattCharacteristic characteristic) {
        return characteristic.getValue();
    }

}

}
