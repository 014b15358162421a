/*
 * Fixed build-time answers for this flavour: storage paths, a version code and folder, two web
 * addresses, and flags that mark a production build with test, demo and logging off.
 */
package com.quadarix.app.mono.main.utility;

import android.os.Environment;

public class BuildUtil {
    private static final String RELEASE = "release";

    public static String getApkDownloadPath() {
        // Fixed APK file name in the Download folder of primary external storage.
        return Environment.getExternalStorageDirectory()+"/Download/app-primeUniversalVersion-release.apk";
    }

    public static String getUniversalVersionDirectory() {
        // The trailing slash lets callers append file names directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath()+ "/UniversalVersion/";
    }

    public static int getVersionCode() {
        // Parsed from a string literal, so it always returns the int 10.
        return Integer.parseInt("10");
    }

    public static String getVersionFolder() {
        // Ends in a slash so it can be joined to getUniversalVersionDirectory.
        return "ver-476/";

    }

    public static String getHelpCentreUrl() {

        return "https://www.company.example/help-centre/";
    }

    public static String getLiveMonitoringUrl() {

        return "https://portal.company.example/prime/index.php/dashboard/region/0/site/1220/live_monitoring";
    }

    public static boolean isTestBuild() {
        return false;
    }

    public static boolean isProductionBuild() {
        return true;
    }

    public static boolean isDemoMode() {
        return false;
    }

    public static boolean isLoggingEnabled() {
        return false;
    }

    /** Flavour flags: this universal build lets the user pick the server and client, reads
     * Bluetooth probes, and is not the task-only build. */
    public static boolean isFixedServerBuild() {
        return false;
    }

    public static boolean usesBluetoothProbe() {
        return true;
    }

    public static boolean isTaskBuild() {
        return false;
    }

}
