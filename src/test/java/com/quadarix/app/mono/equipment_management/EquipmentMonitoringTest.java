/*
 * Robolectric tests of the equipment-monitoring screens against a live PostgreSQL database. Before
 * each test, one location is seeded with one sensor, a reading above the sensor's limits, two
 * action codes, one open alarm and one ended alarm. sync then loads the app's static caches as the
 * signed-in user. Tests click views and inspect started intents, toasts and rows; layout makes
 * lists build their rows so row can find them by text. Server writes are checked by runOutgoing,
 * which runs the queued OutgoingService starts and polls the database until a check query returns
 * true.
 */
package com.quadarix.app.mono.equipment_management;

import static com.quadarix.app.mono.host.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.equipment_management.ui.EquipmentMonitoringActivity;
import com.quadarix.app.mono.equipment_management.ui.PreEquipmentMonitoring;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.TaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.AdapterClick;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

/** Equipment monitoring against the stub server: a test location 9161 at D01 with its sensor, alarms and actions. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentMonitoringTest {
    /**
     * Every seeded row carries this location number, and teardown deletes by it, so no other data
     * in the tenant may use it. Lookups such as ownAlarm and the row text checks also key on it.
     */
    static final int LOC = 9161;

    @Before
    public void ownRows() throws Exception {
        // Signs in before seeding, so the app code in every test runs as this user at site D01.
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        try (Connection c = TestHost.owner("demo")) {
            // Clears leftovers from an earlier aborted run first, so the fixed keys do not clash
            // on insert.
            dropOwnRows(c);
            // One multi-statement batch. The reading is stamped one minute before the current
            // minute at 9.5, which is outside the sensor's 0 to 5 range. Of the two alarms, only
            // the first has a null ended time; the tests expect it in the current list and the
            // other in the past list.
            c.createStatement().execute("INSERT INTO location (location_no, site_code, area_code, name) VALUES (" + LOC + ", 'D01', 'STO', 'Test Cold Room');"
                    + "INSERT INTO sensor (sensor_no, location_no, sensor_type_code, name, lower_limit, upper_limit) VALUES ('T9161', " + LOC + ", 'TA', 'Test air', 0, 5);"
                    + "INSERT INTO sensor_reading VALUES ('T9161', date_trunc('minute', now()) - interval '1 minute', 9.5);"
                    + "INSERT INTO location_action (site_code, location_no, action_code, action_name) VALUES ('D01', " + LOC + ", 'TMOVE', 'Test stock moved'), ('D01', " + LOC + ", 'TDOOR', 'Test door closed');"
                    + "INSERT INTO alarm (site_code, location_no, sensor_no, reading_dtm, description, peak_value, latest_reading_dtm, ended_dtm) VALUES "
                    + "('D01', " + LOC + ", 'T9161', '2026-01-05 08:00:00+00', 'Test high now', 9.5, '2026-01-05 08:30:00+00', NULL),"
                    + "('D01', " + LOC + ", 'T9161', '2026-01-04 08:00:00+00', 'Test high before', 8.0, '2026-01-04 08:20:00+00', '2026-01-04 08:20:00+00')");
        }
    }

    @After
    public void dropOwnRows() throws Exception {
        try (Connection c = TestHost.owner("demo")) {
            dropOwnRows(c);
        }
    }

    private static void dropOwnRows(Connection c) throws Exception {
        // Deletes rows that point at others before the rows they point at: alarm actions and
        // acknowledgements, then alarms, location actions, readings, the sensor, and last the
        // location. Acknowledgements are matched through the location's alarms by alarm_id,
        // because that is the only link used here.
        c.createStatement().execute("DELETE FROM alarm_action WHERE location_no = " + LOC + "; DELETE FROM alarm_acknowledgement WHERE alarm_id IN (SELECT alarm_id FROM alarm WHERE location_no = " + LOC + ");"
                + "DELETE FROM alarm WHERE location_no = " + LOC + "; DELETE FROM location_action WHERE location_no = " + LOC + ";"
                + "DELETE FROM sensor_reading WHERE sensor_no = 'T9161'; DELETE FROM sensor WHERE sensor_no = 'T9161'; DELETE FROM location WHERE location_no = " + LOC);
    }

    /** The caches the task service's sync fills (BaseTaskService.loadAlarmData, TaskService's location actions), loaded as the signed-in user. */
    static void sync() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + TestHost.IP + ":" + TestHost.PORT + "/monika2x", "demo.carla", "carla1234")) {
            // Sets the session's tenant before any cache load queries the database.
            c.createStatement().execute("SELECT tenant_go('demo')");
            // The caches are static and would otherwise keep data from the previous test.
            BaseTaskService.invalidateSensorCaches();
            BaseTaskService.sensorRS.loadForSite(c, "D01");
            BaseTaskService.alarmCurrentRS.loadForSite(c, "D01");
            BaseTaskService.alarmPastRS.loadForSite(c, "D01");
            // The screens and ownAlarm read the alarm lists from MonikaApplication's companion, so
            // the freshly loaded items are published there.
            MonikaApplication.Companion.setListaCurrentAlarms(BaseTaskService.alarmCurrentRS.getItems());
            MonikaApplication.Companion.setListaPastAlarms(BaseTaskService.alarmPastRS.getItems());
            // Same invalidate-then-load order for the site's action codes, which the action screen
            // reads from the published list.
            TaskService.locationActionRS.invalidate();
            TaskService.locationActionRS.loadForSite(c, "D01");
            MonikaApplication.Companion.setListaActionCodes(TaskService.locationActionRS.copyList());
        }
    }

    /** The device's network as the screen sees it: Wi-Fi at the given downstream speed and signal strength (share of the full scale). */
    static void wifi(Context app, int kbps, float signal) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo makes the device count as online, which the home tile test
        // relies on until it sets this back to null.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Downstream bandwidth is the value connectionQualityRule varies: 13400 kbps is refused
        // and 20000 kbps is accepted.
        shadowOf(caps).setLinkDownstreamBandwidthKbps(kbps);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        // Signal is a fraction of full strength. As the quality test shows, 0.25 is refused even
        // at 20000 kbps, while 0.5 passes.
        ShadowWifiManager.setSignalLevelInPercent(signal);
    }


    /** Runs each query service the screens started, as Android would; one query starts with the given text; then waits for the server to hold what check asks. */
    public static void runOutgoing(String expectedQueryStart, String check) throws Exception {
        // Phase one runs up to 200 rounds with a 50 ms pause each, about ten seconds in all. It
        // stops once a started OutgoingService whose query extra begins with expectedQueryStart
        // has been run.
        boolean sent = false;
        for (int n = 0; n < 200 && !sent; n++) {
            // getNextStartedService removes each intent it returns, so every queued start is
            // handled once; starts of other services are dropped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (!OutgoingService.class.getName().equals(i.getComponent().getClassName())) continue;
                // The |= keeps sent true once a match is seen, and the rest of the round's intents
                // still run.
                sent |= i.getStringExtra("query").startsWith(expectedQueryStart);
                // Builds the service from the same intent and calls create, then startCommand with
                // flags 0 and start id 1, as the system would.
                Robolectric.buildService(OutgoingService.class, i).create().startCommand(0, 1);
            }
            // The sleep lets background work of the screens move on, and idling the main looper
            // runs what it posted, which may start further services.
            if (!sent) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue("query " + expectedQueryStart + " sent", sent);
        // Phase two polls the check query up to 200 times at 50 ms, because the write may land
        // after startCommand returns. Its first column must be a boolean.
        try (Connection c = TestHost.owner("demo")) {
            for (int i = 0; i < 200; i++) {
                ResultSet r = c.createStatement().executeQuery(check);
                // An empty result or false keeps the loop going; only a true first column ends the
                // wait.
                if (r.next() && r.getBoolean(1)) return;
                Thread.sleep(50);
            }
        }
        // Reached only when every one of the 200 checks came back empty or false.
        throw new AssertionError("not stored: " + check);
    }

    private static SensorReading2 ownAlarm(Iterable<SensorReading2> list) {
        // Returns the first alarm of the seeded location, or null. The past-alarm test relies on
        // null after the alarm is resolved.
        for (SensorReading2 r : list) if (r.getLocationNo() == LOC) return r;
        return null;
    }

    @Test
    public void homeTileOpensTheMenuOnlyOnlineAndWithSensors() throws Exception {
        // With the caches filled, the sensor list is not empty, so the first click opens
        // PreEquipmentMonitoring.
        sync();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenManagementModel tile = new ScreenManagementModel(home.getString(R.string.home_adapter_equipment_monitoring), true, 0, 0);
        AdapterClick.handleItemClick(tile, home);
        assertEquals(PreEquipmentMonitoring.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // With the same tile and a cleared sensor cache, the click turns into the no-sensors
        // toast.
        BaseTaskService.sensorRS.clear();
        AdapterClick.handleItemClick(tile, home);
        assertEquals("There are no sensors at the moment, please try again later.", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline, and the offline toast appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        AdapterClick.handleItemClick(tile, home);
        assertEquals("You are Offline", ShadowToast.getTextOfLatestToast());
        // The first click's start was already taken off the queue above, so null here means
        // neither later click started an activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void liveReadingsShowTheLatestReadingOfEachSensor() throws Exception {
        sync();
        PreEquipmentMonitoring menu = Robolectric.buildActivity(PreEquipmentMonitoring.class).setup().get();
        // Fast Wi-Fi at full strength, so the connection check lets the click through.
        wifi(menu, 20000, 1f);
        menu.findViewById(R.id.weight_part).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(EquipmentMonitoringActivity.class.getName(), next.getComponent().getClassName());
        // After a successful start, the button is left unclickable.
        assertTrue(!menu.findViewById(R.id.weight_part).isClickable());

        // Builds the live screen from the started intent, so it gets whatever extras the menu put
        // in.
        EquipmentMonitoringActivity live = Robolectric.buildActivity(EquipmentMonitoringActivity.class, next).setup().get();
        RecyclerView list = live.findViewById(com.quadarix.app.R.id.recyclerview);
        // RecyclerView creates child rows only once it is measured and laid out; the 5000-pixel
        // height leaves room for many rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // The location name is shown as name, colon, number, e.g. "Test Cold Room: 9161".
            if (((TextView) v.findViewById(R.id.locationname)).getText().toString().equals("Test Cold Room: " + LOC)) row = v;
        }
        assertTrue("own sensor listed", row != null);
        assertEquals("Test air", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The sensorname field is expected to show the area, Store Room, for the seeded area code
        // STO.
        assertEquals("Store Room", ((TextView) row.findViewById(R.id.sensorname)).getText().toString());
        // startsWith allows the seeded 9.5 to be followed by a unit or further digits.
        assertTrue(((TextView) row.findViewById(R.id.temperature)).getText().toString().startsWith("9.5"));
    }

    @Test
    public void connectionQualityRule() throws Exception {
        PreEquipmentMonitoring menu = Robolectric.buildActivity(PreEquipmentMonitoring.class).setup().get();
        // Three presses of the same button. Only the last, at 20000 kbps and half signal, starts
        // the screen, so both speed and signal must pass.
        wifi(menu, 13400, 1f);   // not above 13400 kbps
        menu.findViewById(R.id.weight_part).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Only the first refusal's toast text is checked; the second refusal is shown only by the
        // absent start.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Poor connection detected"));
        wifi(menu, 20000, 0.25f);   // fast, but signal level 1 of 0-4
        menu.findViewById(R.id.weight_part).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        wifi(menu, 20000, 0.5f);
        menu.findViewById(R.id.weight_part).performClick();
        assertEquals(EquipmentMonitoringActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acknowledgeAllStoresTheAcknowledgementThenOpensTheAlerts() throws Exception {
        sync();
        PreEquipmentMonitoring menu = Robolectric.buildActivity(PreEquipmentMonitoring.class).setup().get();
        wifi(menu, 20000, 1f);
        // The acknowledge button is reached as the sibling right after weight_part in the same
        // parent, not by an id.
        ViewGroup parent = (ViewGroup) menu.findViewById(R.id.weight_part).getParent();
        parent.getChildAt(parent.indexOfChild(menu.findViewById(R.id.weight_part)) + 1).performClick();
        // The in-memory current alarm already carries the acknowledging user's name before
        // runOutgoing has run any service.
        assertEquals(AlertsTab.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Carla Diaz", ownAlarm(MonikaApplication.Companion.getListaCurrentAlarms()).getAckUserFullName());
        // count(*) = 2 means both of the location's alarms, current and ended, get an
        // acknowledgement row from user_id 4.
        runOutgoing("SELECT alarm_ack ( 'D01', true, true )", "SELECT count(*) = 2 FROM alarm_acknowledgement JOIN alarm USING (alarm_id) WHERE location_no = " + LOC + " AND user_id = 4");
    }

    @Test
    public void alarmsNeedBothAlarmPermissions() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D02");   // alarm_acker only
        PreEquipmentMonitoring menu = Robolectric.buildActivity(PreEquipmentMonitoring.class).setup().get();
        wifi(menu, 20000, 1f);
        ViewGroup parent = (ViewGroup) menu.findViewById(R.id.weight_part).getParent();
        parent.getChildAt(parent.indexOfChild(menu.findViewById(R.id.weight_part)) + 1).performClick();
        // Refused: no activity starts, and the toast covers both viewing and acknowledging.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("You do not have permission to view or acknowledge alarms.", ShadowToast.getTextOfLatestToast());
    }

    /** Lays the screen out as the device would, so that pagers and lists create their pages and rows. */
    public static void layout(Activity a) {
        // Idles first, so posted work such as adapter updates runs before the first pass.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // A fixed 1080 by 4000 size, given exactly, tall enough for the lists to lay out all
        // seeded rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        // A second idle and a second pass, because pages or rows that the first layout posts are
        // only measured and placed on the next one.
        shadowOf(Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** The row of the list whose description shows the text. */
    static View row(RecyclerView list, String description) {
        // Searches only the rows currently attached as children, and contains allows extra text
        // around the description. Returns null when none match.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.description)).getText().toString().contains(description)) return v;
        }
        return null;
    }

    @Test
    public void alertsTabListsCurrentAndPastAlarms() throws Exception {
        sync();
        AlertsTab tab = Robolectric.buildActivity(AlertsTab.class).setup().get();
        layout(tab);
        View current = row(tab.findViewById(R.id.list_current), "Test high now");
        assertTrue("current alarm listed", current != null);
        // The unit field puts the number first, then " :" and the name, the reverse of the live
        // screen's order.
        assertTrue(((TextView) current.findViewById(R.id.unit)).getText().toString().contains(LOC + " :Test Cold Room"));
        assertTrue(((TextView) current.findViewById(R.id.action)).getText().toString().startsWith(tab.getString(R.string.take_action)));
        // The ended alarm must not appear among the current ones.
        assertTrue(row(tab.findViewById(R.id.list_current), "Test high before") == null);
        assertTrue("past alarm listed", row(tab.findViewById(R.id.list_past), "Test high before") != null);
        // findViewById returns the first noDataFoundTxt in the tree, and it is hidden when alarms
        // exist.
        assertEquals(View.GONE, tab.findViewById(R.id.noDataFoundTxt).getVisibility());
    }

    @Test
    public void alertsTabSaysNoDataWithoutAlarms() throws Exception {
        // Empty lists are set directly, with no sync and no database, so both pages have nothing
        // to show.
        MonikaApplication.Companion.setListaCurrentAlarms(new java.util.ArrayList<>());
        MonikaApplication.Companion.setListaPastAlarms(new java.util.ArrayList<>());
        AlertsTab tab = Robolectric.buildActivity(AlertsTab.class).setup().get();
        layout(tab);
        // Each page has its own noDataFoundTxt. Searching from each list's parent finds that
        // page's copy rather than the first one in the activity.
        View currentPage = (View) tab.findViewById(R.id.list_current).getParent();
        View pastPage = (View) tab.findViewById(R.id.list_past).getParent();
        assertEquals(View.VISIBLE, currentPage.findViewById(R.id.noDataFoundTxt).getVisibility());
        assertEquals(View.VISIBLE, pastPage.findViewById(R.id.noDataFoundTxt).getVisibility());
    }

    /** On the alerts screen: the row's "take action" button, the action picked on the screen it opens, its result handed back. */
    private static void takeAction(int list, String description, String action) {
        AlertsTab tab = Robolectric.buildActivity(AlertsTab.class).setup().get();
        layout(tab);
        row(tab.findViewById(list), description).findViewById(R.id.action).performClick();
        // The intent AlertsTab started for a result builds the action screen, so that screen sees
        // the same extras, such as the alarm's location.
        Intent toAction = shadowOf(tab).getNextStartedActivityForResult().intent;
        ActionAlertActivityProbe probe = new ActionAlertActivityProbe(toAction);
        // pick clicks the matching row, and onClick presses the confirm button, which is expected
        // to finish the screen.
        probe.pick(action);
        probe.onClick();
        assertTrue(probe.activity.isFinishing());
        // Robolectric does not pass results between the two activities, so an OK result with an
        // empty data intent is delivered to AlertsTab by hand.
        shadowOf(tab).receiveResult(toAction, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void actionOnOneAlarmIsStoredAndShownAfterTheReload() throws Exception {
        sync();
        takeAction(R.id.list_current, "Test high now", "Test door closed");
        // The chosen action's name is on the in-memory alarm as soon as the result is handled,
        // before the service runs.
        assertEquals("Test door closed", ownAlarm(MonikaApplication.Companion.getListaCurrentAlarms()).getActionName());
        // The query prefix fixes site, location and sensor. The check wants a TDOOR action by
        // user_id 4 on the alarm that has not ended.
        runOutgoing("SELECT alarm_action_single ( 'D01', " + LOC + ", 'T9161', ",
                "SELECT EXISTS (SELECT 1 FROM alarm_action JOIN alarm USING (alarm_id) WHERE alarm.location_no = " + LOC + " AND ended_dtm IS NULL AND action_code = 'TDOOR' AND user_id = 4)");
        // A second sync reloads the alarm lists from the database, after which the action's user
        // full name is filled in.
        sync();
        assertEquals("Carla Diaz", ownAlarm(MonikaApplication.Companion.getListaCurrentAlarms()).getActionUserFullName());
        AlertsTab again = Robolectric.buildActivity(AlertsTab.class).setup().get();
        layout(again);
        View actioned = row(again.findViewById(R.id.list_current), "Test high now").findViewById(R.id.action);
        assertTrue(((TextView) actioned).getText().toString().contains("Carla Diaz"));
        // An alarm that already has an action shows who took it, and its button is disabled.
        assertTrue(!actioned.isEnabled());
    }

    @Test
    public void actionOnAPastAlarmResolvesItWithoutTouchingTheUnactionedCount() throws Exception {
        sync();
        // Preset to 1, so the assertion below shows that acting on a past alarm leaves the count
        // as it was.
        com.quadarix.app.mono.main.BaseMainActivity.alarmUnacted = 1;
        takeAction(R.id.list_past, "Test high before", "Test stock moved");
        assertEquals("resolved: Test Cold Room", ShadowToast.getTextOfLatestToast());
        // Resolving removes the alarm from the in-memory past list, so ownAlarm finds nothing.
        assertNull(ownAlarm(MonikaApplication.Companion.getListaPastAlarms()));
        assertEquals(1, com.quadarix.app.mono.main.BaseMainActivity.alarmUnacted);
        runOutgoing("SELECT alarm_action_single ( 'D01', " + LOC + ", 'T9161', ",
                "SELECT EXISTS (SELECT 1 FROM alarm_action JOIN alarm USING (alarm_id) WHERE alarm.location_no = " + LOC + " AND ended_dtm IS NOT NULL AND action_code = 'TMOVE')");
    }

    @Test
    public void actionNeedsACodeOfTheAlarmsLocation() throws Exception {
        sync();
        // Built with only the location number extra. Pressing confirm with nothing picked shows
        // the toast and keeps the screen open.
        ActionAlertActivityProbe probe = new ActionAlertActivityProbe(new Intent(RuntimeEnvironment.getApplication(), com.quadarix.app.mono.equipment_management.ui.ActionAlertActivity.class).putExtra("location_no", LOC));
        probe.onClick();
        assertEquals(probe.activity.getString(R.string.no_action_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(!probe.activity.isFinishing());
        // A location without codes of its own, while other locations have some.
        com.quadarix.app.mono.equipment_management.ui.ActionAlertActivity none = Robolectric.buildActivity(
                com.quadarix.app.mono.equipment_management.ui.ActionAlertActivity.class, new Intent(RuntimeEnvironment.getApplication(), com.quadarix.app.mono.equipment_management.ui.ActionAlertActivity.class).putExtra("location_no", LOC + 1)).setup().get();
        // For LOC + 1, which has no action codes, the empty-state text shows and the confirm
        // button is invisible instead of gone.
        assertEquals(View.VISIBLE, none.findViewById(R.id.noactionavailable).getVisibility());
        assertEquals(View.INVISIBLE, none.findViewById(R.id.btn1).getVisibility());
    }

    /** The action screen started for one alarm: its rows are the location's action codes. */
    static class ActionAlertActivityProbe {
        final com.quadarix.app.mono.equipment_management.ui.ActionAlertActivity activity;
        final RecyclerView list;

        /**
         * Sets up and lays out the action screen immediately, so its rows exist before pick is
         * called.
         */
        ActionAlertActivityProbe(Intent intent) {
            activity = Robolectric.buildActivity(com.quadarix.app.mono.equipment_management.ui.ActionAlertActivity.class, intent).setup().get();
            layout(activity);
            list = activity.findViewById(R.id.recyclerview);
            // Exactly two rows are asserted, the two codes seeded for the location, so the probe
            // suits only that location.
            assertEquals(2, list.getChildCount());
        }

        void pick(String name) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                // Clicks every row whose name matches exactly, not just the first.
                if (((TextView) v.findViewById(R.id.action_name)).getText().toString().equals(name)) v.performClick();
            }
        }

        void onClick() {
            activity.findViewById(R.id.btn1).performClick();
        }
    }
}
