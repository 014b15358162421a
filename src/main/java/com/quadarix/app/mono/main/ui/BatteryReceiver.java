/*
 * Turns each battery broadcast into a charge percentage and a plugged-in flag, and logs a charging
 * start or stop event through FirebaseUtil. It then tells the listener passed at construction
 * whether the battery is full while charging, calling it with true or false on every broadcast.
 */
package com.quadarix.app.mono.main.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.quadarix.app.mono.todays_checks.FirebaseUtil;

public class BatteryReceiver extends BroadcastReceiver {
    Context aContext;
    FullBatteryListener fullBatteryListener;

    public BatteryReceiver(FullBatteryListener fullBatteryListener, Context con) {
        this.aContext = con;
        this.fullBatteryListener = fullBatteryListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // get battery percentage
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale times 100, truncated: level 57 on scale 100 gives 57, and level 199 on
        // scale 200 gives 99, not 100.
        int batteryPct = (int) ((level / (float) scale) * 100);

        // is plugged into AC or USB
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC and USB count as charging; any other plugged value, including the -1 default for
        // a missing extra, counts as not charging.
        boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC
                || status == BatteryManager.BATTERY_PLUGGED_USB;

        if (isCharging) {
            FirebaseUtil.logDockScreenEvent("ChargingStart__BatteryPercentage__" + batteryPct);

        } else {
            FirebaseUtil.logDockScreenEvent("ChargingStopped__BatteryPercentage__" + batteryPct);
        }

        // Full needs exactly 100 while on AC or USB, so 100 while unplugged reports false.
        if (batteryPct == 100 && isCharging) {
            Log.d("FullCharged__", batteryPct + "");
            fullBatteryListener.onFullBatteryChanged(true);
            FirebaseUtil.logDockScreenEvent("FullCharged__" + batteryPct);
        } else {
            Log.d("MYBATTTERY", batteryPct + "");
            fullBatteryListener.onFullBatteryChanged(false);
        }

    }
}
