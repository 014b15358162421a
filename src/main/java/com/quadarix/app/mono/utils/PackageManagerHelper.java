/*
 * Looks up the Linux user id of an installed package by name. When the package is not found, the
 * error is logged and -1 is returned instead of thrown.
 */
package com.quadarix.app.mono.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageManagerHelper {

    private PackageManagerHelper() {
    }

    public static int getPackageUid(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // -1 stays as the result whenever the lookup fails.
        int packageUid = -1;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            packageUid = packageInfo.applicationInfo.uid;

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.debug("Exception is:"+e.getMessage());
        }

        return packageUid;
    }



}
