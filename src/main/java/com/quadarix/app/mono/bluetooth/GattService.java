package com.quadarix.app.mono.bluetooth;

import java.util.UUID;

/** GATT services the app talks to, by their assigned numbers. */
public enum GattService {
    HEALTH_THERMOMETER(0x1809);

    private final UUID uuid;

    GattService(int shortUuid) {
        this.uuid = BLEUtils.fromShortUuid(shortUuid);
    }

    public UUID getUuid() {
        return uuid;
    }
}
