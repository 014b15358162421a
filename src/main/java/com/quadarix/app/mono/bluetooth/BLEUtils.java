package com.quadarix.app.mono.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Turns GATT notifications or indications of a characteristic on and off: the local switch
 * (setCharacteristicNotification) plus the Client Characteristic Configuration descriptor on the
 * device.
 */
public final class BLEUtils {
    /** Client Characteristic Configuration descriptor (0x2902). */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = fromShortUuid(0x2902);

    /** What the device is asked to send; each holds the value written to the CCC descriptor. */
    public enum Notifications {
        DISABLED(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE),
        INDICATE(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        final byte[] descriptorValue;

        Notifications(byte[] descriptorValue) {
            this.descriptorValue = descriptorValue;
        }
    }

    private BLEUtils() {
    }

    /** A 16-bit assigned number in the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb. */
    static UUID fromShortUuid(int shortUuid) {
        return new UUID(0x0000000000001000L | ((long) shortUuid << 32), 0x800000805f9b34fbL);
    }

    /**
     * Finds the characteristic in the discovered service and sets its notifications. Returns false
     * when the device has no such service or characteristic, or a step fails.
     */
    public static boolean setServiceNotifications(BluetoothGatt gatt, GattService service,
                                                  GattCharacteristic characteristic, Notifications notifications) {
        BluetoothGattService gattService = gatt.getService(service.getUuid());
        if (gattService == null) {
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic.getUuid());
        return gattCharacteristic != null && setCharacteristicNotification(gatt, gattCharacteristic, notifications);
    }

    /**
     * Switches local delivery of the characteristic's changes and writes the matching value to its
     * CCC descriptor. Returns false when a step fails or the characteristic has no such descriptor.
     */
    public static boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                        Notifications notifications) {
        if (!gatt.setCharacteristicNotification(characteristic, notifications != Notifications.DISABLED)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(notifications.descriptorValue);
        return gatt.writeDescriptor(descriptor);
    }
}
