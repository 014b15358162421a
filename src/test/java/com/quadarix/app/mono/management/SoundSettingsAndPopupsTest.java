package com.quadarix.app.mono.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseMainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.alarm_settings.SoundSettingsActivity;
import com.quadarix.app.mono.utils.CustomDialog;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Popup, sound and reminder settings and the popups that read them. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsAndPopupsTest {

    @Test
    public void settingsAreStoredWithNoDeviceRingtones() throws Exception {
        SoundSettingsActivity screen = Robolectric.buildActivity(SoundSettingsActivity.class, ManagementTagsTest.menuEntry(3)).setup().get();
        TestHost.waitFor(() -> screen.findViewById(R.id.txtspinnerloading2).getVisibility() == View.GONE);
        BaseSearchSpinner alarms = screen.findViewById(R.id.spinnersounds2);
        assertEquals(View.VISIBLE, alarms.getVisibility());
        assertEquals("Alarm Beeps", alarms.getText().toString());

        ((CheckBox) screen.findViewById(R.id.checkBoxUnactionedAutoclose)).setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editText2s).getVisibility());
        ((EditText) screen.findViewById(R.id.editText2s)).setText("3");
        ((CheckBox) screen.findViewById(R.id.checkBoxViration)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.checkBox7b)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.checkBoxNewTasksAutoclose)).setChecked(true);
        ((EditText) screen.findViewById(R.id.editText2t)).setText("20");
        alarms.setSelection(0);

        PrefManager prefs = PrefManager.getInstance();
        assertTrue(prefs.getBoolean("unactionedAutoclose", false));
        assertEquals(3, prefs.getInt("autocloseAlarmTime", 15));
        assertFalse(prefs.getBoolean("vibrationForPopups", true));
        assertFalse(prefs.getBoolean("tasksSound", true));
        assertTrue(prefs.getBoolean("newTasksAutoclose", false));
        assertEquals(20, prefs.getInt("autocloseReminderTime", 15));
        assertEquals("Alarm Beeps", prefs.getString("unactionedRingtone", ""));
        assertEquals(0, prefs.getInt("unactionedRingtoneIndex", -1));
    }

    @Test
    public void equipmentPopupPlaysTheChosenToneVibratesAndClosesItself() throws Exception {
        PrefManager prefs = PrefManager.getInstance();
        prefs.putBoolean("onlyPlayTasksSoundOnMain", false);
        prefs.putString("unactionedRingtone", "Alarm Beeps");
        prefs.putBoolean("unactionedAutoclose", true);
        prefs.putInt("autocloseAlarmTime", 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseMainActivity.alarmUnacted = 2;
        CustomDialog.getInstance().releaseDialog();
        CustomDialog.getInstance().showDialog(activity, CustomDialog.AlertType.UN_ACTED);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(String.format(activity.getString(R.string.popups_there_are_equipment_alerts), 2), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // vibration is on by default, as the settings screen shows it
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        TestHost.waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void autocloseOfAnOldPopupLeavesTheNewOneOpen() throws Exception {
        PrefManager prefs = PrefManager.getInstance();
        prefs.putBoolean("onlyPlayTasksSoundOnMain", false);
        prefs.putBoolean("unactionedAutoclose", true);
        prefs.putInt("autocloseAlarmTime", 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseMainActivity.alarmUnacted = 1;
        CustomDialog.getInstance().releaseDialog();
        CustomDialog.getInstance().showDialog(activity, CustomDialog.AlertType.UN_ACTED);
        Dialog first = ShadowDialog.getLatestDialog();
        CustomDialog.getInstance().releaseDialog();
        prefs.putBoolean("unactionedAutoclose", false);
        BaseMainActivity.alarmUnackned = 1;
        CustomDialog.getInstance().showDialog(activity, CustomDialog.AlertType.ACKNOWLEDGE);
        Dialog second = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> !first.isShowing());   // the first one closes itself after its second
        assertTrue(second.isShowing());
    }
}
