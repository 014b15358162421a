/*
 * Handles power-connected broadcasts and any other broadcast delivered to it. On connection it
 * clears FullCharged, opens ChargingActivity and, at most once per process, registers a static
 * listener that stores each battery level under BatteryLevel. Any other action routes the user.
 * When Relogin is set it finishes the stored main activity and opens ReLoginActivity; otherwise it
 * opens MainActivity.
 */
package com.quadarix.app.mono.main.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.quadarix.app.mono.main.BaseMainActivity;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.login.ReLoginActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;

public class PowerConnectionReceiver extends BroadcastReceiver {
    BluetoothAdapter adapter;

    IntentFilter intentFilter;

    /**
     * Static, so the battery listener is registered at most once per process no matter how many
     * receiver instances see a connection; nothing here sets it back to false.
     */
    private static boolean batteryReceiverRegistered;

    /**
     * Registered on the application context, so it outlives any single activity; it stores -1 when
     * the level extra is missing.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            LogUtils.log("lEVEL "+level);
            PrefManager.getInstance().setInt("BatteryLevel", level);

        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) {
            PrefManager.getInstance().setBoolean("FullCharged", false);
            Intent intentF = new Intent(context, ChargingActivity.class);
            context.startActivity(intentF);
            intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            if (!batteryReceiverRegistered) {
                context.getApplicationContext().registerReceiver(receiver, intentFilter);
                batteryReceiverRegistered = true;
            }



        } else
             {
            // Relogin defaults to false, so the MainActivity branch runs until something sets it.
            if (PrefManager.getInstance().getBooleanWithDefault("Relogin", false)) {

                // Nothing happens when the delivering context is already the re-login screen; when
                // it is the charging screen, that screen is finished instead of starting re-login.
                if (context instanceof ReLoginActivity) {
                    return;
                }

                if (context instanceof ChargingActivity) {
                    ((ChargingActivity) context).finish();
                    return;
                }

                Intent intent1 = new Intent(context, ReLoginActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Both the reference and its referent are checked, because the reference may be
                // unset and a weak referent may have been collected.
                if ((PrefManager.getInstance().getMainActivity() != null) && (PrefManager.getInstance().getMainActivity().get() != null)) {
                    ((BaseMainActivity) PrefManager.getInstance().getMainActivity().get()).finish();
                }
                // Dropped even when no activity was finished, so the next main activity must
                // register itself again.
                PrefManager.getInstance().clearMainActivity();

                context.startActivity(intent1);
            }

            else {

                // Skips starting MainActivity when the delivering context already is one.
                if (context instanceof MainActivity) {
                    return;
                }
                Intent intent2 = new Intent(context, MainActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent2);


            }

        }



    }

}
