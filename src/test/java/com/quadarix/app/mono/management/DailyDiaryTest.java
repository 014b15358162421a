/*
 * Tests the Daily Diary page opened from its home tile, backed by a real database reached through
 * TestHost.owner. The test seeds one alarm at a fresh site and loads it into the shared
 * current-alarm list. It opens the page and runs the service the page starts, which records the
 * acknowledgement. It then signs off three times. The second sign-off falls on the same day and is
 * refused with a toast. The third is accepted once the stored sign-off has been moved one day
 * back.
 */
package com.quadarix.app.mono.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.management.help_and_support.SignOffActvity;
import com.quadarix.app.mono.management.help_and_support.WebPage;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.AdapterClick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** Daily Diary review and sign-off against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DailyDiaryTest {

    /** One unacknowledged alarm at the site. */
    private static void newAlarm(Connection c, String site) throws Exception {
        // The remainder keeps the number inside int range, and a new nanoTime per call gives each
        // run its own location. For example, 12,345,678,901,234 % 1,000,000,000 = 678,901,234.
        int location = (int) (System.nanoTime() % 1000000000L);
        // Rows go in as area, then a location in that area, then an alarm at that location,
        // because each row names the keys of the one before. The alarm reading is one hour old and
        // the latest reading is now, so the alarm is still current and unacknowledged.
        c.createStatement().execute("INSERT INTO area (site_code, area_code, name) VALUES ('" + site + "', 'A', 'Kitchen')");
        c.createStatement().execute("INSERT INTO location (location_no, site_code, area_code, name) VALUES (" + location + ", '" + site + "', 'A', 'Fridge')");
        c.createStatement().execute("INSERT INTO alarm (site_code, location_no, reading_dtm, description, peak_value, latest_reading_dtm) VALUES ('"
                + site + "', " + location + ", now() - interval '1 hour', 'Too warm', 9.5, now())");
    }

    /**
     * Binds the site to the single placeholder and returns the first column of the first row as
     * text. A query that returns no row cannot be answered this way.
     */
    private static String one(Connection c, String sql, String site) throws Exception {
        PreparedStatement p = c.prepareStatement(sql);
        p.setString(1, site);
        java.sql.ResultSet r = p.executeQuery();
        r.next();
        return r.getString(1);
    }

    /**
     * Opens the sign-off dialog, types the comment and presses the positive button. The dialog is
     * taken as the most recent one shown, so it must be the sign-off dialog.
     */
    private static void signOff(WebPage diary, String comment) throws InterruptedException {
        diary.findViewById(R.id.signoff).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(comment);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-off check reads the server on a worker, then answers on the UI thread.
        TestHost.settled();
    }

    @Test
    public void diaryFromTheHomeTileAcknowledgesAlarmsAndSignsOffOncePerDay() throws Exception {
        // The returned site code scopes every insert and query below, so rows from other tests do
        // not mix in.
        String site = ManagementTagsTest.signedInAtNewSite("Dana Diary", "activity_signer");
        try (Connection c = TestHost.owner("demo")) {
            newAlarm(c, site);
            // Loads the site's current alarms into the shared record set, and the next line hands
            // that list to the application so that the diary page sees the new alarm.
            BaseTaskService.alarmCurrentRS.loadForSite(c, site);
        }
        MonikaApplication.Companion.setListaCurrentAlarms(BaseTaskService.alarmCurrentRS.getList());

        // A plain activity stands in as the home screen, so that the tile click has something to
        // start from.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterClick.handleItemClick(new ScreenManagementModel("Daily Diary", true, 0, 0), home);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the diary page itself
        // from that intent.
        WebPage diary = Robolectric.buildActivity(WebPage.class, open).setup().get();
        // The page starts its service asynchronously. Running it before it has been started would
        // find nothing to run.
        TestHost.waitFor(() -> shadowOf(diary).peekNextStartedService() != null);
        ManagementTagsTest.runOutgoing(diary);
        try (Connection c = TestHost.owner("demo")) {
            // The acknowledgement carries the signed-in user's full name, which shows that the
            // outgoing service ran with that user.
            assertEquals("Dana Diary", one(c, "SELECT ack_user_full_name FROM alarm_current_v WHERE site_code = ?", site));
        }

        signOff(diary, "All good");
        ManagementTagsTest.runOutgoing(diary);
        // An accepted sign-off moves on to the sign-off screen.
        assertEquals(SignOffActvity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
        try (Connection c = TestHost.owner("demo")) {
            // Joining the comment and the name with "|" lets one query check both columns.
            assertEquals("All good|Dana Diary", one(c, "SELECT comment || '|' || full_name FROM activity_sign_off_v WHERE site_code = ?", site));
        }

        // the same day again is refused
        signOff(diary, "Twice");
        // The toast text is matched exactly as the app writes it.
        assertEquals("Dialy Diary has been already signed off today", ShadowToast.getTextOfLatestToast());
        // A refused sign-off starts no service, so nothing is sent.
        assertEquals(null, shadowOf(diary).getNextStartedService());

        // once the last sign-off lies on an earlier day, the next one is taken
        try (Connection c = TestHost.owner("demo")) {
            // Moving the stored time back one day puts the last sign-off on an earlier day without
            // waiting for midnight.
            c.createStatement().execute("UPDATE activity_sign_off SET sign_off_dtm = sign_off_dtm - interval '1 day' WHERE site_code = '" + site + "'");
        }
        signOff(diary, "Next day");
        ManagementTagsTest.runOutgoing(diary);
        try (Connection c = TestHost.owner("demo")) {
            // Both sign-offs are now stored, the first one and the one made after it was moved
            // back.
            assertEquals("2", one(c, "SELECT count(*) FROM activity_sign_off WHERE site_code = ?", site));
        }
        // Another screen is started after the accepted sign-off.
        assertNotNull(shadowOf(diary).getNextStartedActivity());
    }
}
