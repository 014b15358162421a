/*
 * Turns a bare hex device address into colon-separated form. The string is left-padded with zeros
 * to 12 characters and split into six pairs; for example, "1A2B3C4D5" becomes "00:01:A2:B3:C4:D5".
 */
package com.quadarix.app.mono.upgrade_ble_work.ble;

public class BleUtils {
    public static String formatMacAddress(String macString) {
        StringBuilder mac = new StringBuilder();
        StringBuilder nm = new StringBuilder(macString);
        while (nm.length() < 12) {
            nm.insert(0, "0");
        }
        macString = nm.toString();
        // Only the first 12 characters are read, so any longer input has its tail dropped.
        for (int i = 0; i < 12; i += 2) {
            if (i == 10) {
                mac.append(macString.substring(i, i + 2));
            } else {
                mac.append(macString.substring(i, i + 2)).append(":");
            }
        }
        return mac.toString();
    }
}
