/*
 * Drives the Bluetooth and manual probe screens in Robolectric and checks what they leave behind:
 * preference values, toasts, the next started activity, the fragment on show in
 * BleGattControlActivity, and rows in the handprobe_reading and task_work tables read back through
 * Ble.query. Each test signs in through Ble.signedIn, writes the preference keys the screens read,
 * passes the probe number to Ble.probe and opens the activity at a named fragment with Ble.open.
 * Bluetooth readings go in through Ble.probeSends in tenths of a degree, so 823 shows as 82.3.
 * Tests that store a reading take Ble.lastReading before pressing report and call Ble.runServices
 * after it. Only then do they query rows with a higher reading_id, so rows from earlier runs are
 * left out.
 */
package com.quadarix.app.mono.upgrade_ble_work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.upgrade_ble_work.fragment.CorrectiveActionPageFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.NoContactProbeFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.ProbingActionPageFragment;
import com.shawnlin.numberpicker.NumberPicker;
import com.quadarix.app.mono.upgrade_ble_work.fragment.TaskOutcomeFragment;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.activities.ProbeListActivity;
import com.quadarix.app.mono.upgrade_ble_work.ble.BluetoothService;
import com.quadarix.app.mono.upgrade_ble_work.fragment.BatchSelectionTabFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.CategoryFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.ProductTabFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.SummaryProbeFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.TemperatureFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;

