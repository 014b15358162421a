/*
 * Shows one of three popup dialogs at a time: a task reminder built from counts of pending tasks,
 * and two equipment-alert dialogs driven by static counters on BaseMainActivity. Each popup plays
 * a ringtone and vibrates while it is up. One shared instance keeps the current Dialog in a field,
 * and a static Ringtone is shared by every play and stop call. Callers register a listener with
 * setListener and then call showDialog; a button click reports onAction with the dialog's type, or
 * onCancel, and then stops the sound and dismisses. PrefManager settings decide auto-close timers,
 * whether sound plays, which ringtone is used and whether the device vibrates.
 */
package com.quadarix.app.mono.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseMainActivity;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.CollectionUtils;

public class CustomDialog {
    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way in and every
     * caller shares one dialog field.
     */
    private static final CustomDialog instance = new CustomDialog();
    /**
     * The dialog most recently built, or null after releaseDialog or dismissAndStop; each show
     * method checks it first so that a showing dialog is never replaced.
     */
    private Dialog dialog;
    /**
     * Static so that the static stopRingtone and the timer tasks can stop whatever sound the last
     * play call started; each play call overwrites it.
     */
    static Ringtone ringtoneManager;
    /**
     * Every button listener calls this directly, so setListener must have been called before any
     * dialog's button is clicked.
     */
    CustomDialogOnInputListener customDialogListener;

    public static CustomDialog getInstance() {
        return instance;
    }

    private CustomDialog() {

    }

    public enum AlertType {
        REMINDER,
        UN_ACTED,
        ACKNOWLEDGE

    }

    /**
     * Static accessor so that the static play and vibrate helpers can read preferences as well.
     */
    public static PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    /**
     * onAction receives the type of the dialog whose action button was pressed; onCancel takes no
     * argument, so it does not say which dialog was cancelled.
     */
    public interface CustomDialogOnInputListener {
        void onAction(AlertType alertType);
        void onCancel();
    }

    /**
     * One listener serves all three dialog types; a later call replaces the earlier listener.
     */
    public void setListener(CustomDialogOnInputListener listener) {
        customDialogListener = listener;
    }


    /**
     * Each of the three show methods returns without doing anything while a dialog is already
     * showing.
     */
    public void showDialog(Context context, AlertType alertType) {
        switch (alertType) {
            case REMINDER:
                showReminderDialog(context);
                break;
            case UN_ACTED:
                showUnactedDialog(context);
                break;
            case ACKNOWLEDGE:
                showAcknowledgeDialog(context);
                break;
        }

    }

    /**
     * To release/close dialog.
     */
    public void releaseDialog() {
        // When the application object is an Activity, dismissal is skipped while it is finishing
        // or destroyed; in every other case dismissAndStop runs.
        if (dialog != null && dialog.isShowing()) {
            MonikaApplication object = MonikaApplication.Companion.getInstance();
            if ((((Object) object) instanceof Activity)) {
                if (!((Activity) ((Object) object)).isFinishing() && !((Activity) ((Object) object)).isDestroyed()) {
                    dismissAndStop();
                }
            } else {
                dismissAndStop();
            }
        }
        // The field is cleared even when dismissal was skipped, so later show calls no longer see
        // that dialog.
        dialog = null;
    }

    /**
     * Returns an empty list when there are no tasks. Otherwise the list is filtered in place to
     * the pending tasks and returned.
     */
    protected List<TaskAndInstructionObject> getTaskList() {

        // No copy is made here before sortTaskList filters the list in place, so the same list
        // object is both returned and filtered.
        List<TaskAndInstructionObject> taskAndInstructionObjects = BaseTaskService.taskOccurrencePrimeRS.getList();
        if (taskAndInstructionObjects.isEmpty()) {
            return Collections.emptyList();
        }

        sortTaskList(taskAndInstructionObjects);
        return taskAndInstructionObjects;
    }

