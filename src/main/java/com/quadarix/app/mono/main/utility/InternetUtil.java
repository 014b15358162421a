package com.quadarix.app.mono.main.utility;

import android.content.Context;

import com.quadarix.app.mono.main.models.InternetChecker;

/**
 * Whether the device has a connected network (the names its callers use for the same check).
 */
public class InternetUtil {
    private InternetUtil() {
    }

    public static boolean isConnected(Context context) {
        return InternetChecker.isConnected(context);
    }

    public static boolean isOnline(Context context) { return isConnected(context); }

    public static boolean isInternetAvailable(Context context) { return isConnected(context); }

    public static boolean isNetworkAvailable(Context context) { return isConnected(context); }
}
