/*
 * Reports a reached data usage threshold by writing the usage description to the Android error log
 * under a fixed tag.
 */
package com.quadarix.app.mono.utils;

import android.util.Log;

public class LogDataUsageAlertListener implements DataUsageAlertListener {

    private static final String TAG = "DataUsageWarning";

    private String tagString = TAG;

    @Override
    public void onThresholdReached(Threshold threshold, DataUsage usage) {
        Log.e(tagString, usage.describe());
    }
}