    /**
     * Keeps in place only the pending tasks of the list. A NullPointerException is logged and the list
     * is returned as it stands.
     */
    protected List<TaskAndInstructionObject> sortTaskList(List<TaskAndInstructionObject> taskAndInstructionObjects) {

        try {
            // CollectionUtils.filter removes, through the list's iterator, every element for which
            // isPending is false, so the list must be modifiable.
            CollectionUtils.filter(taskAndInstructionObjects, TaskAndInstructionObject::isPending);
        } catch (NullPointerException ex) {
            LogUtils.error("Exception is ", String.valueOf(ex.getMessage()));
        }
        return taskAndInstructionObjects;
    }


    private void showReminderDialog(Context context) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // The check above already found no showing dialog, so this call only clears the stored
        // reference.
        getInstance().releaseDialog();
        stopRingtone();
        LogUtils.debug("iq14: alertCustomDialog called");
        LogUtils.debug("subscribe object called alertCustomDialog");

        // count() yields a Single<Long> and blockingGet waits for it on the calling thread; a task
        // that is both new and within its active window is counted in both totals.
        int expiringCount = ((Long) Observable.fromIterable(getTaskList())
                .filter(TaskAndInstructionObject::isWithinActiveWindow)
                .count().blockingGet()).intValue();

        int newTaskCount = ((Long) Observable.fromIterable(getTaskList())
                .filter(TaskAndInstructionObject::isNew)
                .count().blockingGet()).intValue();

