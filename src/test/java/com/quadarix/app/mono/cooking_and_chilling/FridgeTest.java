package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.deliveries.DeliveriesTest;
import com.quadarix.app.mono.equipment_management.ui.PreEquipmentMonitoring;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.HomeScreenTest;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.probe_management.ProbeManagement;
import com.quadarix.app.mono.management.probe_management.ProbeManagementTest;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TaskOutcome;
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity;
import com.quadarix.app.mono.upgrade_ble_work.Ble;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.activities.ProbeListActivity;
import com.quadarix.app.mono.upgrade_ble_work.fragment.BatchSelectionTabFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.SummaryProbeFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.TemperatureCheckFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The AM / PM storage checks from the Equipment Monitoring menu, a fridge or freezer probed, the last one submitting the check; the fridge overview with each fridge's latest reading; after a storage check, the Probing tile, a batch task's Take reading and Calibrate leave the fridge flow; after a Probing reading, a delivery's or a batch task's, a fridge's Take Reading is the fridge's own. */
@RunWith(RobolectricTestRunner.class)
public class FridgeTest {
    private int lastSeedReading;

    @Before
    public void markReadings() throws Exception {
        lastSeedReading = Ble.lastReading();
    }

    /** Each test's readings and batch task go with it, so each fridge's latest reading is the seed's for the next test. */
    @After
    public void dropReadingsAndBatchTask() throws Exception {
        BaseTaskService.taskOccurrencePrimeRS.clear();
        Probing.exec(BATCH_TASK + "DELETE FROM handprobe_reading WHERE reading_id > " + lastSeedReading);
    }

