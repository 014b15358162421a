/*
 * Starts the app after a package install, an update or a device boot. Install and replace actions
 * open MainActivity in a new task. Boot starts TaskService, as a foreground service on Android 8
 * and later. When ReloginReboot is set, boot also sets Relogin and opens ReLoginActivity so the
 * user signs in again.
 */
package com.quadarix.app.mono.main.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.TaskService;
import com.quadarix.app.mono.main.login.ReLoginActivity;
import com.quadarix.app.mono.utils.LogUtils;

public class ReceiverBoot extends BroadcastReceiver {
    SharedPreferences preferences;


    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log("Reboot receiver");
        // Read on every broadcast from the context that is passed in.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Actions with no matching case do nothing.
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                LogUtils.log("Pacchetto aggiunto");
                Intent i =new Intent();
                i.setClass(context, MainActivity.class);
                // NEW_TASK is required because a receiver's context has no activity task to start
                // into.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;

            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case Intent.ACTION_PACKAGE_REPLACED:
                LogUtils.log("Pacchetto aggiunto 2");
                Intent i2 =new Intent();
                i2.setClass(context, MainActivity.class);
                i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i2);
                break;

            case Intent.ACTION_BOOT_COMPLETED:
                // Boot completed stuff
                Intent service = new Intent(context, TaskService.class);
                // From API 26 a background app must use startForegroundService, and the service
                // must then call startForeground promptly or the system ends it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {

                    context.startForegroundService(service);

                } else {

                    context.startService(service);
                }
                if (preferences.getBoolean("ReloginReboot", false)) {
                    // Setting Relogin here is what makes PowerConnectionReceiver send later
                    // non-connect broadcasts to the re-login screen.
                    preferences.edit().putBoolean("Relogin", true).apply();
                    LogUtils.log("Reboot");
                    Intent intentRelogin = new Intent(context, ReLoginActivity.class);
                    intentRelogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentRelogin);


                }

                break;
        }
    }
}
