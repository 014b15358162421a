package com.quadarix.app.mono.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * One Temperature Measurement (0x2A1C) of a Health Thermometer: a flags byte, the temperature as
 * an IEEE-11073 32-bit FLOAT, then an optional time stamp. The temperature is kept in degrees
 * Celsius. It travels as Gson JSON; an absent temperature (no value, or one of the FLOAT's special
 * codes) reads as NaN.
 */
public class TemperatureReading {
    private static final int FLAG_FAHRENHEIT = 0x01;
    private static final int FLAG_TIMESTAMP = 0x02;

    private Double temperature;
    /** The device's time stamp as "yyyy-MM-dd HH:mm:ss", or null when it sent none. */
    private String timestamp;

    public static TemperatureReading fromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return fromBytes(characteristic.getValue());
    }

    static TemperatureReading fromBytes(byte[] value) {
        TemperatureReading reading = new TemperatureReading();
        if (value == null || value.length < 5) {
            return reading;
        }
        int flags = value[0] & 0xFF;
        int mantissa = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8) | (value[3] << 16);
        int exponent = value[4];
        // 0x7FFFFE/0x800002 (+/-INFINITY), 0x7FFFFF (NaN), 0x800000 (NRes), 0x800001 (reserved)
        if (mantissa < 0x7FFFFE && mantissa > -0x7FFFFE) {
            double degrees = BigDecimal.valueOf(mantissa).scaleByPowerOfTen(exponent).doubleValue();
            reading.temperature = (flags & FLAG_FAHRENHEIT) == 0 ? degrees
                    : Math.round((degrees - 32) * 5 / 9 * 100) / 100.0;
        }
        if ((flags & FLAG_TIMESTAMP) != 0 && value.length >= 12) {
            int year = (value[5] & 0xFF) | ((value[6] & 0xFF) << 8);
            reading.timestamp = String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d",
                    year, value[7], value[8], value[9], value[10], value[11]);
        }
        return reading;
    }

    /** Degrees Celsius, NaN when the probe sent no temperature. */
    public double getTemperature() {
        return temperature == null ? Double.NaN : temperature;
    }
}
