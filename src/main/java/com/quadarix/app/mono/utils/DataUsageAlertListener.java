/*
 * Callback receiving a reached Threshold together with its DataUsage figures.
 */
package com.quadarix.app.mono.utils;

public interface DataUsageAlertListener {

    void onThresholdReached(Threshold threshold, DataUsage dataUsage);
}