    private static View row(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.description)).getText().toString().equals(name)) return v;
        }
        throw new AssertionError(name + " not listed");
    }

    /** The storage checks as a user opens them: the Equipment Monitoring menu's Storage Checks entry; the page of the time of day. */
    private static StorageChecksTab storageChecks(boolean pm) {
        PreEquipmentMonitoring menu = Robolectric.buildActivity(PreEquipmentMonitoring.class).setup().get();
        menu.findViewById(R.id.storage_checks).performClick();
        StorageChecksTab storage = Probing.next(menu, StorageChecksTab.class);
        if (pm) ((androidx.viewpager.widget.ViewPager) storage.findViewById(R.id.pager)).setCurrentItem(1);
        return storage;
    }

    /** The names the page lists: the site's fridges alone. */
    private static Set<String> listed(StorageChecksTab storage, boolean pm) {
        RecyclerView list = CategoryProductTest.laidOut(storage.findViewById(pm ? R.id.list_pm : R.id.list_am));
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.description)).getText().toString());
        return names;
    }

    /** The storage checks show the PM page after noon. */
    private static boolean afternoon() {
        return LocalTime.now().toString().substring(0, 5).compareTo("12:00") > 0;
    }

    /** The summary's Another Product in the fridge flow: the storage checks again, on the page of the time of day. */
    private static StorageChecksTab anotherFridge(SummaryProbe summary, boolean pm) throws InterruptedException {
        summary.findViewById(R.id.anotherProduct).performClick();
        StorageChecksTab storage = Probing.next(summary, StorageChecksTab.class);
        if (pm) ((androidx.viewpager.widget.ViewPager) storage.findViewById(R.id.pager)).setCurrentItem(1);
        TestHost.waitFor(() -> true);
        return storage;
    }

    /** Today's tasks at D01 as the home screen's sync loads them. */
    private static void loadTodaysTasks() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + TestHost.IP + ":" + TestHost.PORT + "/monika2x", "demo.anna", "anna1234")) {
            c.createStatement().execute("SELECT tenant_go('demo')");
            BaseTaskService.taskOccurrencePrimeRS.clear();
            BaseTaskService.taskOccurrencePrimeRS.loadByUserCode(c, "D01");
        }
    }

    @Test
    public void aFreezerIsReadAndTheOverviewShowsEachFridgesLatestReadingAndNoOtherProduct() throws Exception {
        Probing.exec("DELETE FROM handprobe_reading WHERE product_id = 1291; DELETE FROM handprobe_product WHERE product_id = 1291; DELETE FROM product WHERE product_id = 1291;"
                + "INSERT INTO product (product_id, category_id, name, lower_limit, upper_limit) VALUES (1291, 1203, 'Test Freezer 12', -25, -18);"
                + "INSERT INTO handprobe_product (site_code, handprobe_no, product_id) VALUES ('D01', 3, 1291);"
                + "INSERT INTO handprobe_reading (site_code, reading_dtm, value, product_id, user_id) VALUES ('D01', now() - interval '2 hours', -30, 1291, 2), ('D01', now() - interval '1 hour', -20.5, 1291, 2)");
        try {
            Probing.signedInWithCaches().putBoolean("ProbingOnly", false);
            // the freezer's reading (-25 to -18: the pickers at -21.5), logged
            boolean pm = afternoon();
            SummaryProbe summary = probeFridge(storageChecks(pm), pm, "Test Freezer 12");
            ResultSet stored = Probing.query("SELECT value FROM handprobe_reading WHERE product_id = 1291 ORDER BY reading_dtm DESC, reading_id DESC");
            assertTrue(stored.next());
            assertEquals(-21.5, stored.getDouble(1), 1e-9);

            // the fridge flow: back to the storage checks, a fridge's reading, then Quit
            NoContactProbe reading = manualReading(anotherFridge(summary, pm), pm, "Walk-in Fridge");
            View quit = reading.findViewById(com.quadarix.app.R.id.quit);
            assertEquals(View.VISIBLE, quit.getVisibility());
            quit.performClick();
            FridgeActivity fridges = Probing.next(reading, FridgeActivity.class);

            RecyclerView cards = fridges.findViewById(R.id.recycler_view);
            Map<String, String> shown = new HashMap<>();
            TestHost.waitFor(() -> {
                CategoryProductTest.laidOut(cards);
                for (int i = 0; i < cards.getChildCount(); i++) {
                    View card = cards.getChildAt(i);
                    shown.put(((TextView) card.findViewById(R.id.unit_names)).getText().toString(), ((TextView) card.findViewById(R.id.temperature_value)).getText().toString());
                }
                return "-21.5".equals(shown.get("Test Freezer 12"));
            });
            assertEquals(Map.of("Walk-in Fridge", "3.5", "Test Freezer 12", "-21.5"), shown);
        } finally {
            Probing.exec("DELETE FROM handprobe_reading WHERE product_id = 1291; DELETE FROM handprobe_product WHERE product_id = 1291; DELETE FROM product WHERE product_id = 1291");
        }
    }

    /** The fridge's Take Reading, then the manual probe's tag (rfid 1193048): its reading screen, the pickers at the fridge range's middle. */
    private static NoContactProbe manualReading(StorageChecksTab storage, boolean pm, String fridge) {
        row(storage.findViewById(pm ? R.id.list_pm : R.id.list_am), fridge).findViewById(R.id.take_reading).performClick();
        org.robolectric.android.controller.ActivityController<ScanNfcProbe> scan = Robolectric.buildActivity(ScanNfcProbe.class, Probing.nextIntent(storage, ScanNfcProbe.class)).setup();
        scan.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x12, 0x34, 0x58}));
        return Probing.next(scan.get(), NoContactProbe.class);
    }

    private static SummaryProbe probeFridge(StorageChecksTab storage, boolean pm, String fridge) throws Exception {
        NoContactProbe reading = manualReading(storage, pm, fridge);
        reading.findViewById(com.quadarix.app.R.id.report).performClick();
        SummaryProbe summary = Probing.next(reading, SummaryProbe.class);
        Probing.runOutgoing();
        return summary;
    }

    @Test
    public void theLastFridgeProbedSubmitsTheStorageCheckWithItsComment() throws Exception {
        String cleanup = "DELETE FROM task_work WHERE task_id = 1292; DELETE FROM task_schedule WHERE task_id = 1292; DELETE FROM task WHERE task_id = 1292;"
                + "DELETE FROM area WHERE area_code = 'RF'; DELETE FROM handprobe_reading WHERE product_id IN (1292, 1293);"
                + "DELETE FROM product WHERE product_id IN (1292, 1293);";
        Probing.exec(cleanup
                + "INSERT INTO product (product_id, category_id, name, lower_limit, upper_limit) VALUES (1292, 1203, 'Test Fridge A 12', 0, 5), (1293, 1203, 'Test Fridge B 12', 0, 5);"
                + "INSERT INTO area (site_code, area_code, name) VALUES ('D01', 'RF', 'Refrigeration');"
                + "INSERT INTO task (task_id, procedure_code, task_description, task_type_code) VALUES (1292, 'TMP', 'Fridge temperatures', 'C');"
                + "INSERT INTO task_schedule (site_code, area_code, task_id, task_schedule_no, start_dtm, window_minutes) VALUES ('D01', 'RF', 1292, 1, now() - interval '30 minutes', 240)");
        try {
            PrefManager prefs = Probing.signedInWithCaches();
            prefs.putBoolean("ProbingOnly", false);
            // today's tasks as the home screen's sync loads them
            loadTodaysTasks();
            boolean pm = afternoon();
            StorageChecksTab storage = storageChecks(pm);
            TestHost.waitFor(() -> true);
            // the seed's Walk-in Fridge (read an hour ago) and the two new ones, and no other product
            assertEquals(Set.of("Walk-in Fridge", "Test Fridge A 12", "Test Fridge B 12"), listed(storage, pm));
            SummaryProbe first = probeFridge(storage, pm, "Test Fridge A 12");
            assertTrue(PrefManager.getInstance().getBoolean("FridgeProbe", false));
            ResultSet stored = Probing.query("SELECT value FROM handprobe_reading WHERE product_id = 1292");
            assertTrue(stored.next());
            assertEquals(2.5, stored.getDouble(1), 1e-9);
            assertFalse("submitted before the last fridge", Probing.query("SELECT 1 FROM task_work WHERE task_id = 1292").next());

            // a comment on the check, then the next fridge
            first.findViewById(com.quadarix.app.R.id.commetplaceholder).performClick();
            TaskOutcome outcome = Probing.next(first, TaskOutcome.class);
            ((EditText) outcome.findViewById(R.id.editText)).setText("Door seal worn");
            outcome.findViewById(R.id.button3).performClick();
            probeFridge(anotherFridge(first, pm), pm, "Test Fridge B 12");
            assertTrue(Probing.query("SELECT 1 FROM handprobe_reading WHERE product_id = 1293").next());

            ResultSet r = Probing.query("SELECT area_code, task_schedule_no, comment, user_id, success FROM task_work WHERE task_id = 1292");
            assertTrue("the storage check was not submitted", r.next());
            assertEquals("RF", r.getString(1));
            assertEquals(1, r.getInt(2));
            assertEquals("Door seal worn", r.getString(3));
            assertEquals(2, r.getInt(4));
            assertFalse(r.getBoolean(5));
        } finally {
            BaseTaskService.taskOccurrencePrimeRS.clear();
            Probing.exec(cleanup);
        }
    }

    /** A storage check as the user makes it first: the seed's fridge read and logged, then the summary's Finish; the home screen it opens. */
    private static Intent storageCheckFinished() throws Exception {
        boolean pm = afternoon();
        SummaryProbe summary = probeFridge(storageChecks(pm), pm, "Walk-in Fridge");
        summary.findViewById(R.id.btnFinish).performClick();
        Probing.runOutgoing();
        return Probing.nextIntent(summary, MainActivity.class);
    }

    @Test
    @Config(qualifiers = HomeScreenTest.TABLET)
    public void afterAStorageCheckTheProbingTileProbesTheChosenProduct() throws Exception {
        Probing.signedInWithCaches();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, storageCheckFinished()).setup().get();
        HomeScreenTest.locationOn();
        // the Probing tile, the Manual Probe from the list, Hot Food, Roast Chicken
        HomeScreenTest.shownTile(home, home.findViewById(R.id.recycler_view), 0).performClick();
        ProbeListActivity probes = Ble.next(home, ProbeListActivity.class);
        Ble.tapRow(probes.getWindow().getDecorView(), R.id.probe_list, 2);
        BleGattControlActivity activity = Ble.open(Probing.nextIntent(probes, BleGattControlActivity.class), null);
        Ble.tapRow(Ble.current(activity).requireView(), R.id.category_list, 1);
        Ble.tapRow(Ble.current(activity).requireView(), R.id.lista_product, 1);
        Fragment manual = Ble.current(activity);
        assertEquals("Roast Chicken", ((TextView) manual.requireView().findViewById(com.quadarix.app.R.id.subtitleProduct)).getText().toString());
        int before = Ble.lastReading();
        manual.requireView().findViewById(R.id.report).performClick();
        Ble.runServices(null);
        Fragment summary = Ble.current(activity);
        assertTrue(summary instanceof SummaryProbeFragment);
        assertEquals("Roast Chicken", ((TextView) summary.requireView().findViewById(R.id.product_text)).getText().toString());
        ResultSet r = Ble.query("SELECT product_id, out_of_range FROM handprobe_reading WHERE reading_id > " + before);
        assertTrue(r.next());
        assertEquals(1201, r.getInt(1));
        assertFalse(r.getBoolean(2));
    }

    @Test
    public void calibratingAfterAStorageReadingOpensTheCalibrationScreen() throws Exception {
        Probing.signedInWithCaches();
        storageCheckFinished();
        // Management, Probe Management, Calibrate, then the Blue Probe's tag (rfid 1193046)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ProbeManagement screen = ProbeManagementTest.fromMenu();
        screen.findViewById(R.id.calibrate_btn).performClick();
        org.robolectric.android.controller.ActivityController<NewScanNfcProbe> scan = Robolectric.buildActivity(NewScanNfcProbe.class, Probing.nextIntent(screen, NewScanNfcProbe.class)).setup();
        scan.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x12, 0x34, 0x56}));
        BleGattControlActivity activity = Ble.open(Probing.nextIntent(scan.get(), BleGattControlActivity.class), Ble.bluetoothService());
        assertTrue(Ble.current(activity) instanceof TemperatureCheckFragment);
    }

    private static final String BATCH_TASK = "DELETE FROM task_schedule WHERE task_id = 1294; DELETE FROM task WHERE task_id = 1294;";

    /** Today's type-B task "Roast chicken batch" (Hot Food, Roast Chicken) in KIT at D01, as the stub serves it. */
    private static void batchTaskScheduled() throws Exception {
        Probing.exec(BATCH_TASK + "INSERT INTO task (task_id, procedure_code, task_description, task_type_code, inspection_type_code, process, product_id, product_name, category_id, category_name)"
                + " VALUES (1294, 'TMP', 'Roast chicken batch', 'B', 'V', 'Cooking', 1201, 'Roast Chicken', 1201, 'Hot Food');"
                + "INSERT INTO task_schedule (site_code, area_code, task_id, task_schedule_no, start_dtm, window_minutes) VALUES ('D01', 'KIT', 1294, 1, now() - interval '10 minutes', 240)");
    }

    /**
     * The batch task's Take reading, as the Today's Checks tile (AdapterClick.startTodaysTasks) and the task list leave it,
     * then the probe in row probeRow of the probe list: the screen that the probe list opens.
     */
    private static BleGattControlActivity batchTaskProbed(int probeRow, com.quadarix.app.mono.upgrade_ble_work.ble.BluetoothService bluetooth) throws Exception {
        PrefManager.getInstance().putBoolean("ProbingOnly", false);
        loadTodaysTasks();
        for (TaskAndInstructionObject o : BaseTaskService.taskOccurrencePrimeRS.list()) if (o.getTaskId() == 1294) ListaTaskAdapter.setObject(o);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TodayTaskActionActivity action = Robolectric.buildActivity(TodayTaskActionActivity.class).setup().get();
        action.findViewById(R.id.button3).performClick();
        ProbeListActivity probes = Ble.next(action, ProbeListActivity.class);
        Ble.tapRow(probes.getWindow().getDecorView(), R.id.probe_list, probeRow);
        return Ble.open(Probing.nextIntent(probes, BleGattControlActivity.class), bluetooth);
    }

    @Test
    public void afterAStorageCheckABatchTaskOpensItsBatchScreen() throws Exception {
        batchTaskScheduled();
        Probing.signedInWithCaches();
        storageCheckFinished();
        // the Blue Probe from the list
        assertTrue(Ble.current(batchTaskProbed(0, Ble.bluetoothService())) instanceof BatchSelectionTabFragment);
    }

    /** A fridge's Take Reading after another probe flow: the fridge's own reading, stored without a batch, and the storage summary, with its comment row, next. */
    private static void storageReadingIsTheFridges() throws Exception {
        boolean pm = afternoon();
        int before = Ble.lastReading();
        SummaryProbe summary = probeFridge(storageChecks(pm), pm, "Walk-in Fridge");
        ResultSet r = Probing.query("SELECT product_id, batch_no FROM handprobe_reading WHERE reading_id > " + before);
        assertTrue(r.next());
        assertEquals(1204, r.getInt(1));
        assertNull(r.getString(2));
        assertFalse(r.next());
        assertEquals(View.VISIBLE, summary.findViewById(com.quadarix.app.R.id.commetplaceholder).getVisibility());
        assertEquals(summary.getString(R.string.another_product_text), ((TextView) summary.findViewById(R.id.anotherProduct)).getText().toString());
    }

    @Test
    public void aStorageReadingAfterAProbingReadingADeliveryOrABatchTaskIsTheFridges() throws Exception {
        batchTaskScheduled();
        // as the Probing tile leaves the flags
        Probing.signedInWithCaches();
        storageReadingIsTheFridges();

        // a delivery whose temperature is probed, accepted
        DeliveriesTest.loadCaches();
        DeliveriesTest.probedAndAccepted("T30-" + System.nanoTime());
        storageReadingIsTheFridges();

        // the batch task with the Manual Probe: an automatic batch of Roast Chicken, logged, then Finish
        BleGattControlActivity batch = batchTaskProbed(2, null);
        Ble.current(batch).requireView().findViewById(R.id.automatically_batch).performClick();
        Ble.tapRow(Ble.current(batch).requireView(), R.id.lista_product, 1);
        Ble.current(batch).requireView().findViewById(R.id.report).performClick();
        Ble.runServices(null);
        Fragment summary = Ble.current(batch);
        assertTrue(summary instanceof SummaryProbeFragment);
        summary.requireView().findViewById(R.id.btnFinish).performClick();
        Ble.runServices(null);
        storageReadingIsTheFridges();
    }
}
