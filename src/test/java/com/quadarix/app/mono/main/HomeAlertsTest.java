/*
 * Robolectric tests of what a sync brings to the home screen: the alarm popup whose action
 * acknowledges the alarm and opens the alerts tab, the header counters, the daily task progress,
 * and the device clock and zone check. Each test builds the home screen with HomeScreenTest.home,
 * runs SyncTest.fullSync, and then polls the main looper for the dialog or text it expects. Static
 * state shared between tests (the first-time flag, the sync-in-progress flag, the site cache and
 * the shared dialog) is reset before each test. The default time zone that the clock test changes
 * is restored after each test.
 */
package com.quadarix.app.mono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.equipment_management.AlertsTab;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.services.RunService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.util.TimeZone;

/** What the sync brings to the home screen: alarm popups and their acknowledgement, the header counters, the daily progress, the clock check. */
@RunWith(RobolectricTestRunner.class)
public class HomeAlertsTest {
    /**
     * JUnit builds a new instance for each test, so this holds the zone from before the test body
     * runs, ready for restoreZone to put back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void freshProcess() {
        // These flags and caches are static and outlive a test in the same JVM, so each test
        // starts as a fresh process would: no earlier sync and no sync marked as running.
        BaseMainActivity.isFirstTime = true;
        BaseTaskService.inProgress.set(false);
        TaskService.resetSiteObjects();
        // CustomDialog is one shared instance, and a popup left showing from an earlier test would
        // be found by shownDialog here.
        CustomDialog.getInstance().dismissIfShowing();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Runs up to 100 rounds, each advancing the main looper by 100 ms and sleeping 50 ms of real
     * time so background work can post back. It returns the latest dialog once that dialog is
     * showing and holds viewId, and null if none appears, which the clock test uses to assert no
     * warning. Checking viewId tells the alarm popup apart from the clock warning.
     */
    private static Dialog shownDialog(int viewId) throws InterruptedException {
        for (int n = 0; n < 100; n++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(viewId) != null) return d;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void alarmPopupAcknowledgesEachUnacknowledgedAlarmAndOpensAlerts() throws Exception {
        // The alarm is closed by try-with-resources whether the assertions pass or fail.
        try (TestAlarm alarm = new TestAlarm("D03", 9102)) {
            MainActivity home = HomeScreenTest.home("D03");
            SyncTest.fullSync();
            Dialog popup = shownDialog(R.id.btn_action);
            assertNotNull(popup);
            // The synced data gives one unacknowledged and one unactioned alarm and no warnings.
            assertEquals("1  Unacknowledged alerts", ((TextView) home.findViewById(R.id.title_1)).getText().toString());
            assertEquals("1  Unactioned alerts", ((TextView) home.findViewById(R.id.title_1a)).getText().toString());
            assertEquals("0  Warnings", ((TextView) home.findViewById(R.id.title_2)).getText().toString());
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
            popup.findViewById(R.id.btn_action).performClick();
            HomeScreenTest.idle();
            assertEquals(AlertsTab.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertTrue(PrefManager.getInstance().getBoolean("LaunchLiveMonitor", false));
            // The counter drops to zero on the click itself, before the acknowledgement has run on
            // the server.
            assertEquals("0  Unacknowledged alerts", ((TextView) home.findViewById(R.id.title_1)).getText().toString());
            Intent ack = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(OutgoingService.class.getName(), ack.getComponent().getClassName());
            // Only the prefix up to the quote of the next argument is compared; the assertion
            // message shows the whole query if it fails.
            assertTrue(ack.getStringExtra("query"), ack.getStringExtra("query").startsWith("SELECT alarm_ack ( 'D03', 9102, 'T9102', '"));
            // Exactly one service start follows the click.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            // Robolectric only records the started service, so the alarm stays unacknowledged
            // until RunService.outgoing runs the intent, after which the signed-in user is the one
            // who acknowledged it.
            assertNull(alarm.ackUser());
            RunService.outgoing(ack);
            assertEquals("Carla Diaz", alarm.ackUser());
        }
    }

    @Test
    public void dailyProgressCountsTodaysTasksAndReminders() throws Exception {
        // Leftover rows from an earlier run are removed first, with work and schedule rows deleted
        // before the tasks they refer to.
        try (TestAlarm area = new TestAlarm("D03", 9103); Connection c = TestHost.owner("demo")) {
            c.createStatement().execute("DELETE FROM task_work WHERE task_id IN (9201, 9202, 9203)");
            c.createStatement().execute("DELETE FROM task_schedule WHERE task_id IN (9201, 9202, 9203)");
            c.createStatement().execute("DELETE FROM task WHERE task_id IN (9201, 9202, 9203)");
            c.createStatement().execute("INSERT INTO task (task_id, procedure_code, task_description, task_type_code, is_critical) VALUES "
                    + "(9201, 'OPN', 'Test done', 'C', false), (9202, 'OPN', 'Test open', 'C', false), (9203, 'OPN', 'Test reminder', 'C', true)");
            // All three tasks are scheduled for D03 area T9103 with a 240-minute window: 9201 and
            // 9202 started 10 minutes ago, and the critical task 9203 started 1 minute ago.
            c.createStatement().execute("INSERT INTO task_schedule (site_code, area_code, task_id, task_schedule_no, start_dtm, window_minutes) "
                    + "SELECT 'D03', 'T9103', id, 1, now() - CASE id WHEN 9203 THEN interval '1 minute' ELSE interval '10 minutes' END, 240 FROM unnest(ARRAY[9201, 9202, 9203]) id");
            // Only 9201 gets a successful work record, so one of today's three tasks is done.
            c.createStatement().execute("INSERT INTO task_work (task_id, site_code, area_code, task_schedule_no, scheduled_dtm, work_dtm, success, user_id) "
                    + "SELECT task_id, site_code, area_code, 1, start_dtm, now(), true, 4 FROM task_schedule WHERE task_id = 9201");
            try {
                MainActivity home = HomeScreenTest.home("D03");
                SyncTest.fullSync();
                // The new reminder task raises the reminder popup; its action opens today's tasks.
                Dialog popup = shownDialog(R.id.btn_action);
                String message = ((TextView) popup.findViewById(R.id.tv_message)).getText().toString();
                assertTrue(message, message.contains("new task"));
                popup.findViewById(R.id.btn_action).performClick();
                HomeScreenTest.idle();
                assertEquals(com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
                // The counters follow the cached tasks when the next sync is due (the 10 s schedule).
                TextView reminders = home.findViewById(R.id.title_3);
                // The counters refresh on the sync schedule rather than right after the popup, so
                // this polls up to 300 times with 50 ms sleeps, about 15 s of real time.
                for (int n = 0; n < 300 && !reminders.getText().toString().startsWith("1 "); n++) {
                    Thread.sleep(50);
                    HomeScreenTest.idle();
                }
                assertEquals("1  Reminders", reminders.getText().toString());
                ProgressBar progress = home.findViewById(R.id.task_progress);
                // Max is today's three scheduled tasks, and progress is the one that has a work
                // record.
                assertEquals(3, progress.getMax());
                assertEquals(1, progress.getProgress());
            } finally {
                // Runs even when an assertion fails, in the same child-first order, so the next
                // run finds no rows from this one.
                c.createStatement().execute("DELETE FROM task_work WHERE task_id IN (9201, 9202, 9203)");
                c.createStatement().execute("DELETE FROM task_schedule WHERE task_id IN (9201, 9202, 9203)");
                c.createStatement().execute("DELETE FROM task WHERE task_id IN (9201, 9202, 9203)");
            }
        }
    }

    @Test
    public void clockCheckWarnsWhenTheDeviceZoneDiffersFromTheSite() throws Exception {
        // After the first sync each new home screen compares the device clock and zone with the site's.
        BaseMainActivity.isFirstTime = false;
        // With the device in this zone no warning is expected, so the pass is shownDialog
        // returning null after its full wait.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Dublin"));
        HomeScreenTest.home("D03");
        assertNull(shownDialog(R.id.message_notification));
        // The second home screen runs the check again with the zone changed.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        HomeScreenTest.home("D03");
        Dialog warning = shownDialog(R.id.message_notification);
        assertNotNull(warning);
        assertTrue(((TextView) warning.findViewById(R.id.message_notification)).getText().toString().startsWith("Date and Time is over a minute out"));
        // The warning's first button opens the system date settings.
        warning.findViewById(R.id.button1_notification).performClick();
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
