/*
 * Writes debug messages to Android's verbose log under the DEBUG_KEY tag.
 */
package com.quadarix.app.mono.upgrade_ble_work.utility;

import android.util.Log;

public class LogUtils {

    /*
    Log type verbose
     */
    public static void logDebug(String message) {
        Log.v("DEBUG_KEY", message);
    }
}
