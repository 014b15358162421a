/*
 * Static helpers used by the Bluetooth screens: fragment navigation inside fragmentContainer, Gson
 * parsing that returns null instead of throwing, a trimmed time string, verbose logging, and
 * stopping BluetoothService. productObject is a static field that any caller can read or replace.
 */
package com.quadarix.app.mono.upgrade_ble_work.utility;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.upgrade_ble_work.ble.BluetoothService;
import com.quadarix.app.mono.utils.Constants;

import java.lang.reflect.Type;
import java.util.Date;

public class Utils {
    /**
     * To pop all fragments from back stack.
     *
     * @param activity activity whose fragments are popped
     */
    public static void popAllFragments(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // popBackStack only queues an asynchronous pop, so the entry count stays fixed during the
        // loop and one pop is queued for each entry.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }

    public static ProductObject productObject;

    /**
     * Returns null for null or empty input and when Gson fails, logging the failure message;
     * callers cast the result to the type they passed.
     */
    public static Object fromJson(String data, Type type) {
        Object object = null;
        if (data != null && !data.isEmpty()) {
            try {
                object = new Gson().fromJson(data, type);
            } catch (Exception e) {
                Utils.logDebug(e.getMessage());
            }
        }
        return object;
    }

    public static String getCurrentTimeString() {
        String currentTime = TimeUtil.getTimeFormat().format(new Date());
        int size = currentTime.length();
        // Drops the last two characters of the text TimeUtil formats; that text must be at least
        // two characters long, or substring throws.
        return currentTime.substring(0, size - 2);
    }

    /**
     * Stop BluetoothService
     */
    public static void stopBluetoothService(Context context) {
        Utils.logDebug("invokeInterruptInBLE ...");
        // The shared flag is cleared before the stop request; stopService does nothing when the
        // service isn't running.
        Constants.SERVICE_ACTIVE = false;
        Intent stopServiceIntent = new Intent(context, BluetoothService.class);
        context.stopService(stopServiceIntent);
    }

    /*
    Log type verbose
     */
    public static void logDebug(String message) {
        Log.v("DEBUG_KEY", message);
    }

    /**
     * To show a fragment in the fragment container with fade animations
     */
    public static void replaceFragment(FragmentActivity activity, Fragment fragment, boolean addtoBackStack) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        if (addtoBackStack) {
            ft.addToBackStack(null);
        }
        ft.replace(R.id.fragmentContainer, fragment);
        // commit is asynchronous and throws if it runs after the activity has saved its state;
        // with addtoBackStack false, Back does not return to the replaced fragment.
        ft.commit();
    }
}
