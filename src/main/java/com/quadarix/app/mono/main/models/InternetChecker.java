/*
 * Checks for an active, connected network. A successful check also records the downstream
 * bandwidth and a two-level speed category in protected fields for subclasses. isConnected is a
 * static shortcut that builds a throwaway instance, so the speed values it records are discarded.
 */
package com.quadarix.app.mono.main.models;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public class InternetChecker {

    protected Context context;
    protected int downSpeed = 0;
    protected int downSpeedCategory = 0;

    public InternetChecker(Context _context) {
        context = _context;
    }

    public static boolean isConnected(Context _context) {
        InternetChecker internetChecker = new InternetChecker(_context);
        return internetChecker.isNetworkAvailable();
    }

    public boolean isNetworkAvailable() {

        if (context == null) return false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) return false;

        if (!networkInfo.isConnected()) return false;

        // Speed is updated only after every check passes; on any earlier false return, the fields
        // keep their previous values.
        updateDownSpeed(connectivityManager);

        return true;
    }

    protected void updateDownSpeed(ConnectivityManager connectivityManager) {
        NetworkCapabilities nc;
        nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

        if (nc != null) {
            downSpeed = nc.getLinkDownstreamBandwidthKbps();
        }

        // The threshold is 13400 kbps, so 20000 gives category 1 and 5000 gives 0. When the
        // capabilities are null, the last known speed, initially 0, decides.
        if (downSpeed < (1.34 * 10000)) {
            downSpeedCategory = 0;
        } else {
            downSpeedCategory = 1;
        }
    }
}
