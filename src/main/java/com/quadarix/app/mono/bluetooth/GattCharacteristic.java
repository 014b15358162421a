package com.quadarix.app.mono.bluetooth;

import java.util.UUID;

/** GATT characteristics the app reads, by their assigned numbers. */
public enum GattCharacteristic {
    /** Temperature Measurement of the Health Thermometer service (indicated). */
    Temperature(0x2A1C);

    private final UUID uuid;

    GattCharacteristic(int shortUuid) {
        this.uuid = BLEUtils.fromShortUuid(shortUuid);
    }

    public UUID getUuid() {
        return uuid;
    }

    /** The known characteristic with this UUID, or null. */
    public static GattCharacteristic fromUuid(UUID uuid) {
        for (GattCharacteristic characteristic : values()) {
            if (characteristic.uuid.equals(uuid)) {
                return characteristic;
            }
        }
        return null;
    }
}
