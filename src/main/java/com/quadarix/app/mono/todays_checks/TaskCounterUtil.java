/*
 * Decides where to send the user when today's checks start, based on which prime task occurrences
 * are inside their task window right now. startTaskSelection reloads and scans the list, counting
 * in-window tasks and collecting their distinct area codes and procedure names.
 * handleTaskSelection then chooses: a no-tasks message, the single task, the single area, or
 * several areas, where NFC scanning or the area list takes over. Along the way it writes
 * SingleTask, SingleArea, SingleProcedure, AreaCodePrime and Procedure to PrefManager. Nothing
 * happens on a device without a Bluetooth adapter.
 */
package com.quadarix.app.mono.todays_checks;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Toast;

import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.DailyTaskFunction;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage;

import java.util.ArrayList;
import java.util.List;

public class TaskCounterUtil {

    /**
     * taskCounter and taskAndInstructionObject are starting values: the count is added to, and the
     * task becomes the last in-window task, or stays as passed if none is found. Starting at 0
     * with in-window tasks in areas A, A and B gives a count of 3 and areas [A, B], which leads to
     * routeToAreaOrScan.
     */
    public static void startTaskSelection(Activity activity, int taskCounter, TaskAndInstructionObject taskAndInstructionObject, DailyTaskFunction dailyTaskFunction) {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }

        BaseTaskService.invalidateTaskOccurrenceCaches();

        List<TaskAndInstructionObject> taskAndInstructionObjectList = BaseTaskService.taskOccurrencePrimeRS.getItems();

        ArrayList<String> listArea = new ArrayList<>();
        ArrayList<String> listProcedure = new ArrayList<>();

        // An empty list shows this method's own toast; a non-empty list with nothing in window
        // reaches handleTaskSelection with the count unchanged.
        if (taskAndInstructionObjectList.size() > 0) {

            if (taskAndInstructionObjectList != null)
                for (TaskAndInstructionObject task : taskAndInstructionObjectList) {
                    if (task.isWithinTaskWindow()) {
                        if (!listArea.contains(task.getAreaCode())) {
                            listArea.add(task.getAreaCode());
                        }
                        if (!listProcedure.contains(task.getProcedureName())) {
                            listProcedure.add(task.getProcedureName());
                        }
                        taskCounter++;
                        taskAndInstructionObject = task;
                    }
                }
            handleTaskSelection(activity, taskAndInstructionObject, taskCounter, dailyTaskFunction, listArea, listProcedure, mBluetoothAdapter);
        } else
            Toast.makeText(activity, "No tasks are currently available.", Toast.LENGTH_LONG).show();
    }

    private static void handleTaskSelection(Activity activity, TaskAndInstructionObject taskAndInstructionObject, int taskCounter, DailyTaskFunction dailyTaskFunction, ArrayList<String> listArea, ArrayList<String> listProcedure, BluetoothAdapter mBluetoothAdapter) {
        if (taskCounter == 0) {
            // No tasks available
            dailyTaskFunction.showNoTasksToast();
        } else if (taskCounter == 1) {
            // Launch directly into the single task
            mBluetoothAdapter.enable();
            // Only AreaCodePrime and Procedure come from the single task; SingleArea and
            // SingleProcedure keep whatever values they had before.
            getPrefs().setBoolean("SingleTask", true);
            getPrefs().setString("AreaCodePrime", taskAndInstructionObject.getAreaCode());
            getPrefs().setString("Procedure", taskAndInstructionObject.getProcedureName());
            Intent tasksInAreaActivity = new Intent(activity, TodayTaskSelectTaskActivity.class);
            activity.startActivity(tasksInAreaActivity);
        } else {
            // Multiple tasks available
            mBluetoothAdapter.enable();
            // All three flags are reset first so values from an earlier run do not carry over; the
            // branches below set only the ones that apply.
            getPrefs().setBoolean("SingleTask", false);
            getPrefs().setBoolean("SingleArea", false);
            getPrefs().setBoolean("SingleProcedure", false);

            if (listArea.size() == 1) {
                getPrefs().setBoolean("SingleArea", true);
                getPrefs().setString("AreaCodePrime", listArea.get(0) );
                routeToProcedureOrTask(activity, listProcedure);
            } else {
                routeToAreaOrScan(activity, dailyTaskFunction, listProcedure);
            }
        }
    }

    /**
     * Reached only when every in-window task shares one area; one procedure there opens the task
     * list directly, and more than one opens the procedure list.
     */
    private static void routeToProcedureOrTask(Activity activity, ArrayList<String> listProcedure) {
        if (listProcedure.size() == 1) {
            getPrefs().setBoolean("SingleProcedure", true);
            getPrefs().setString("Procedure", listProcedure.get(0));
            Intent tasksInAreaActivity = new Intent(activity, TodayTaskSelectTaskActivity.class);
            activity.startActivity(tasksInAreaActivity);
        } else {
            // show tasks grouped by procedure title.
            Intent tasksInAreaActivity = new Intent(activity, TodayTaskSelectProcedureActivity.class);
            activity.startActivity(tasksInAreaActivity);
        }
    }

    /**
     * With several areas, a single procedure is still stored, but the user must pick an area: by
     * NFC scan when ScanAreaNFCActivated is true (default false), and from the area list
     * otherwise.
     */
    private static void routeToAreaOrScan(Activity activity, DailyTaskFunction dailyTaskFunction, ArrayList<String> listProcedure) {
        // If there's only one procedure available store it in the preferences
        if (listProcedure.size() == 1) {
            getPrefs().setBoolean("SingleProcedure", true);
            getPrefs().setString("Procedure", listProcedure.get(0));
        }
        if (getPrefs().getBooleanWithDefault("ScanAreaNFCActivated", false)) {
            dailyTaskFunction.openScanNfcTask();
        } else {
            Intent i = new Intent(activity, TodayTaskSelectAreaPage.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(i);
        }
    }

    private static PrefManager getPrefs() {
        return PrefManager.getInstance();
    }

}
