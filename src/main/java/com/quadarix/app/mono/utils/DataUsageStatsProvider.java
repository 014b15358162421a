/*
 * Source of mobile, Wi-Fi and total data traffic byte counts.
 */
package com.quadarix.app.mono.utils;

public interface DataUsageStatsProvider {

    long getMobileBytes();
    long getWifiBytes();
    long getTotalBytes();
}
