package com.quadarix.app.mono.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Watches how much data this app sends and receives (TrafficStats counters for its uid) and tells
 * the listeners when a threshold is reached. Each threshold has its own window: it starts when the
 * cop is first built, and starts again once the threshold's period has passed or it has alerted.
 * The window starts are kept in the shared preferences named after the cop's id, so they outlive
 * the process.
 */
public class TrafficCop {
    private final SharedPreferences prefs;
    private final List<Threshold> thresholds;
    private final List<DataUsageAlertListener> listeners;
    private final int uid = Process.myUid();

    private TrafficCop(SharedPreferences prefs, List<Threshold> thresholds, List<DataUsageAlertListener> listeners) {
        this.prefs = prefs;
        this.thresholds = thresholds;
        this.listeners = listeners;
        for (int i = 0; i < thresholds.size(); i++) {
            if (!prefs.contains("bytes" + i)) {
                startWindow(i, totalBytes());
            }
        }
    }

    /**
     * Bytes this app has received since the device started (0 where the counters are not
     * available). Each reading also checks the thresholds.
     */
    public long getDownloadBytes() {
        checkThresholds();
        return Math.max(0, TrafficStats.getUidRxBytes(uid));
    }

    private long totalBytes() {
        return Math.max(0, TrafficStats.getUidRxBytes(uid)) + Math.max(0, TrafficStats.getUidTxBytes(uid));
    }

    private static long nowSeconds() {
        return SystemClock.elapsedRealtime() / 1000;
    }

    private void startWindow(int i, long bytes) {
        prefs.edit().putLong("bytes" + i, bytes).putLong("time" + i, nowSeconds()).apply();
    }

    /**
     * Measures each threshold's window and alerts the listeners when it is exceeded. The
     * counters and the clock restart with the device: a window that would start in the future
     * or above the current count starts again.
     */
    public void checkThresholds() {
        long bytes = totalBytes();
        long now = nowSeconds();
        for (int i = 0; i < thresholds.size(); i++) {
            Threshold threshold = thresholds.get(i);
            long startBytes = prefs.getLong("bytes" + i, bytes);
            long startTime = prefs.getLong("time" + i, now);
            if (bytes < startBytes || now < startTime) {
                startWindow(i, bytes);
                continue;
            }
            DataUsage usage = new DataUsage(bytes - startBytes, (int) (now - startTime));
            if (threshold.isExceeded(usage)) {
                for (DataUsageAlertListener listener : listeners) {
                    listener.onThresholdReached(threshold, usage);
                }
                startWindow(i, bytes);
            } else if (usage.seconds >= threshold.seconds) {
                startWindow(i, bytes);
            }
        }
    }

    public static class Builder {
        private final List<Threshold> thresholds = new ArrayList<>();
        private final List<DataUsageAlertListener> listeners = new ArrayList<>();

        public Builder addThreshold(Threshold threshold) {
            thresholds.add(threshold);
            return this;
        }

        /**
         * A further threshold, watched in its own window beside the first.
         */
        public Builder addExtraThreshold(Threshold threshold) {
            return addThreshold(threshold);
        }

        public Builder setAlertListeners(DataUsageAlertListener... alertListeners) {
            listeners.clear();
            listeners.addAll(Arrays.asList(alertListeners));
            return this;
        }

        /**
         * The id names the preferences that keep the windows; two cops with one id share them.
         */
        public TrafficCop build(String id, Context context) {
            SharedPreferences prefs = context.getSharedPreferences("TrafficCop_" + id, Context.MODE_PRIVATE);
            return new TrafficCop(prefs, new ArrayList<>(thresholds), new ArrayList<>(listeners));
        }
    }
}
