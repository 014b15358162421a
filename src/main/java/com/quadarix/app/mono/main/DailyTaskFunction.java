/*
 * Holds a Context so callers can show a fixed "no tasks" toast or open the ScanNfcPrimeTask
 * screen.
 */
package com.quadarix.app.mono.main;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quadarix.app.mono.todays_checks.ScanNfcPrimeTask;

public class DailyTaskFunction {

    Context context;

    public DailyTaskFunction(Context context) {
        this.context = context;
    }

    public void showNoTasksToast() {
        Toast.makeText(context, "No tasks are currently available.", Toast.LENGTH_LONG).show();
    }

    public void openScanNfcTask() {
        Intent intent = new Intent(context, ScanNfcPrimeTask.class);
        // Starting an activity without FLAG_ACTIVITY_NEW_TASK needs an Activity context here.
        context.startActivity(intent);
    }

}
