/*
 * Robolectric tests that run TaskService's full sync and its on-resume load against the demo
 * tenant's database, reached through TestHost. They check the broadcasts the sync sends, the
 * static caches and preferences it fills, and how MainActivity reacts to it. freshProcess resets
 * the static flags and caches and signs in carla at site D01 before each test. runSync calls
 * onHandleIntent directly on the test thread, so a sync has finished when the call returns.
 * broadcasts() turns the recorded intents into strings that can be compared as a whole list, and
 * dbSummary() reads back the failed queries stored as JSON under "DBSummary".
 */
package com.quadarix.app.mono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.db_summary.DBSummary;
import com.quadarix.app.mono.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** The full sync (TaskService) against the stub server, the on-resume load and what the home screen shows of them. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The application's shadow records every broadcast and started service across a test, so later
     * steps read whatever earlier steps left unless they clear it.
     */
    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // The caches and flags are static: start each test as a new process would.
        BaseMainActivity.isFirstTime = true;
        // A true left over from an earlier test would make every fullSync return at once without
        // broadcasting anything, as the second step of syncGuards shows.
        BaseTaskService.inProgress.set(false);
        // Resets TaskService's static site objects so that none loaded by an earlier test carries
        // over.
        TaskService.resetSiteObjects();
        app = RuntimeEnvironment.getApplication();
        // Every sync in this class connects as demo.carla, with D01 as the site whose users and
        // data are loaded.
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
    }

    /**
     * create() runs the service's onCreate; onHandleIntent is then called by hand rather than by
     * the service's worker, so the sync runs synchronously and its broadcasts can be read as soon
     * as the call returns.
     */
    static void runSync(Intent intent) {
        TaskService service = Robolectric.buildService(TaskService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    /**
     * An intent with no extras asks for the full sync; the on-resume load is the same service with
     * the Constants.ON_RESUME_LOAD extra, as the home-screen test shows.
     */
    static void fullSync() {
        runSync(new Intent(RuntimeEnvironment.getApplication(), TaskService.class));
    }

    /**
     * Each entry is the action, then the MESSAGE_STATE extra if present, then for NOT_CONNECTED
     * the last-attempt status, e.g. "TaskServiceStateChanged NOT_CONNECTED COMPLETED"; a
     * data-loaded intent with no state is the action alone.
     */
    private List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            Object state = i.getSerializableExtra(BaseTaskService.MESSAGE_STATE);
            out.add(i.getAction() + (state == null ? "" : " " + state + (state == BaseTaskService.State.NOT_CONNECTED ? " " + i.getSerializableExtra(BaseTaskService.MESSAGE_LAST_ATTEMPT_STATUS) : "")));
        }
        return out;
    }

    private static List<String> names(List<UserObject> users) {
        List<String> out = new ArrayList<>();
        for (UserObject u : users) out.add(u.getName());
        return out;
    }

    private static List<DBSummary> dbSummary() {
        // With no "DBSummary" preference the empty string makes Gson return null, which the next
        // line turns into an empty list.
        List<DBSummary> l = new Gson().fromJson(PrefManager.getInstance().getString("DBSummary", ""), new TypeToken<List<DBSummary>>() {}.getType());
        return l == null ? new ArrayList<>() : l;
    }

    @Test
    public void fullSyncFillsTheCachesFromTheServerAndRecordsFailedQueries() throws Exception {
        // Rows 61 and 62 are deleted before they are inserted, so leftovers from an interrupted
        // run don't break the insert; both users may view D01, but 62 is disabled and must stay
        // out of the user cache.
        try (Connection c = TestHost.owner("demo")) {
            c.createStatement().execute("DELETE FROM site_permission WHERE user_id IN (61, 62)");
            c.createStatement().execute("DELETE FROM users WHERE user_id IN (61, 62)");
            c.createStatement().execute("INSERT INTO users (user_id, user_name, full_name, is_enabled) VALUES (61, 'sync61', 'Sync Tester', true), (62, 'sync62', 'Sync Disabled', false)");
            c.createStatement().execute("INSERT INTO site_permission VALUES (61, 'D01', 'V'), (62, 'D01', 'V')");
        }
        try {
            fullSync();
        } finally {
            // The finally block removes the two users even when the sync throws, so the shared
            // database is left as it was found.
            try (Connection c = TestHost.owner("demo")) {
                c.createStatement().execute("DELETE FROM site_permission WHERE user_id IN (61, 62)");
                c.createStatement().execute("DELETE FROM users WHERE user_id IN (61, 62)");
            }
        }
        // A successful run reports CONNECTING, then CONNECTED, then NOT_CONNECTED with COMPLETED
        // as its last-attempt status, and finally TaskServiceDataLoaded.
        assertEquals(List.of("TaskServiceStateChanged CONNECTING", "TaskServiceStateChanged CONNECTED",
                "TaskServiceStateChanged NOT_CONNECTED COMPLETED", "TaskServiceDataLoaded"), broadcasts());
        // The site's enabled users, the administrators left out.
        List<String> users = names(BaseTaskService.usersListRS.getItems());
        assertTrue(users.toString(), users.contains("Sync Tester") && users.contains("Carla Diaz"));
        assertFalse(users.contains("Sync Disabled") || users.contains("Administrator"));
        // The same user cache is also persisted as text in the "UsersListRS" preference.
        assertTrue(PrefManager.getInstance().getString("UsersListRS", "").contains("Sync Tester"));
        // Every cache whose view the server lacks is listed for the DB summary; the others are read.
        try (Connection c = TestHost.owner("demo")) {
            // The cache views checked one by one; only those the server lacks are expected in the
            // summary.
            String[] views = {"action_v", "batch_v", "supplier_v", "sensor_reading_latest_v", "alarm_current_v", "task_occurrence_v", "procedure_v",
                    "handprobe_v", "product_v", "range_v", "area_v", "area_tag_v", "purchase_order_v", "site_product_batch_v", "location_action_v"};
            for (String view : views) {
                // to_regclass returns NULL for a relation that does not exist, so the query is
                // true exactly for missing views and present ones are skipped.
                ResultSet r = c.createStatement().executeQuery("SELECT to_regclass('" + view + "') IS NULL");
                r.next();
                if (!r.getBoolean(1)) continue;
                boolean listed = false;
                // A view counts as listed when any recorded query's SQL contains "FROM " followed
                // by its name.
                for (DBSummary s : dbSummary()) listed |= s.getSql().contains("FROM " + view);
                assertTrue(view + " is missing on the server and must be listed", listed);
            }
        }
    }

    @Test
    public void aCacheQueryTheServerRefusesIsListedForTheDbSummary() throws Exception {
        // The connection uses the login freshProcess stored; the site code contains a quote that
        // appears as is in the query text, so the server refuses the statement and loadForSite
        // returns false.
        try (Connection c = DbConnectionFactory.openConnectionFromPreferences()) {
            assertFalse(BaseTaskService.usersListRS.loadForSite(c, "D0'1"));
        }
        List<DBSummary> summary = dbSummary();
        // Exactly one entry is expected: the refused users query, with its SQL text, while the
        // cache it would have filled stays empty.
        assertEquals(1, summary.size());
        assertTrue(summary.get(0).getSql().contains("p.site_code='D0'1'"));
        assertTrue(BaseTaskService.usersListRS.getItems().isEmpty());
    }

    @Test
    public void syncGuards() throws Exception {
        // Suspended: nothing is sent.
        PrefManager.getInstance().putBoolean("SyncSuspended", true);
        // With SyncSuspended set, nothing is broadcast, not even CONNECTING.
        fullSync();
        assertTrue(broadcasts().isEmpty());
        PrefManager.getInstance().putBoolean("SyncSuspended", false);
        // Already running: the second request leaves at once.
        BaseTaskService.inProgress.set(true);
        // inProgress is cleared by hand afterwards, because this request returns without touching
        // it.
        fullSync();
        assertTrue(broadcasts().isEmpty());
        BaseTaskService.inProgress.set(false);
        // No network: the failure is told and the flag released for the next run.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Without an active network only one NOT_CONNECTED broadcast is sent, and inProgress is
        // released so the next request can run.
        fullSync();
        assertEquals(List.of("TaskServiceStateChanged NOT_CONNECTED FAILED_NETWORK_AVAILABILITY"), broadcasts());
        assertFalse(BaseTaskService.inProgress.get());
        // Server down: a socket failure, no data-loaded broadcast, the last success unchanged.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Port 1 makes the database connection fail at the socket while the network itself still
        // reports as connected.
        PrefManager.getInstance().putString("Port", "1");
        long last = BaseTaskService.lastSuccessfulUpdate;
        // Without clearing, the list would still hold the no-network broadcast from the step
        // above.
        shadowOf(app).clearBroadcastIntents();
        fullSync();
        // After CONNECTING, the failure is reported twice as NOT_CONNECTED with FAILED_SOCKET, and
        // no TaskServiceDataLoaded follows.
        assertEquals(List.of("TaskServiceStateChanged CONNECTING", "TaskServiceStateChanged NOT_CONNECTED FAILED_SOCKET", "TaskServiceStateChanged NOT_CONNECTED FAILED_SOCKET"), broadcasts());
        assertEquals(last, BaseTaskService.lastSuccessfulUpdate);
        assertFalse(BaseTaskService.inProgress.get());
    }

    @Test
    public void homeScreenFollowsTheSyncAndReloadsOnResume() throws Exception {
        // The first service the home screen started must be the TaskService request for the full
        // sync.
        MainActivity home = HomeScreenTest.home();
        // The home screen asked for the first full sync.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TaskService.class.getName(), started.getComponent().getClassName());
        // The server is down: failure banner, red cloud.
        PrefManager.getInstance().putString("Port", "1");
        fullSync();
        HomeScreenTest.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.connectionStatusLayout).getVisibility());
        // CloudIconStatus is 2 after a failed sync and 1 after a successful one; 0 is only the
        // fallback the read uses when the preference is absent.
        assertEquals(2, PrefManager.getInstance().getInt("CloudIconStatus", 0));
        assertEquals("Error", PrefManager.getInstance().getString("LastConnectionAttempt", ""));
        // Back up, the banner tapped (the screen listens again): banner gone, grey cloud, and after the first sync the home screen starts again with the data.
        TestHost.serverSettings();
        home.findViewById(R.id.connectionStatusLayout).performClick();
        fullSync();
        HomeScreenTest.idle();
        assertEquals(View.GONE, home.findViewById(R.id.connectionStatusLayout).getVisibility());
        assertEquals(1, PrefManager.getInstance().getInt("CloudIconStatus", 0));
        // isFirstTime is cleared by the first successful sync, and the home screen then starts a
        // new MainActivity for itself.
        assertFalse(BaseMainActivity.isFirstTime);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Coming back to the screen within 30 min of that sync asks for the light on-resume load instead.
        while (shadowOf(app).getNextStartedService() != null) ;
        org.robolectric.android.controller.ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        Intent onResume = null;
        // Keeps the last started service whose intent carries ON_RESUME_LOAD; a full-sync request
        // without that extra is passed over.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (i.hasExtra(Constants.ON_RESUME_LOAD)) onResume = i;
        assertNotNull(onResume);
        // The alarm at location 9101 exists only while the load runs and is removed when the try
        // block ends; the load must put it into the application's current-alarm list.
        try (TestAlarm alarm = new TestAlarm("D01", 9101)) {
            runSync(onResume);
            boolean listed = false;
            for (com.quadarix.app.mono.equipment_management.SensorReading2 r : com.quadarix.app.mono.main.ui.MonikaApplication.Companion.getListaCurrentAlarms())
                listed |= r.getLocationNo() == 9101;
            assertTrue(listed);
        }
    }
}