/** The Bluetooth probe flow (upgrade_ble_work) against the stub server, with the probe given through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleProbeFlowTest {

    /**
     * Scanning the tag Ble.TAG while the scan screen is up stores probe number 1301, its Bluetooth
     * address in BleSet and the type letter B. It also shows a toast naming the probe type and
     * starts BleGattControlActivity at the category fragment.
     */
    @Test
    public void nfcTagIdentifiesTheProbeAndOpensItsCategories() throws Exception {
        PrefManager prefs = Ble.signedIn();
        // Set before the activity is built, so the screen already has it when it first runs.
        prefs.putBoolean("ProbingOnly", true);
        ActivityController<NewScanNfcProbe> screen = Robolectric.buildActivity(NewScanNfcProbe.class).setup();
        NewScanNfcProbe scan = screen.get();
        // newIntent hands the tag to the already resumed activity, as a fresh scan would arrive;
        // no other extra is given, so the screen identifies the probe from these id bytes alone.
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, Ble.TAG));
        assertEquals(1301, prefs.getInt("handprobe_no", 0));
        assertEquals(Ble.BT_ADDR, prefs.getString("BleSet", ""));
        assertEquals("B", prefs.getString("TypeProbe", ""));
        assertEquals("Probe Detected: BLE Probe", ShadowToast.getTextOfLatestToast());
        // The shadow records started intents in order; this takes the oldest one, which must be
        // the control activity.
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(BleGattControlActivity.class.getName(), next.getComponent().getClassName());
        // The selectedfragment extra names the fragment the control activity shows first; here it
        // is category, while the probe list test gets product for the same probe.
        assertEquals("category", next.getStringExtra("selectedfragment"));
    }

    /**
     * A tag id that matches no probe leaves handprobe_no at the default 0 passed to getInt, and no
     * screen of the app is started.
     */
    @Test
    public void unknownNfcTagChoosesNoProbe() throws Exception {
        PrefManager prefs = Ble.signedIn();
        Ble.probingOnly(prefs);
        ActivityController<NewScanNfcProbe> screen = Robolectric.buildActivity(NewScanNfcProbe.class).setup();
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x7F, 0x7F, 0x7F}));
        assertEquals(0, prefs.getInt("handprobe_no", 0));
        // Drains every started intent; an implicit one with a null component is allowed, but none
        // may name an activity class.
        for (Intent started; (started = shadowOf(screen.get()).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());
        }
    }

    /**
     * Tapping the first row of the probe list stores the same number and address as the NFC path,
     * then starts the control activity at the product fragment.
     */
    @Test
    public void probePickedFromTheListOpensItsProducts() throws Exception {
        PrefManager prefs = Ble.signedIn();
        prefs.putBoolean("ProbingOnly", true);
        prefs.putBoolean(com.quadarix.app.mono.utils.Constants.CALIBRATE, false);
        ProbeListActivity list = Robolectric.buildActivity(ProbeListActivity.class).setup().get();
        // tapRow finds probe_list under the window's decor view and taps position 0, which the
        // asserts below show is probe 1301.
        Ble.tapRow(list.getWindow().getDecorView(), R.id.probe_list, 0);
        assertEquals(1301, prefs.getInt("handprobe_no", 0));
        assertEquals(Ble.BT_ADDR, prefs.getString("BleSet", ""));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(BleGattControlActivity.class.getName(), next.getComponent().getClassName());
        // one category (Hot Food) with two products for this probe: the product screen
        assertEquals("product", next.getStringExtra("selectedfragment"));
    }

    /**
     * A value of 823 sent by the connected probe 1301 shows on the temperature fragment as 82.3
     * °C, one tenth of the sent value, while the header shows the fetching message.
     */
    @Test
    public void connectedProbeStreamsItsReadingToTheTemperatureScreen() throws Exception {
        PrefManager prefs = Ble.signedIn();
        Ble.probe(prefs, 1301);
        BluetoothService service = Ble.bluetoothService();
        BleGattControlActivity activity = Ble.open("temperature", service);
        Ble.probeSends(823, -1);
        assertEquals("Fetching data from BLE Probe", ((TextView) activity.findViewById(R.id.item_name)).getText().toString());
        Fragment fragment = Ble.current(activity);
        assertTrue(fragment instanceof TemperatureFragment);
        assertEquals("82.3 °C", ((TextView) fragment.requireView().findViewById(R.id.display)).getText().toString());
    }

    /**
     * Walks the category, product and temperature screens and reports a reading of 82.3 against
     * the 70 - 90 range. It expects exactly one new handprobe_reading row for product 1201, with
     * out_of_range false and no batch.
     */
    @Test
    public void bluetoothReadingInRangeIsLoggedAgainstTheChosenProduct() throws Exception {
        PrefManager prefs = Ble.signedIn();
        Ble.probingOnly(prefs);
        Ble.probe(prefs, 1301);
        BluetoothService service = Ble.bluetoothService();
        BleGattControlActivity activity = Ble.open("category", service);
        Fragment categories = Ble.current(activity);
        assertTrue(categories instanceof CategoryFragment);
        // Category row 0 is the one with id 1201, stored in CategoryId before the product tabs
        // replace the category list.
        Ble.tapRow(categories.requireView(), R.id.category_list, 0);
        assertEquals(1201, prefs.getInt("CategoryId", 0));
        Fragment tabs = Ble.current(activity);
        assertTrue(tabs instanceof ProductTabFragment);
        // products of the category, by name: Beef Stew, Roast Chicken
        Ble.tapRow(tabs.requireView(), R.id.lista_product, 1);
        Fragment temperature = Ble.current(activity);
        assertTrue(temperature instanceof TemperatureFragment);
        // Sent only once the temperature screen is up, so the value reaches that fragment.
        Ble.probeSends(823, -1);
        Spinner process = temperature.requireView().findViewById(R.id.spinnerProduct);
        // The spinner item joins process name and range with a slash. The stored row keeps the
        // process part, BLE Core, and 82.3 lies inside 70 - 90, which matches out_of_range false
        // below.
        assertEquals("BLE Core/70 - 90", process.getSelectedItem().toString());
        // Highest reading id before the report; the query takes only rows above it, and the final
        // next() check proves exactly one was added.
        int before = Ble.lastReading();
        temperature.requireView().findViewById(R.id.report).performClick();
        // The summary and the row are checked only after this call, so the test expects the report
        // to be stored once the services have run.
        Ble.runServices(service);
        assertTrue(Ble.current(activity) instanceof SummaryProbeFragment);
        ResultSet r = Ble.query("SELECT site_code, handprobe_no, process, value, product_id, out_of_range, batch_no, user_id FROM handprobe_reading WHERE reading_id > " + before);
        assertTrue(r.next());
        assertEquals("D03", r.getString(1));
        assertEquals(1301, r.getInt(2));
        assertEquals("BLE Core", r.getString(3));
        assertEquals(82.3, r.getDouble(4), 0.001);
        assertEquals(1201, r.getInt(5));
        assertFalse(r.getBoolean(6));
        // No batch was chosen on this path, so batch_no is null.
        assertEquals(null, r.getString(7));
        // user_id is checked only for presence; the task test compares it with the signed-in
        // userId.
        assertNotNull(r.getString(8));
        assertFalse(r.next());
    }

    /**
     * A probe task needing two samples, where each report takes one reading and the second leads
     * to the task's corrective actions. A comment is then added, and Finish stores a task_work row
     * keyed by the task's scheduled time.
     */
    @Test
    public void taskSamplesActionsAndCommentAreSubmittedWithTheTask() throws Exception {
        PrefManager prefs = Ble.signedIn();
        // The task object is kept for its scheduled time, which picks out its task_work row at the
        // end.
        TaskAndInstructionObject task = Ble.task();
        // as today's task screen leaves them for a probe task with a positive action
        prefs.putBoolean("ProbingOnly", false);
        prefs.putBoolean("TaskProbe", true);
        prefs.putBoolean("FromTaskSchedule", false);
        prefs.putString("BatchOrNotBatch", "NotBatch");
        // ActionForTask true sends this flow through the corrective action page; the other task
        // test sets it false and reaches the summary directly.
        prefs.putBoolean("ActionForTask", true);
        prefs.putBoolean("Positive", true);
        prefs.putString("CommentTask", "");
        prefs.putInt("ContBatch", 1);
        prefs.putInt("CategoryId", 1201);
        prefs.remove("ProcessName");
        Ble.probe(prefs, 1301);
        BluetoothService service = Ble.bluetoothService();
        BleGattControlActivity activity = Ble.open("product", service);
        // Row 0 of this probe's products is the one stored below with id 1202.
        Ble.tapRow(Ble.current(activity).requireView(), R.id.lista_product, 0);
        Fragment temperature = Ble.current(activity);
        assertTrue(temperature instanceof TemperatureFragment);
        TextView samples = temperature.requireView().findViewById(R.id.batch_sample);
        // The counter starts at sample 1 of 2 before any reading is sent.
        assertEquals("Reading : 1 of 2", samples.getText().toString());
        int before = Ble.lastReading();
        Ble.probeSends(801, -1);
        // The first report moves the counter to 2 of 2 and keeps the reading screen, so the same
        // fragment's views serve the second sample.
        temperature.requireView().findViewById(R.id.report).performClick();
        assertEquals("Reading : 2 of 2", samples.getText().toString());
        assertTrue(Ble.current(activity) instanceof TemperatureFragment);
        Ble.probeSends(795, -1);
        temperature.requireView().findViewById(R.id.report).performClick();
        // Both readings are checked only after the second report and this run: 80.1 then 79.5,
        // from the sent 801 and 795.
        Ble.runServices(service);
        // ORDER BY reading_id returns the rows in the order taken; the final next() check proves
        // there is no third row.
        ResultSet r = Ble.query("SELECT value, product_id FROM handprobe_reading WHERE reading_id > " + before + " ORDER BY reading_id");
        assertTrue(r.next());
        assertEquals(80.1, r.getDouble(1), 0.001);
        assertEquals(1202, r.getInt(2));
        assertTrue(r.next());
        assertEquals(79.5, r.getDouble(1), 0.001);
        assertFalse(r.next());

        // the task's corrective actions once all samples are taken
        Fragment actions = Ble.current(activity);
        assertTrue(actions instanceof CorrectiveActionPageFragment);
        // Tapping action row 0 gives the single code BLEOK that task_work later holds in
        // action_code_csv.
        Ble.tapRow(actions.requireView(), R.id.recyclerview, 0);
        actions.requireView().findViewById(R.id.proceedbtn).performClick();
        Fragment summary = Ble.current(activity);
        assertTrue(summary instanceof SummaryProbeFragment);

        // the outcome comment, back to the summary
        summary.requireView().findViewById(com.quadarix.app.R.id.commetplaceholder).performClick();
        Fragment outcome = Ble.current(activity);
        assertTrue(outcome instanceof TaskOutcomeFragment);
        ((EditText) outcome.requireView().findViewById(R.id.editText)).setText("Stew held hot");
        // button3 takes the typed text back to the summary, which then shows it in comments.
        outcome.requireView().findViewById(R.id.button3).performClick();
        summary = Ble.current(activity);
        assertTrue(summary instanceof SummaryProbeFragment);
        assertEquals("Stew held hot", ((TextView) summary.requireView().findViewById(com.quadarix.app.R.id.comments)).getText().toString());

        // Finish, followed by a run of the services, starts MainActivity and finishes the control
        // activity; the task_work row is read only after both.
        summary.requireView().findViewById(R.id.btnFinish).performClick();
        Ble.runServices(service);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The scheduled time string is cast with PostgreSQL's ::timestamptz so it compares as a
        // timestamp, selecting this task's row for that time.
        r = Ble.query("SELECT success, action_code_csv, comment, user_id, product_id, process, range FROM task_work WHERE task_id = 1301 AND scheduled_dtm = '"
                + task.getScheduledDtm() + "'::timestamptz");
        assertTrue(r.next());
        assertTrue(r.getBoolean(1));
        assertEquals("BLEOK", r.getString(2));
        assertEquals("Stew held hot", r.getString(3));
        assertEquals(prefs.getInt("userId", 0), r.getInt(4));
        assertEquals(1202, r.getInt(5));
        // Process and range are stored in separate columns, the two halves of the BLE Core/70 - 90
        // spinner text seen in the other Bluetooth test.
        assertEquals("BLE Core", r.getString(6));
        assertEquals("70 - 90", r.getString(7));
    }

    /**
     * For manual probe 1302 on a task, Another Product on the summary returns to the manual
     * reading screen and keeps the activity open.
     */
    @Test
    public void anotherReadingOfTheTasksProductOpensTheReadingScreenAgain() throws Exception {
        PrefManager prefs = Ble.signedIn();
        Ble.task("H", 1201, "Roast Chicken");
        // as today's task screen leaves them for a probe task
        prefs.putBoolean("ProbingOnly", false);
        prefs.putBoolean("TaskProbe", true);
        prefs.putBoolean("FromTaskSchedule", false);
        prefs.putString("BatchOrNotBatch", "NotBatch");
        // ActionForTask is false here, so the report goes straight to the summary with no action
        // screen.
        prefs.putBoolean("ActionForTask", false);
        prefs.putInt("ContBatch", 1);
        prefs.putInt("CategoryId", 1201);
        prefs.remove("ProcessName");
        Ble.probe(prefs, 1302);
        // No Bluetooth service is passed; the product tap for probe 1302 opens
        // NoContactProbeFragment, where readings are entered by hand.
        BleGattControlActivity activity = Ble.open("product", null);
        Ble.tapRow(Ble.current(activity).requireView(), R.id.lista_product, 0);
        Fragment manual = Ble.current(activity);
        assertTrue(manual instanceof NoContactProbeFragment);
        manual.requireView().findViewById(R.id.report).performClick();
        Ble.runServices(null);
        Fragment summary = Ble.current(activity);
        assertTrue(summary instanceof SummaryProbeFragment);
        summary.requireView().findViewById(R.id.anotherProduct).performClick();
        assertTrue(Ble.current(activity) instanceof NoContactProbeFragment);
        // The activity stays open, unlike Finish in the task test, which finishes it.
        assertFalse(activity.isFinishing());
    }

    /**
     * A manual reading set on two pickers, whole degrees 76 and tenths 4, is stored as 76.4 for
     * product 1201 with no batch.
     */
    @Test
    public void manualReadingIsLoggedFromThePickers() throws Exception {
        PrefManager prefs = Ble.signedIn();
        Ble.probingOnly(prefs);
        prefs.putInt("CategoryId", 1201);
        Ble.probe(prefs, 1302);
        BleGattControlActivity activity = Ble.open("product", null);
        Ble.tapRow(Ble.current(activity).requireView(), R.id.lista_product, 0);
        Fragment manual = Ble.current(activity);
        assertTrue(manual instanceof NoContactProbeFragment);
        // The product's lower bound shows with one decimal, 70.0; 76.4 is above it, hence
        // out_of_range false below.
        assertEquals("70.0", ((TextView) manual.requireView().findViewById(R.id.lowerRange)).getText().toString());
        ((NumberPicker) manual.requireView().findViewById(R.id.number_picker)).setValue(76);
        ((NumberPicker) manual.requireView().findViewById(R.id.number_picker2)).setValue(4);
        // Taken after the pickers are set and before report, so the row the query returns is this
        // reading.
        int before = Ble.lastReading();
        manual.requireView().findViewById(R.id.report).performClick();
        Ble.runServices(null);
        assertTrue(Ble.current(activity) instanceof SummaryProbeFragment);
        ResultSet r = Ble.query("SELECT handprobe_no, value, product_id, out_of_range, batch_no FROM handprobe_reading WHERE reading_id > " + before);
        assertTrue(r.next());
        assertEquals(1302, r.getInt(1));
        // 76 from the first picker plus 4 tenths from the second gives 76.4.
        assertEquals(76.4, r.getDouble(2), 0.001);
        assertEquals(1201, r.getInt(3));
        assertFalse(r.getBoolean(4));
        assertEquals(null, r.getString(5));
    }

    /**
     * A Bluetooth reading of 65.2, below the 70 lower bound of Roast Chicken's range, opens
     * ProbingActionPageFragment. Proceed needs an action ticked, and the stored row carries that
     * action's code RH with out_of_range true.
     */
    @Test
    public void outOfRangeReadingIsStoredWithTheChosenCorrectiveAction() throws Exception {
        PrefManager prefs = Ble.signedIn();
        Ble.probingOnly(prefs);
        // With SwitchBatchSetting false, the row below carries no batch number.
        prefs.putBoolean("SwitchBatchSetting", false);
        prefs.putInt("CategoryId", 1201);
        Ble.probe(prefs, 1301);
        BluetoothService service = Ble.bluetoothService();
        BleGattControlActivity activity = Ble.open("product", service);
        Ble.tapRow(Ble.current(activity).requireView(), R.id.lista_product, 1);
        Fragment temperature = Ble.current(activity);
        // 652 tenths is 65.2 °C, below the 70.0 lower bound, so the report leads to the action
        // page instead of the summary.
        Ble.probeSends(652, -1);
        int before = Ble.lastReading();
        temperature.requireView().findViewById(R.id.report).performClick();
        Fragment actions = Ble.current(activity);
        assertTrue(actions instanceof ProbingActionPageFragment);
        // nothing chosen yet: the screen asks for an action and stores nothing
        prefs.putBoolean("Selected", false);
        actions.requireView().findViewById(R.id.proceedbtn).performClick();
        assertEquals(actions, Ble.current(activity));
        // Row 0 is tapped through its action_check view, which ticks the action whose code RH is
        // stored below.
        Ble.tapRow(actions.requireView(), R.id.recyclerview, 0, R.id.action_check);
        actions.requireView().findViewById(R.id.proceedbtn).performClick();
        Ble.runServices(service);
        assertTrue(Ble.current(activity) instanceof SummaryProbeFragment);
        ResultSet r = Ble.query("SELECT value, product_id, out_of_range, action_code, batch_no FROM handprobe_reading WHERE reading_id > " + before);
        assertTrue(r.next());
        assertEquals(65.2, r.getDouble(1), 0.001);
        assertEquals(1201, r.getInt(2));
        assertTrue(r.getBoolean(3));
        assertEquals("RH", r.getString(4));
        assertEquals(null, r.getString(5));
        assertFalse(r.next());
    }

    /**
     * In a batch task, the batch is typed by hand on the batch tab and stored in Batch with
     * NewBatchNumber true, then typed again on the product screen. The reading row must join to an
     * open site_product_batch row for the same site, product and batch.
     */
    @Test
    public void typedBatchOfABatchTaskIsLoggedWithItsProduct() throws Exception {
        PrefManager prefs = Ble.signedIn();
        // The current time modulo 1000000 gives a suffix of up to six digits, for example
        // BLE-123456, so each run types a batch number the server is unlikely to hold yet.
        String batch = "BLE-" + System.currentTimeMillis() % 1000000;
        Ble.task("B", 0, "");
        prefs.putBoolean("ProbingOnly", false);
        prefs.putBoolean("TaskProbe", true);
        prefs.putBoolean("ActionForTask", false);
        prefs.putBoolean("StillBatch", false);
        prefs.putBoolean("SwitchBatchSetting", true);
        prefs.putString("BatchOrNotBatch", "Batch");
        prefs.putInt("ContBatch", 1);
        Ble.probe(prefs, 1301);
        BluetoothService service = Ble.bluetoothService();
        // Opened at batchselectiontab, where batch_manually brings up the dialog that typeBatch
        // fills.
        BleGattControlActivity activity = Ble.open("batchselectiontab", service);
        Fragment batches = Ble.current(activity);
        assertTrue(batches instanceof BatchSelectionTabFragment);
        batches.requireView().findViewById(R.id.batch_manually).performClick();
        typeBatch(batch);
        assertEquals(batch, prefs.getString("Batch", ""));
        assertTrue(prefs.getBoolean("NewBatchNumber", false));
        Fragment tabs = Ble.current(activity);
        assertTrue(tabs instanceof ProductTabFragment);
        // Roast Chicken (one sample); the product screen asks for the batch again
        Ble.tapRow(tabs.requireView(), R.id.lista_product, 1);
        typeBatch(batch);
        Fragment temperature = Ble.current(activity);
        assertTrue(temperature instanceof TemperatureFragment);
        // 776 gives 77.6, which the test expects to be in range, as the report goes straight to
        // the summary.
        Ble.probeSends(776, -1);
        int before = Ble.lastReading();
        temperature.requireView().findViewById(R.id.report).performClick();
        Ble.runServices(service);
        assertTrue(Ble.current(activity) instanceof SummaryProbeFragment);
        // USING joins on site_code, product_id and batch_no together, so a row comes back only
        // when the batch exists for this site and product; is_open then shows the batch was left
        // open.
        ResultSet r = Ble.query("SELECT r.value, r.product_id, r.batch_no, b.is_open FROM handprobe_reading r JOIN site_product_batch b USING (site_code, product_id, batch_no) WHERE r.reading_id > " + before);
        assertTrue(r.next());
        assertEquals(77.6, r.getDouble(1), 0.001);
        assertEquals(1201, r.getInt(2));
        assertEquals(batch, r.getString(3));
        assertTrue(r.getBoolean(4));
    }

    /**
     * Fills the latest dialog Robolectric has seen with the batch number and presses its add
     * button. It then runs the main looper until idle, so work the click posts is done before the
     * test reads prefs or the current fragment.
     */
    private static void typeBatch(String batch) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.batch_toadd)).setText(batch);
        dialog.findViewById(R.id.button_add).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The Probing tile opens the NFC scan screen when ScanNfcActivated is true, setting
     * ProbingOnly and NotBatch on the way, and opens the probe list when it is false.
     */
    @Test
    public void probingTileOpensTheNfcScanOrTheProbeList() throws Exception {
        PrefManager prefs = Ble.signedIn();
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // A plain Activity serves as host; its shadow records what the click starts.
        android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel probing =
                new com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel("Probing", true, 0, 0);
        prefs.putBoolean("ScanNfcActivated", true);
        prefs.putBoolean("ProbingOnly", false);
        // ProbingOnly was false before this click and is true after it, so the click itself sets
        // it.
        com.quadarix.app.mono.utils.AdapterClick.handleItemClick(probing, home);
        assertEquals(NewScanNfcProbe.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("ProbingOnly", false));
        assertEquals("NotBatch", prefs.getString("BatchOrNotBatch", ""));
        // Only ScanNfcActivated changes between the two clicks, so it alone decides between the
        // scan screen and the probe list.
        prefs.putBoolean("ScanNfcActivated", false);
        com.quadarix.app.mono.utils.AdapterClick.handleItemClick(probing, home);
        assertEquals(ProbeListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Ticking a product puts it on the favourites page. Tapping it there sets PageAdapterFavourite
     * and keeps it in NewFavouriteProductAdapter.productObject, and with TypeProbe N it starts the
     * NoContactProbe activity.
     */
    @Test
    public void tickedProductIsOfferedAmongTheFavourites() throws Exception {
        PrefManager prefs = Ble.signedIn();
        Ble.probingOnly(prefs);
        prefs.putInt("CategoryId", 1201);
        // the Bluetooth probe's products, with the probe type that opens the manual screen
        Ble.probe(prefs, 1301).putString("TypeProbe", "N");
        BleGattControlActivity activity = Ble.open("product", null);
        Fragment tabs = Ble.current(activity);
        RecyclerView products = tabs.requireView().findViewById(R.id.lista_product);
        // checkBox2 on row 0 marks Beef Stew, the product the favourites page later offers.
        Ble.tapRow(tabs.requireView(), R.id.lista_product, 0, R.id.checkBox2);
        // the search takes the name as typed
        ((androidx.appcompat.widget.SearchView) tabs.requireView().findViewById(R.id.searchView)).setQuery("Roast", true);
        // Idling the main looper lets the posted search work finish before the adapter count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, products.getAdapter().getItemCount());
        ((androidx.viewpager.widget.ViewPager) tabs.requireView().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pager's second child holds the favourites page; Ble.find looks up its RecyclerView.
        RecyclerView favourites = Ble.find(((androidx.viewpager.widget.ViewPager) tabs.requireView().findViewById(R.id.pager)).getChildAt(1), RecyclerView.class);
        assertEquals(1, favourites.getAdapter().getItemCount());
        // The favourites list is passed in directly, so no view id is given.
        Ble.tapRow(favourites, View.NO_ID, 0);
        assertTrue(prefs.getBoolean("PageAdapterFavourite", false));
        assertEquals("Beef Stew", com.quadarix.app.mono.upgrade_ble_work.adapter.NewFavouriteProductAdapter.productObject.getProductName());
        // With TypeProbe N, the tap opens the separate NoContactProbe activity, not the fragment
        // of the same name used in the manual tests.
        assertEquals(com.quadarix.app.mono.cooking_and_chilling.NoContactProbe.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
