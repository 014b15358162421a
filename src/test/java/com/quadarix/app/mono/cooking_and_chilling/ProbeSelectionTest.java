package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The probe picked from the list or by its NFC tag, and the list refreshed from the server. */
@RunWith(RobolectricTestRunner.class)
public class ProbeSelectionTest {

    /** A fresh process has no task picked. */
    @After
    public void noTask() {
        ListaTaskAdapter.object = null;
    }

    private static RecyclerView list(ProbeSelection activity) {
        RecyclerView rv = activity.findViewById(R.id.probe_list);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    @Test
    public void pickingABluetoothProbeStoresItAndOpensItsCategories() throws Exception {
        PrefManager prefs = Probing.signedInWithCaches();
        ProbeSelection activity = Robolectric.buildActivity(ProbeSelection.class).setup().get();
        RecyclerView rv = list(activity);
        assertEquals(3, rv.getAdapter().getItemCount());
        // the manual shortcut stays hidden
        assertEquals(View.GONE, activity.findViewById(R.id.manually).getVisibility());
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(1, prefs.getInt("handprobe_no", 0));
        assertEquals("Blue Probe", prefs.getString("handprobe_name", ""));
        assertEquals("A4C138000001", prefs.getString("BleSet", ""));
        assertEquals(0.3f, prefs.getFloat("handprobe_offset", 0f), 1e-6);
        assertEquals(BluetoothScanService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Blue Probe takes two categories, so the category screen opens
        Probing.next(activity, CategoryActivity.class);
    }

    @Test
    public void refreshReloadsTheProbesFromTheServer() throws Exception {
        Probing.signedInWithCaches();
        ProbeSelection activity = Robolectric.buildActivity(ProbeSelection.class).setup().get();
        com.quadarix.app.mono.host.TestHost.owner("demo").createStatement().execute(
                "INSERT INTO handprobe (site_code, handprobe_no, rfid, bt_addr, name) VALUES ('D01', 50, '50', 'A4C138000050', 'Spare Probe')");
        try {
            activity.findViewById(R.id.refreshButton).performClick();
            TestHost.settled();   // the reload and the list it shows
            assertEquals(4, list(activity).getAdapter().getItemCount());
        } finally {
            com.quadarix.app.mono.host.TestHost.owner("demo").createStatement().execute("DELETE FROM handprobe WHERE handprobe_no = 50");
        }
    }

    @Test
    public void aProbesTagPicksItAndAnUnknownTagDoesNothing() throws Exception {
        PrefManager prefs = Probing.signedInWithCaches();
        org.robolectric.android.controller.ActivityController<ScanNfcProbe> controller = Robolectric.buildActivity(ScanNfcProbe.class).setup();
        ScanNfcProbe activity = controller.get();
        shadowOf(activity).getNextStartedActivity(); // the location permission request
        // rfid 1193048 = 0x123458, after the tag id's first byte
        Intent unknown = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x77, 0x77, 0x77});
        controller.newIntent(unknown);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x12, 0x34, 0x58});
        controller.newIntent(tag);
        assertEquals(3, prefs.getInt("handprobe_no", 0));
        assertEquals("N", prefs.getString("TypeProbe", ""));
        // the manual probe takes two categories besides its fridge one
        Probing.next(activity, CategoryActivity.class);
    }

    @Test
    public void aProbesTagWithNoTaskOutsideTheProbingFlowsOpensItsCategoriesOrTheOpenBatches() throws Exception {
        PrefManager prefs = Probing.signedInWithCaches();
        // as the Supplying tab's product entry leaves them after an app start: no probing flow, no task tapped
        prefs.remove("ProbingOnly");
        prefs.remove("BatchOrNotBatch");
        ListaTaskAdapter.object = null;
        org.robolectric.android.controller.ActivityController<ScanNfcProbe> controller = Robolectric.buildActivity(ScanNfcProbe.class).setup();
        ScanNfcProbe activity = controller.get();
        shadowOf(activity).getNextStartedActivity(); // the location permission request
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x12, 0x34, 0x58});
        controller.newIntent(tag);
        Probing.next(activity, CategoryActivity.class);
        // the batch mode that a batch task left before the app was started again
        prefs.putString("BatchOrNotBatch", "Batch");
        controller.newIntent(tag);
        Probing.next(activity, BatchNumberSelection.class);
    }

    /** A Hot Food probe task of the given type, product and batch, as the today's-checks list leaves it. */
    private static TaskAndInstructionObject task(String type, int productId, String productName, String batchNo) {
        return new TaskAndInstructionObject(1290, 1, "TMP", "Temperatures", "Probe the stew", type, "2026-01-01 09:00:00+00", "240", "N", "",
                null, null, false, null, "KIT", null, false, batchNo, "V", null, null, null, null, null, null, "D01",
                "Cooking", productId, 1201, "Hot Food", productName, null, null, "T", "Temperature", "75 - 100", 3, null, 0, false);
    }

    /** The scan screen opened for the task, and the manual probe's tag (rfid 1193048) scanned on it. */
    private static ScanNfcProbe scanForTask(TaskAndInstructionObject task) {
        ListaTaskAdapter.object = task;
        org.robolectric.android.controller.ActivityController<ScanNfcProbe> controller = Robolectric.buildActivity(ScanNfcProbe.class).setup();
        shadowOf(controller.get()).getNextStartedActivity(); // the location permission request
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x12, 0x34, 0x58}));
        return controller.get();
    }

    @Test
    public void aTasksProductMissingFromTheProductsOpensTheProductListAfterAnotherTasksProduct() throws Exception {
        PrefManager prefs = Probing.signedInWithCaches();
        // as the today's-checks screen leaves a non-batch probe task
        prefs.putBoolean("ProbingOnly", false);
        prefs.putString("BatchOrNotBatch", "NotBatch");
        Probing.next(scanForTask(task("H", 1202, "Beef Stew", "")), NoContactProbe.class);
        Probing.next(scanForTask(task("H", 1299, "Lamb Stew", "")), ProductTab.class);
    }

    @Test
    public void aTasksBatchMissingFromTheBatchesOpensTheBatchListAfterAnotherTasksBatch() throws Exception {
        PrefManager prefs = Probing.signedInWithCaches();
        // as the today's-checks screen leaves a batch probe task
        prefs.putBoolean("ProbingOnly", false);
        prefs.putString("BatchOrNotBatch", "Batch");
        Probing.next(scanForTask(task("B", 1202, "Beef Stew", "B-STEW-01")), NoContactProbe.class);
        assertEquals("B-STEW-01", prefs.getString("Batch", ""));
        Probing.next(scanForTask(task("B", 1202, "Beef Stew", "B-STEW-99")), BatchSelectionTab.class);
    }
}
