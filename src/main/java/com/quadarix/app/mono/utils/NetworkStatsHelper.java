package com.quadarix.app.mono.utils;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

/**
 * NetworkStatsManager needs API 23 (M), hence the target annotation.
 */
@TargetApi(Build.VERSION_CODES.M)
public class NetworkStatsHelper {

    // 30 days in milliseconds
    private static final long MILLIS_PER_30_DAYS = 2592000000L;

    NetworkStatsManager networkStatsManager;
    int packageUid;

    /**
     * packageUid is used only by the queryDetailsForUid methods. The summary methods cover the
     * whole device.
     */
    public NetworkStatsHelper(NetworkStatsManager networkStatsManager, int packageUid) {
        this.networkStatsManager = networkStatsManager;
        this.packageUid = packageUid;
    }

    /**
     * Gets the device subscriber id when <code>subId</code> is 0 (mobile network).
     * Else returns empty string.
     *
     * @param context The context
     * @param subId   The network type, 0 for mobile
     * @return The subscriber id or empty string
     */
    private String getSubscriberId2(Context context, int subId) {
        String subscriberId = "";

        // Only subId 0 reads the subscriber id, which needs the phone-state permission. Any other
        // value yields an empty string.
        if (subId == 0 ) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                subscriberId = tm.getSubscriberId();
            } catch (SecurityException e) {
                // not readable by apps from Android 10: the device's mobile totals need no id there
                subscriberId = null;
            }

        }

        return subscriberId;
    }


    /**
     * Gets the total received bytes by mobile network from the epoch
     * to current time.
     *
     * @return The total received bytes by mobile network, or -1 on failure
     */
    public long getMobileRxBytes(Context context) {
        try {
            // A start time of 0 is the epoch, so the bucket spans all recorded history. Mobile
            // traffic is filtered by the subscriber id.
            NetworkStats.Bucket networkStats = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_MOBILE,
                    getSubscriberId2(context, 0),
                    0,
                    System.currentTimeMillis()
            );
            return networkStats.getRxBytes();

        } catch (RemoteException e) {
            // -1 tells a failed query apart from a real total of zero bytes.
            return -1;
        }

    }

    /**
     * Gets the received bytes by wifi network during the last 30 days.
     *
     * @return The received bytes by wifi network, or -1 on failure
     */
    public long getWifiMonthlyRxBytes() {
        try {
            // Wi-Fi traffic is not tied to a subscriber, so no id is passed. The window is the
            // last 30 days ending now.
            NetworkStats.Bucket networkStats = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_WIFI,
                    "",
                    System.currentTimeMillis() - MILLIS_PER_30_DAYS,
                    System.currentTimeMillis()
            );
            return networkStats.getRxBytes();

        } catch (RemoteException e) {
            return -1;
        }

    }

    /**
     * Gets the total transmitted bytes by mobile network from the epoch
     * to current time.
     *
     * @return The total transmitted bytes by mobile network, or -1 on failure
     */
    public long getMobileTxBytes(Context context) {
        try {
            NetworkStats.Bucket networkStats = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_MOBILE,
                    getSubscriberId2(context, 0),
                    0,
                    System.currentTimeMillis()
            );
            return networkStats.getTxBytes();

        } catch (RemoteException e) {
            return -1;
        }

    }

    /**
     * Gets the transmitted bytes by wifi network during the last 30 days.
     *
     * @return The transmitted bytes by wifi network, or -1 on failure
     */
    public long getWifiMonthlyTxBytes() {
        try {
            NetworkStats.Bucket networkStats = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_WIFI,
                    "",
                    System.currentTimeMillis() - MILLIS_PER_30_DAYS,
                    System.currentTimeMillis()
            );
            return networkStats.getTxBytes();

        } catch (RemoteException e) {
            return -1;
        }

    }


    /*******************************************************************************
     * methods based on queryDetailsForUid
     *******************************************************************************/

    /**
     * Gets the total received bytes by mobile network from the epoch
     * to current time and is related to a particular uid.
     *
     * @return The total received bytes by mobile network
     */
    public long getMobileRxBytesForUid(Context context) {
        // Returns a series of time buckets for this uid, which are summed below.
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(
                ConnectivityManager.TYPE_MOBILE,
                getSubscriberId2(context, 0),
                0,
                System.currentTimeMillis(),
                packageUid
        );

        // One Bucket is reused, and each getNextBucket call overwrites its fields.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long summarizedBytes = 0;
        // With no buckets the result is 0, not the -1 used by the summary methods.
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            summarizedBytes += bucket.getRxBytes();
        }
        // Releases the stats object. It must not be read after this.
        networkStats.close();
        return summarizedBytes;
    }

    /**
     * Gets the total received bytes by wifi network from the epoch
     * to current time and is related to a particular uid.
     *
     * @return The total received bytes by wifi network
     */
    public long getWifiRxBytesForUid() {
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(
                ConnectivityManager.TYPE_WIFI,
                "",
                0,
                System.currentTimeMillis(),
                packageUid
        );

        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long summarizedBytes = 0;
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            summarizedBytes += bucket.getRxBytes();
        }
        networkStats.close();
        return summarizedBytes;
    }

    /**
     * Gets the total transmitted bytes by mobile network from the epoch
     * to current time and is related to a particular uid.
     *
     * @return The total transmitted bytes by mobile network
     */
    public long getMobileTxBytesForUid(Context context) {
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(
                ConnectivityManager.TYPE_MOBILE,
                getSubscriberId2(context, 0),
                0,
                System.currentTimeMillis(),
                packageUid
        );

        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long summarizedBytes = 0;
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            summarizedBytes += bucket.getTxBytes();
        }
        networkStats.close();
        return summarizedBytes;
    }

    /**
     * Gets the total transmitted bytes by wifi network from the epoch
     * to current time and is related to a particular uid.
     *
     * @return The total transmitted bytes by wifi network
     */
    public long getWifiTxBytesForUid() {
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(
                ConnectivityManager.TYPE_WIFI,
                "",
                0,
                System.currentTimeMillis(),
                packageUid
        );

        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long summarizedBytes = 0;
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            summarizedBytes += bucket.getTxBytes();
        }
        networkStats.close();
        return summarizedBytes;
    }
}