        // With both counts at zero no dialog is built and no sound plays.
        if (expiringCount + newTaskCount > 0) {
            StringBuilder sb = new StringBuilder();
            // New tasks go first. appendExpiringTaskCount always starts with a line separator, so
            // with 0 new and 3 expiring the message is a separator, the "there are" text, "3",
            // then the plural expiring text.
            appendNewTaskCount(context, newTaskCount, sb);
            appendExpiringTaskCount(context, expiringCount, sb);
            showTaskReminderDialog(context, sb);
        }

    }

    private void showUnactedDialog(Context context) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        getInstance().releaseDialog();
        stopRingtone();
        String unacknowledgeTitle;
        // A count of 0 shows nothing, although releaseDialog and stopRingtone have already run; 1
        // picks the singular text, and any larger count is formatted into the plural text.
        if (BaseMainActivity.alarmUnacted == 0) {
            return;
        } else if (BaseMainActivity.alarmUnacted == 1) {
            unacknowledgeTitle = ExtensionsKt.getResourceString(context, R.string.popups_1_equipment_alert);
        } else {
            unacknowledgeTitle = String.format(ExtensionsKt.getResourceString(context, R.string.popups_there_are_equipment_alerts), BaseMainActivity.alarmUnacted);

        }
        // The cast requires an Activity context, and any other Context throws ClassCastException;
        // a finishing Activity gets no dialog.
        if (((Activity) context).isFinishing()) {
            return;
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertsreminder);
        // Not cancelable, so the back key and outside touches do nothing and only the buttons or
        // the timer close it.
        dialog.setCancelable(false);
        Button action, accept;
        action = (Button) dialog
                .findViewById(R.id.btn_action);
        accept = (Button) dialog
                .findViewById(R.id.btn_cancel);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvMessage = dialog.findViewById(R.id.tv_message);

        String title = context.getResources().getString(R.string.popups_equipment_alert);
        tvTitle.setText(title);
        tvMessage.setText(unacknowledgeTitle);

        accept.setText(context.getResources().getString(R.string.popups_cancel));
        action.setText("Please Action");

        accept.setOnClickListener(v -> {

            // The listener is notified before the sound stops and the dialog closes.
            customDialogListener.onCancel();
            stopRingtone();
            dialog.dismiss();
        });

        action.setOnClickListener(v -> {

            customDialogListener.onAction(AlertType.UN_ACTED);
            stopRingtone();
            dialog.dismiss();
        });
        dialog.show();
        // When enabled, the dialog closes after autocloseAlarmTime seconds (default 15, so 15000
        // ms); it closes the dialog created here.
        if (getPrefManager().getBoolean("unactionedAutoclose", false)) {
            Timer t = new Timer();
            Dialog shown = dialog;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The ringtone is stopped only if this dialog is still up, so a sound started
                    // later by another dialog is not cut off when this one was already closed by a
                    // button.
                    if (shown.isShowing()) {
                        stopRingtone();
                    }
                    shown.dismiss();
                    // Ends the Timer's background thread after its single run.
                    t.cancel();
                }
            }, toMillis(getPrefManager().getInt("autocloseAlarmTime", 15)));
        }
        // Sound comes after show because playAlertSound only plays while the dialog is showing.
        playAlertSound(context);

    }

    private void showAcknowledgeDialog(Context context) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        getInstance().releaseDialog();
        stopRingtone();
        String UnacknowledgeTitle = "";
        // Same flow as showUnactedDialog, but driven by alarmUnackned, with a resource label on
        // the action button and a listener callback carrying ACKNOWLEDGE.
        if (BaseMainActivity.alarmUnackned == 0) {
            return;
        } else if (BaseMainActivity.alarmUnackned == 1) {
            UnacknowledgeTitle = ExtensionsKt.getResourceString(context, R.string.popups_1_equipment_alert);
        } else {
            UnacknowledgeTitle = String.format(ExtensionsKt.getResourceString(context, R.string.popups_there_are_equipment_alerts), BaseMainActivity.alarmUnackned);

        }
        if (((Activity) context).isFinishing()) {
            return;
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertsreminder);
        dialog.setCancelable(false);
        Button action, accept;
        action = (Button) dialog
                .findViewById(R.id.btn_action);
        accept = (Button) dialog
                .findViewById(R.id.btn_cancel);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvMessage = dialog.findViewById(R.id.tv_message);

        String title = context.getResources().getString(R.string.popups_equipment_alert);
        tvTitle.setText(title);
        tvMessage.setText(UnacknowledgeTitle);

        accept.setText(context.getResources().getString(R.string.popups_cancel));
        action.setText(context.getResources().getString(R.string.popups_acknowledge));


        // Cancel button listener
        accept.setOnClickListener(v -> {

            customDialogListener.onCancel();
            stopRingtone();
            dialog.dismiss();
        });

        action.setOnClickListener(v -> {

            customDialogListener.onAction(AlertType.ACKNOWLEDGE);
            stopRingtone();
            dialog.dismiss();
        });
        dialog.show();
        // Reads the same unactionedAutoclose and autocloseAlarmTime keys as the unacted dialog, so
        // one setting governs both alert dialogs.
        if (getPrefManager().getBoolean("unactionedAutoclose", false)) {
            Timer t = new Timer();
            Dialog shown = dialog;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (shown.isShowing()) {
                        stopRingtone();
                    }
                    shown.dismiss();
                    t.cancel();
                }
            }, toMillis(getPrefManager().getInt("autocloseAlarmTime", 15)));
        }
        playAlertSoundWithLog(context);

    }

    /**
     * Converts seconds to milliseconds: the default 15 becomes 15000.
     */
    private int toMillis(int i) {
        return i*1000;
    }

    private void playAlertSoundWithLog(Context context) {
        // Plays only while the dialog shows and alertsSound is on (default true). With
        // onlyPlayTasksSoundOnMain (default true), the simple name of the top activity of the
        // first running task must equal the context's class name; for example, "a.b.MainActivity"
        // is cut to "MainActivity".
        if (dialog.isShowing() && getPrefManager().getBoolean("alertsSound", true)) {
            if (getPrefManager().getBoolean("onlyPlayTasksSoundOnMain", true)) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
                String currentAct = className.substring(className.lastIndexOf('.') + 1);
                LogUtils.debug("current activity: " + currentAct);
                if (context.getClass().getSimpleName().equals(currentAct))
                    playAlertRingtone(context, getPrefManager().getString("unactionedRingtone", "Alarm Beeps"));
            } else {
                playAlertRingtone(context, getPrefManager().getString("unactionedRingtone", "Alarm Beeps"));
            }
        }
    }

    /**
     * Does nothing if no sound was ever started or if the last one has already finished.
     */
    public static void stopRingtone() {
        if (ringtoneManager != null) {
            if (ringtoneManager.isPlaying()) {
                ringtoneManager.stop();
            }
        }
    }

    /**
     * Captures the current dialog field, so it must run after the reminder dialog is assigned; it
     * closes after autocloseReminderTime seconds (default 15) when newTasksAutoclose is on.
     */
    private void scheduleReminderAutoclose() {
        if (getPrefManager().getBoolean("newTasksAutoclose", false)) {
            Timer t = new Timer();
            Dialog shown = dialog;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (shown.isShowing()) {
                        stopRingtone();
                    }
                    shown.dismiss();
                    t.cancel();
                }
            }, toMillis(getPrefManager().getInt("autocloseReminderTime", 15)));
        }
    }

    /**
     * The leading separator puts expiring tasks on their own line after the new-task text; a count
     * of 0 appends nothing.
     */
    private void appendExpiringTaskCount(Context context, int unAckCount, StringBuilder sb) {
        if (unAckCount > 0) {
            sb.append(System.getProperty("line.separator"));
            if (unAckCount == 1) {
                sb.append(ExtensionsKt.getResourceString(context, R.string.popups_1_expiring_task));
            } else {
                sb.append(ExtensionsKt.getResourceString(context, R.string.popups_1_there_are));
                sb.append(unAckCount);
                sb.append(ExtensionsKt.getResourceString(context, R.string.popups_1_expiring_tasks));
            }
        }
    }

    private void showTaskReminderDialog(Context context, StringBuilder sb) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        // The default of 1 here affects only this log line; scheduleReminderAutoclose uses 15 when
        // the key is absent.
        LogUtils.debug("iq12: getPrefInstance().getBoolean(newTasksAutoclose, false): " + getPrefManager().getBoolean("newTasksAutoclose", false));
        LogUtils.debug("iq12: getPrefInstance().getInt(autocloseReminderTime, 1): " + getPrefManager().getInt("autocloseReminderTime", 1));
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.taskreminder);
        dialog.setCancelable(false);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvMessage = dialog.findViewById(R.id.tv_message);
        Button action = (Button) dialog.findViewById(R.id.btn_action);
        Button accept = (Button) dialog.findViewById(R.id.btn_cancel);
        String title = context.getResources().getString(R.string.popups_task_reminder);
        tvTitle.setText(title);
        tvMessage.setText(sb);
        accept.setText(context.getResources().getString(R.string.popups_cancel));
        action.setText(context.getResources().getString(R.string.popups_1_view_tasks));

        action.setOnClickListener(v -> {
            customDialogListener.onAction(AlertType.REMINDER);
            stopRingtone();
            dialog.dismiss();
        });

        accept.setOnClickListener(v -> {
            customDialogListener.onCancel();
            stopRingtone();
            dialog.dismiss();
        });
        dialog.show();
        // Order matters: show first, then the timer captures the shown dialog, then the sound
        // checks that it is showing.
        scheduleReminderAutoclose();
        playTaskSound(context);
    }

    /**
     * Appends no separator, so this text starts the message; for example, 2 appends the "there
     * are" text, "2", then the plural new-task text.
     */
    private void appendNewTaskCount(Context context, int allActesdcountednumbers, StringBuilder sb) {
        if (allActesdcountednumbers > 0) {
            if (allActesdcountednumbers == 1) {
                sb.append(ExtensionsKt.getResourceString(context, R.string.popups_1_new_task));
            } else {
                sb.append(ExtensionsKt.getResourceString(context, R.string.popups_1_there_are));
                sb.append(allActesdcountednumbers);
                sb.append(ExtensionsKt.getResourceString(context, R.string.popups_1_new_tasks));
            }
        }
    }

    private void playTaskSound(Context context) {
        // Same gating as the alert sound, using the tasksSound switch and the taskReminderRingtone
        // choice.
        if (dialog.isShowing() && getPrefManager().getBoolean("tasksSound", true)) {
            if (getPrefManager().getBoolean("onlyPlayTasksSoundOnMain", true)) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
                String currentAct = className.substring(className.lastIndexOf('.') + 1);
                if (context.getClass().getSimpleName().equals(currentAct))
                    playTaskRingtone(context, getPrefManager().getString("taskReminderRingtone", "Alarm Clock Classic"));

            } else {
                playTaskRingtone(context, getPrefManager().getString("taskReminderRingtone", "Alarm Clock Classic"));
            }
        }
    }

    /**
     * Any exception while getting, configuring or starting the ringtone is logged, and vibration
     * still follows.
     */
    private static void playTaskRingtone(Context context, String ringtone) {
        try {
            ringtoneManager = RingtoneManager.getRingtone(context, getTaskRingtoneUri(context, ringtone));
            setRingtoneStream();
            ringtoneManager.play();
        } catch (Exception e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }
        vibrateForPopup(context);
    }

    private void playAlertSound(Context context) {
        if (dialog.isShowing() && getPrefManager().getBoolean("alertsSound", true)) {
            if (getPrefManager().getBoolean("onlyPlayTasksSoundOnMain", true)) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
                String currentAct = className.substring(className.lastIndexOf('.') + 1);
                if (context.getClass().getSimpleName().equals(currentAct))
                    playAlertRingtone(context, getPrefManager().getString("unactionedRingtone", "Alarm Beeps"));
            } else {
                playAlertRingtone(context, getPrefManager().getString("unactionedRingtone", "Alarm Beeps"));
            }
        }
    }

    private static void playAlertRingtone(Context context, String ringtone) {
        try {
            ringtoneManager = RingtoneManager.getRingtone(context, getAlertRingtoneUri(context, ringtone));
            setRingtoneStream();
            ringtoneManager.play();
        } catch (Exception e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }
        vibrateForPopup(context);
    }

    /**
     * A single 2000 ms buzz at default amplitude when vibrationForPopups is on (default true).
     */
    private static void vibrateForPopup(Context context) {
        if (getPrefManager().getBoolean("vibrationForPopups", true)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VibrationEffect.createOneShot(2000, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    private static Uri getAlertRingtoneUri(Context context, String ringtone) {
        Uri resUri = null;
        if (ringtone.equalsIgnoreCase("Alarm Beeps")) {
            resUri = Uri.parse
                    ("android.resource://" + context.getPackageName() + "/" + R.raw.beeps);
        } else {
            resUri = Uri.parse(ringtone);
        }
        return resUri;
    }

    private static Uri getTaskRingtoneUri(Context context, String ringtone) {
        Uri resUri = null;
        if (ringtone.equalsIgnoreCase("Alarm Clock Classic")) {
            resUri = Uri.parse
                    ("android.resource://" + context.getPackageName() + "/" + R.raw.classic);
        } else {
            resUri = Uri.parse(ringtone);
        }
        return resUri;
    }

    /**
     * Alarm usage routes playback to the alarm stream, and older releases set the stream type
     * instead; ringtoneManager must already be assigned.
     */
    private static void setRingtoneStream() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ringtoneManager.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
        } else {
            ringtoneManager.setStreamType(AudioManager.STREAM_ALARM);
        }
    }

    /**
     * Unlike dismissAndStop, this keeps the field set and leaves any sound playing.
     */
    public void dismissIfShowing() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Exceptions are swallowed, and if dismiss throws, stopRingtone is skipped; the finally block
     * clears the field in every case.
     */
    public void dismissAndStop() {
        try {
            dialog.dismiss();
            stopRingtone();
        } catch (Exception e) {

        } finally {
            dialog = null;
        }
    }

}
