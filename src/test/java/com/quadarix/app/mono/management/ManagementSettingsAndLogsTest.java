/*
 * Tests the build-settings screen and the two log screens. The build settings are saved and then
 * read back by another screen and by a fresh copy of the same screen, and a logout time of zero
 * minutes and an hour of 24 are both refused. The DB error log and the sent-data log are each
 * filled with real entries. Each log is then listed, exported to a file under external storage,
 * and cleared. The exported helper checks that exactly one export file of a kind exists and
 * returns its text.
 */
package com.quadarix.app.mono.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.build_setting.BuildSetting;
import com.quadarix.app.mono.management.db_summary.DBSummaryActivity;
import com.quadarix.app.mono.management.transmitted_data_log.TransmittedDataLogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;

/** Build settings, the DB error log and the sent-data log. */
@RunWith(RobolectricTestRunner.class)
public class ManagementSettingsAndLogsTest {

    /**
     * Matches files by prefix, so kind "incoming" finds names that start with
     * "db-incoming-errors-". It asserts that exactly one such file exists and reads it as UTF-8.
     */
    private static String exported(String kind) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "UniversalVersion/ver-476");
        File[] files = dir.listFiles((d, name) -> name.startsWith("db-" + kind + "-errors-"));
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    @Test
    public void buildSettingsAreStoredAndReadByTheScreensThatUseThem() {
        BuildSetting screen = Robolectric.buildActivity(BuildSetting.class, ManagementTagsTest.menuEntry(4)).setup().get();
        ((SwitchCompat) screen.findViewById(R.id.switchsites)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.switch__outrange_temp)).setChecked(true);
        ((EditText) screen.findViewById(R.id.editHourNumber)).setText("1");
        ((EditText) screen.findViewById(R.id.editMinutesNumber)).setText("30");
        // One save button stores the logout time and both switches.
        screen.findViewById(R.id.save_logout).performClick();
        assertEquals("Logout duration Modified", ShadowToast.getTextOfLatestToast());
        // 1 hour and 30 minutes is (60 + 30) × 60,000 = 5,400,000 milliseconds.
        assertEquals(5400000L, (long) PrefManager.getInstance().getLong("TimerLogout"));
        assertTrue(PrefManager.getInstance().getBoolean("SwitchSiteSetting", false));
        assertTrue(PrefManager.getInstance().getBoolean("SwitchOutRangeTemp", false));

        // the inactivity logout of every screen and this screen again read what was stored
        TrainingAssistance next = Robolectric.buildActivity(TrainingAssistance.class).setup().get();
        // Another screen takes its inactivity logout time from the stored value.
        assertEquals(5400000L, (long) ReflectionHelpers.getField(next, "disconnectTime"));
        // A fresh copy of the screen rebuilds its fields and switches from the stored settings.
        BuildSetting again = Robolectric.buildActivity(BuildSetting.class).setup().get();
        assertEquals("1", ((EditText) again.findViewById(R.id.editHourNumber)).getText().toString());
        assertEquals("30", ((EditText) again.findViewById(R.id.editMinutesNumber)).getText().toString());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchsites)).isChecked());
    }

    @Test
    public void logoutTimeRules() {
        BuildSetting screen = Robolectric.buildActivity(BuildSetting.class).setup().get();
        // A known value is stored first, so the refused save can be seen to leave it unchanged.
        PrefManager.getInstance().putLong("TimerLogout", 60000L);
        EditText hours = screen.findViewById(R.id.editHourNumber);
        hours.setText("0");
        ((EditText) screen.findViewById(R.id.editMinutesNumber)).setText("0");
        screen.findViewById(R.id.save_logout).performClick();
        // Zero hours and zero minutes is refused with a toast, and the toast text is matched
        // exactly.
        assertEquals("The Logout time needs to be at least 1 minite", ShadowToast.getTextOfLatestToast());
        assertEquals(60000L, (long) PrefManager.getInstance().getLong("TimerLogout"));
        // 24 hours is no time of day: the field refuses it
        hours.setText("");
        // The digits are appended one at a time so that the field's input filtering runs on each
        // keystroke. The "4" is dropped and "2" is kept.
        hours.getText().append("2");
        hours.getText().append("4");
        assertEquals("2", hours.getText().toString());
    }

    @Test
    public void dbErrorLogIsShownExportedAndCleared() throws Exception {
        // a failed read, logged as the record sets log it
        String sql = "SELECT user_name::integer FROM user_v";
        try (Connection c = TestHost.owner("demo")) {
            // A wrapper around an open result set gives access to logError, which records a
            // failure the way the record sets do.
            ResultSetWrapper rs = new ResultSetWrapper(c.createStatement().executeQuery("SELECT user_name FROM user_v"));
            rs.next();
            try {
                c.createStatement().executeQuery(sql);
            } catch (SQLException e) {
                // Logs the failing SQL together with the database's message, and the export below
                // is searched for that SQL.
                rs.logError(sql, e.getMessage());
            }
        }
        // The menu entry with index 6 opens the error log, which now lists the one entry.
        DBSummaryActivity screen = Robolectric.buildActivity(DBSummaryActivity.class, ManagementTagsTest.menuEntry(6)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());

        // The permission is granted before writing, so that the export writes its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onWriteToFile(list);
        assertEquals(screen.getString(R.string.DBSummaryActivity_db_errors_written_to_file), ShadowToast.getTextOfLatestToast());
        // The DB error log exports to files of the "incoming" kind.
        assertTrue(exported("incoming").contains(sql));

        // Clearing empties the list. Writing again then shows the "no errors" toast instead.
        screen.onClear(list);
        assertEquals(0, list.getAdapter().getItemCount());
        screen.onWriteToFile(list);
        assertEquals(screen.getString(R.string.DBSummaryActivity_no_db_errors), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sentDataLogIsShownExportedAndCleared() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        // Runs the outgoing service on the test's thread twice, once with a query that succeeds
        // and once with a call to a function that does not exist. Each run adds one entry to the
        // sent-data log.
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), OutgoingService.class).putExtra("query", "SELECT tenant_go('demo');");
        Robolectric.buildIntentService(OutgoingService.class, sent).create().handleIntent();
        Intent bad = new Intent(RuntimeEnvironment.getApplication(), OutgoingService.class).putExtra("query", "SELECT no_such_function();");
        Robolectric.buildIntentService(OutgoingService.class, bad).create().handleIntent();

        TransmittedDataLogActivity screen = Robolectric.buildActivity(TransmittedDataLogActivity.class, ManagementTagsTest.menuEntry(7)).setup().get();
        RecyclerView list = screen.findViewById(com.quadarix.app.R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // The log is kept as text in the "TransmittedData" setting, with one success entry and one
        // "failed: " entry.
        String log = PrefManager.getInstance().getString("TransmittedData", "");
        assertTrue(log.contains("successful"));
        assertTrue(log.contains("failed: "));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onWriteToFile(list);
        // The sent-data log exports to files of the "outgoing" kind, and the failed query appears
        // in the export.
        assertTrue(exported("outgoing").contains("no_such_function"));
        screen.onClear(list);
        assertEquals(0, list.getAdapter().getItemCount());
        // Clearing also empties the stored setting, not just the list.
        assertEquals("", PrefManager.getInstance().getString("TransmittedData", ""));
    }
}
