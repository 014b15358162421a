package com.quadarix.app.mono.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The probe's Temperature Measurement as it sends it, the calibration offset the display adds, and the probe address the scan matches. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureReadingTest {

    @Test
    public void theMeasurementIsReadInCelsius() {
        // Celsius, mantissa -1234, exponent -2: -12.34 °C
        assertEquals(-12.34, TemperatureReading.fromBytes(new byte[]{0x00, 0x2E, (byte) 0xFB, (byte) 0xFF, (byte) 0xFE}).getTemperature(), 1e-9);
        // Fahrenheit flag, 1652 x 10^-1 = 165.2 °F = 74 °C
        assertEquals(74.0, TemperatureReading.fromBytes(new byte[]{0x01, 0x74, 0x06, 0x00, (byte) 0xFF}).getTemperature(), 1e-9);
        // the FLOAT's NaN code, and a value too short to hold one
        assertTrue(Double.isNaN(TemperatureReading.fromBytes(new byte[]{0x00, (byte) 0xFF, (byte) 0xFF, 0x7F, 0x00}).getTemperature()));
        assertTrue(Double.isNaN(TemperatureReading.fromBytes(new byte[]{0x00, 0x01}).getTemperature()));
    }

    @Test
    public void theDisplayAddsTheProbesOffset() {
        TestHost.serverSettings();
        PrefManager.getInstance().putFloat("handprobe_offset", -0.4f);
        TemperatureDisplay display = new TemperatureDisplay(RuntimeEnvironment.getApplication());
        assertTrue(Double.isNaN(display.getTemperature()));
        display.setTemperature(TemperatureReading.fromBytes(new byte[]{0x00, 0x2A, 0x00, 0x00, 0x00}));
        assertEquals(41.6, display.getTemperature(), 1e-9);
    }

    @Test
    public void theStoredAddressIsMatchedInTheScansForm() {
        assertEquals("A4:C1:38:00:00:01", BluetoothScanService.formatAddress("A4C138000001"));
        assertEquals("00:00:38:00:00:01", BluetoothScanService.formatAddress("38000001"));
    }
}
