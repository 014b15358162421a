/*
 * Covers the sound and popup settings screen and the alert popups that read what it stores. The
 * settings screen is opened through the management menu's fourth entry, and the tests check that
 * each change lands in PrefManager straight away. The tests then read those values back, either by
 * reopening the screen or by showing CustomDialog popups. DeviceTones plays the part of the media
 * store's ringtone list when a test registers it under the "media" authority. Popup state lives in
 * the CustomDialog singleton and in BaseMainActivity's static counters, so each popup test
 * releases any earlier dialog before showing a new one.
 */
package com.quadarix.app.mono.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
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
import com.quadarix.app.mono.upgrade_ble_work.Ble;
import com.quadarix.app.mono.utils.CustomDialog;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Popup, sound and reminder settings and the popups that read them. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsAndPopupsTest {

    @Test
    public void settingsAreStoredWithNoDeviceRingtones() throws Exception {
        // Without DeviceTones registered, the spinner offers only the app's own tones, and "Alarm
        // Beeps" is shown first.
        SoundSettingsActivity screen = Robolectric.buildActivity(SoundSettingsActivity.class, ManagementTagsTest.menuEntry(3)).setup().get();
        // The sound lists load in the background. Once their loading label is GONE, the spinner
        // holds its entries.
        TestHost.waitFor(() -> screen.findViewById(R.id.txtspinnerloading2).getVisibility() == View.GONE);
        BaseSearchSpinner alarms = screen.findViewById(R.id.spinnersounds2);
        assertEquals(View.VISIBLE, alarms.getVisibility());
        assertEquals("Alarm Beeps", alarms.getText().toString());

        ((CheckBox) screen.findViewById(R.id.checkBoxUnactionedAutoclose)).setChecked(true);
        // The autoclose seconds field becomes visible only once the checkbox is ticked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editText2s).getVisibility());
        ((EditText) screen.findViewById(R.id.editText2s)).setText("3");
        ((CheckBox) screen.findViewById(R.id.checkBoxViration)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.checkBox7b)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.checkBoxNewTasksAutoclose)).setChecked(true);
        ((EditText) screen.findViewById(R.id.editText2t)).setText("20");
        alarms.setSelection(0);

        PrefManager prefs = PrefManager.getInstance();
        // The test never clicks a save button, so these asserts show that each change is written
        // as it happens. Every default differs from the expected value, for example 15 against 3,
        // so a value that was never written would fail.
        assertTrue(prefs.getBoolean("unactionedAutoclose", false));
        assertEquals(3, prefs.getInt("autocloseAlarmTime", 15));
        assertFalse(prefs.getBoolean("vibrationForPopups", true));
        assertFalse(prefs.getBoolean("tasksSound", true));
        assertTrue(prefs.getBoolean("newTasksAutoclose", false));
        assertEquals(20, prefs.getInt("autocloseReminderTime", 15));
        assertEquals("Alarm Beeps", prefs.getString("unactionedRingtone", ""));
        // Index 0 is the entry chosen above, and the default of -1 would show that nothing was
        // stored.
        assertEquals(0, prefs.getInt("unactionedRingtoneIndex", -1));
    }

    /** The device's own ringtones as the media store lists them (the system's part): Bells and Chimes. */
    public static class DeviceTones extends ContentProvider {
        static final String[] TITLES = {"Bells", "Chimes"};

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(projection);
            // A single tone's URI has four path segments after the authority, such as
            // internal/audio/media/1. The list URI internal/audio/media has three.
            boolean one = uri.getPathSegments().size() > 3;   // a single tone's title
            // Rows are produced only for the "internal" volume. Any other volume gets an empty
            // cursor with the requested columns.
            for (int id = 1; uri.getPathSegments().get(0).equals("internal") && id <= TITLES.length; id++) {
                // For a single-tone query, every id other than the last path segment is skipped,
                // so ".../media/2" returns only Chimes.
                if (one && !uri.getLastPathSegment().equals(String.valueOf(id))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = projection[i].equals("_id") ? id : i == 2 ? "content://media/internal/audio/media" : TITLES[id - 1];
                rows.addRow(row);
            }
            return rows;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * This opens the settings screen the same way as the first test and waits for the sound lists
     * to finish loading.
     */
    static SoundSettingsActivity soundSettings() throws InterruptedException {
        SoundSettingsActivity screen = Robolectric.buildActivity(SoundSettingsActivity.class, ManagementTagsTest.menuEntry(3)).setup().get();
        TestHost.waitFor(() -> screen.findViewById(R.id.txtspinnerloading2).getVisibility() == View.GONE);
        return screen;
    }

    @Test
    public void theFirstDeviceToneStaysChosenWhenTheScreenOpensAgain() throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        // Registering under the "media" authority routes the screen's media store queries to
        // DeviceTones.
        Robolectric.buildContentProvider(DeviceTones.class).create(media);
        for (int id = 1; id <= DeviceTones.TITLES.length; id++) {
            // ShadowMediaPlayer needs MediaInfo for each data source it is given. Each tone URI
            // gets a duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("content://media/internal/audio/media/" + id)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        SoundSettingsActivity screen = soundSettings();
        Ble.choose(screen.findViewById(R.id.spinnersounds2), "Bells");
        Ble.choose(screen.findViewById(R.id.spinnersounds3), "Bells");
        // A device tone is stored as its content URI, not its title: Bells is id 1.
        assertEquals("content://media/internal/audio/media/1", PrefManager.getInstance().getString("unactionedRingtone", ""));

        // A second, new screen must turn the stored URI back into the title "Bells" for both
        // spinners.
        SoundSettingsActivity again = soundSettings();
        assertEquals("Bells", ((TextView) again.findViewById(R.id.spinnersounds2)).getText().toString());
        assertEquals("Bells", ((TextView) again.findViewById(R.id.spinnersounds3)).getText().toString());
    }

    @Test
    public void equipmentPopupPlaysTheChosenToneVibratesAndClosesItself() throws Exception {
        PrefManager prefs = PrefManager.getInstance();
        prefs.putBoolean("onlyPlayTasksSoundOnMain", false);
        prefs.putString("unactionedRingtone", "Alarm Beeps");
        prefs.putBoolean("unactionedAutoclose", true);
        prefs.putInt("autocloseAlarmTime", 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The count that appears in the message comes from this static field, so 2 yields the "2"
        // in the expected text.
        BaseMainActivity.alarmUnacted = 2;
        // The dialog singleton may still hold a popup from an earlier test, so it is released
        // before a new one is shown.
        CustomDialog.getInstance().releaseDialog();
        CustomDialog.getInstance().showDialog(activity, CustomDialog.AlertType.UN_ACTED);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(String.format(activity.getString(R.string.popups_there_are_equipment_alerts), 2), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // vibration is on by default, as the settings screen shows it
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // With autocloseAlarmTime at 1 and autoclose on, the popup dismisses itself without any
        // input.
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
        // The first popup is released from the singleton before the second is shown. Autoclose is
        // then switched off, so only the first popup's timer is pending.
        CustomDialog.getInstance().releaseDialog();
        prefs.putBoolean("unactionedAutoclose", false);
        BaseMainActivity.alarmUnackned = 1;
        CustomDialog.getInstance().showDialog(activity, CustomDialog.AlertType.ACKNOWLEDGE);
        Dialog second = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> !first.isShowing());   // the first one closes itself after its second
        // The first popup's timer closed only its own dialog, so the newer one is still showing.
        assertTrue(second.isShowing());
    }
}
