/*
 * Tests the probe management screens reached through the management menu's second entry, using the
 * signed-in state that Ble.signedIn returns. They cover stored switches, adding a probe with its
 * Bluetooth address and NFC tag, calibrating a scanned probe, and the file entry written for a
 * scanned probe. A rejected duplicate name is covered as well. Fake Bluetooth devices and NFC
 * intents go through Robolectric shadows, services are run explicitly, and results are checked in
 * handprobe tables at site D03 or in PrefManager.
 */
package com.quadarix.app.mono.management.probe_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ListScanProbe;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.TrainingAssistance;
import com.quadarix.app.mono.upgrade_ble_work.Ble;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.ble.BluetoothService;
import com.quadarix.app.mono.upgrade_ble_work.fragment.TemperatureCheckFragment;
import com.quadarix.app.mono.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.sql.ResultSet;

/** Probe management, reached from the management menu, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProbeManagementTest {

    /** Management's Probe Management entry. */
    public static ProbeManagement fromMenu() {
        TrainingAssistance menu = Robolectric.buildActivity(TrainingAssistance.class).setup().get();
        ListView entries = menu.findViewById(R.id.management_list);
        // The click passes a real row view for position 1, with id 1, so the list's item click
        // listener receives a populated view.
        entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
        return Ble.next(menu, ProbeManagement.class);
    }

    @Test
    public void switchesAreStoredAndShownAgain() throws Exception {
        PrefManager prefs = Ble.signedIn();
        ProbeManagement screen = fromMenu();
        ((SwitchCompat) screen.findViewById(R.id.switch1)).performClick();
        ((SwitchCompat) screen.findViewById(R.id.switch3)).performClick();
        // switch1 writes ScanNfcActivated and switch3 writes AreaManualSelection. switch2 is not
        // touched, so ScanAreaNFCActivated keeps false.
        assertTrue(prefs.getBoolean("ScanNfcActivated", false));
        assertEquals(false, prefs.getBoolean("ScanAreaNFCActivated", false));
        assertTrue(prefs.getBoolean("AreaManualSelection", false));
        // A new instance, built without the menu, has to show the stored states.
        ProbeManagement again = Robolectric.buildActivity(ProbeManagement.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch1)).isChecked());
        assertEquals(false, ((SwitchCompat) again.findViewById(R.id.switch2)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch3)).isChecked());
    }

    @Test
    public void addedProbeIsCreatedWithItsProductsAndActions() throws Exception {
        PrefManager prefs = Ble.signedIn();
        // The millisecond remainder, below 10^6, makes the probe name and short name distinct
        // between runs.
        long run = System.currentTimeMillis() % 1000000;
        ProbeManagement screen = fromMenu();
        screen.findViewById(R.id.addprobe_btn).performClick();
        Intent start = shadowOf(screen).getNextStartedActivity();
        ActivityController<AddProbe> controller = Robolectric.buildActivity(AddProbe.class, start).setup();
        AddProbe add = controller.get();
        // The add screen reloads probes on each resume, so loading has to finish before its
        // spinners are used.
        TestHost.settled();   // the probes it reloads on each resume
        Ble.choose(add.findViewById(R.id.spinnerProbeType), "Bluetooth");
        Ble.choose(add.findViewById(R.id.spinnerArea), "Probe bench");
        Ble.choose(add.findViewById(R.id.spinnerProducts), "Beef Stew", "Rice Salad");
        Ble.choose(add.findViewById(R.id.spinnerActions), "Reheat");
        ((EditText) add.findViewById(R.id.probename)).setText("Bench " + run);
        ((EditText) add.findViewById(R.id.probeshortname)).setText("B" + run);

        // the Bluetooth address: the scan lists the probe the device finds, a tap hands it back
        add.findViewById(R.id.searhcbt).performClick();
        ListScanProbe scan = Ble.next(add, ListScanProbe.class);
        BluetoothDevice probe = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:14:01");
        shadowOf(probe).setName("Monika T1");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, probe));
        // The ACTION_FOUND broadcast is delivered on the main looper, so idling it lets the scan
        // list show the found device before its row is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Ble.tapRow(scan.getWindow().getDecorView(), R.id.probebtscan, 0);
        assertTrue(scan.isFinishing());
        // Pausing and resuming the add screen makes it pick up the address chosen in the scan
        // list.
        controller.pause().resume();
        TestHost.settled();
        assertEquals("A4:C1:38:00:14:01", ((TextView) add.findViewById(R.id.btaddress)).getText().toString());

        // the probe's NFC tag
        long rfid = 0x500000 + run;
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID,
                new byte[]{0x04, (byte) (rfid >> 16), (byte) (rfid >> 8), (byte) rfid}));
        // The scanned id is kept in the NfcToAdd preference as its decimal value.
        assertEquals(String.valueOf(rfid), prefs.getString("NfcToAdd", ""));

        assertTrue(add.findViewById(R.id.submit_probe).isEnabled());
        add.findViewById(R.id.submit_probe).performClick();
        Ble.runServices(null);
        assertTrue(add.isFinishing());
        ResultSet r = Ble.query("SELECT handprobe_no, handprobe_type_code, area_code, short_name, rfid, bt_addr FROM handprobe WHERE site_code = 'D03' AND name = 'Bench " + run + "'");
        assertTrue(r.next());
        int no = r.getInt(1);
        assertEquals("B", r.getString(2));
        // The chosen names are stored as codes: "Bluetooth" becomes type B and "Probe bench"
        // becomes area BLEA.
        assertEquals("BLEA", r.getString(3));
        assertEquals("B" + run, r.getString(4));
        assertEquals(String.valueOf(rfid), r.getString(5));
        // The address is stored without its colons.
        assertEquals("A4C138001401", r.getString(6));
        r = Ble.query("SELECT string_agg(product_id::text, ',' ORDER BY product_id) FROM handprobe_product WHERE site_code = 'D03' AND handprobe_no = " + no);
        r.next();
        // "Beef Stew" and "Rice Salad" are stored as product ids 1202 and 1203, ordered by id.
        assertEquals("1202,1203", r.getString(1));
        r = Ble.query("SELECT string_agg(action_code || ' ' || action_name, ',') FROM handprobe_action WHERE site_code = 'D03' AND handprobe_no = " + no);
        r.next();
        assertEquals("RH Reheat", r.getString(1));
    }

    @Test
    public void calibrationOfTheScannedProbeIsStored() throws Exception {
        PrefManager prefs = Ble.signedIn();
        // the DB error log, as ResultSetWrapper keeps it, stays apart from the calibrate flag
        String errors = "[{\"sql\":\"SELECT 1\",\"date\":\"2026-12-17\",\"error\":\"timeout\"}]";
        prefs.setString("DBSummary", errors);
        ProbeManagement screen = fromMenu();
        screen.findViewById(R.id.calibrate_btn).performClick();
        // The calibrate button sets the CALIBRATE flag before the scan screen opens, and the scan
        // screen's next intent selects the "tempcheck" fragment.
        assertTrue(prefs.getBoolean(Constants.CALIBRATE, false));
        ActivityController<NewScanNfcProbe> scan = Robolectric.buildActivity(NewScanNfcProbe.class, shadowOf(screen).getNextStartedActivity()).setup();
        scan.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, Ble.TAG));
        Intent next = shadowOf(scan.get()).getNextStartedActivity();
        assertEquals("tempcheck", next.getStringExtra("selectedfragment"));
        BluetoothService service = Ble.bluetoothService();
        BleGattControlActivity activity = Ble.open(next, service);
        Fragment check = Ble.current(activity);
        assertTrue(check instanceof TemperatureCheckFragment);
        // The probe reports tenths of a degree, so 823 is shown as 82.3 °C.
        Ble.probeSends(823, -1);
        assertEquals("82.3 °C", ((TextView) check.requireView().findViewById(R.id.display)).getText().toString());
        ((com.shawnlin.numberpicker.NumberPicker) check.requireView().findViewById(R.id.number_picker)).setValue(-4);
        // The highest calibration_no before the report is recorded, with 0 when the table is
        // empty, so only the newly written row matches below.
        ResultSet before = Ble.query("SELECT coalesce(max(calibration_no), 0) FROM handprobe_calibration");
        before.next();
        check.requireView().findViewById(R.id.report).performClick();
        Ble.runServices(service);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ResultSet r = Ble.query("SELECT c.offset_tenths, c.user_id, h.calibration_degrees FROM handprobe_calibration c JOIN handprobe h USING (site_code, handprobe_no)"
                + " WHERE c.site_code = 'D03' AND c.handprobe_no = 1301 AND c.calibration_no > " + before.getInt(1));
        assertTrue(r.next());
        assertEquals(-4, r.getInt(1));
        assertEquals(prefs.getInt("userId", 0), r.getInt(2));
        // The picker value -4 is stored as -4 tenths, and the probe's calibration_degrees becomes
        // -4 / 10 = -0.4.
        assertEquals(-0.4, r.getDouble(3), 0.0001);
        assertEquals(errors, prefs.getString("DBSummary", ""));
    }

    @Test
    public void scannedProbeIsRegisteredToTheFile() throws Exception {
        PrefManager prefs = Ble.signedIn();
        // Background location permission is granted before the Bluetooth scan starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        java.io.File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        java.io.File file = new java.io.File(downloads, "probetoadd.txt");
        // Deleting any earlier file means the assert at the end sees only this run's line.
        file.delete();
        ProbeManagement screen = fromMenu();
        screen.findViewById(R.id.scan_btn).performClick();
        // The scan path clears the CALIBRATE flag. The default of true would fail if it were left
        // unset.
        assertEquals(false, prefs.getBoolean(Constants.CALIBRATE, true));
        ListScanProbe scan = Ble.next(screen, ListScanProbe.class);
        BluetoothDevice probe = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:14:02");
        shadowOf(probe).setName("Monika T2");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, probe));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Ble.tapRow(scan.getWindow().getDecorView(), R.id.probebtscan, 0);
        assertEquals("A4:C1:38:00:14:02", prefs.getString("Address", ""));
        // the old Bluetooth service connects to the chosen probe while its tag is scanned
        Ble.runServices(null);
        Ble.probeSends(shadowOf(probe).getBluetoothGatts().get(0), "A4:C1:38:00:14:02", 209, -1);
        ActivityController<ScanNfcBT> nfc = Robolectric.buildActivity(ScanNfcBT.class, shadowOf(scan).getNextStartedActivity()).setup();
        TestHost.settled();
        nfc.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, 0x01, 0x02, 0x03}));
        TemperatureCheckActivity check = Ble.next(nfc.get(), TemperatureCheckActivity.class);
        // A reading of 214 tenths is shown as 21.4 °C. The report stores "21.4" in
        // TemperatureDetected and returns to MainActivity.
        Ble.probeSends(shadowOf(probe).getBluetoothGatts().get(0), "A4:C1:38:00:14:02", 214, -1);
        assertEquals("21.4 °C", ((TextView) check.findViewById(R.id.display)).getText().toString());
        check.findViewById(R.id.report).performClick();
        assertEquals("21.4", prefs.getString("TemperatureDetected", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        // The line holds the device name, the address, and the tag id twice, once as decimal 66051
        // and once as hex 010203, followed by CRLF.
        assertEquals("Monika T2 A4:C1:38:00:14:02 66051 010203\r\n", new String(java.nio.file.Files.readAllBytes(file.toPath())));
    }

    @Test
    public void probeWithANameInUseIsNotAdded() throws Exception {
        PrefManager prefs = Ble.signedIn();
        // NfcToAdd is cleared so no tag id left by another test reaches this screen.
        prefs.putString("NfcToAdd", "");
        ProbeManagement screen = fromMenu();
        screen.findViewById(R.id.addprobe_btn).performClick();
        AddProbe add = Ble.next(screen, AddProbe.class);
        TestHost.settled();
        Ble.choose(add.findViewById(R.id.spinnerProducts), "Beef Stew");
        Ble.choose(add.findViewById(R.id.spinnerActions), "Reheat");
        ((EditText) add.findViewById(R.id.probename)).setText("BLE Manual");
        ((EditText) add.findViewById(R.id.probeshortname)).setText("ZZ");
        ((TextView) add.findViewById(R.id.nfcaddress)).setText("0A0B0C");
        ((EditText) add.findViewById(R.id.probename)).setText("BLE Manual");
        add.findViewById(R.id.submit_probe).performClick();
        // A name already in use is refused with a toast. No service is started, and the add screen
        // stays open.
        assertEquals("This Probe Name is already in use!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(false, add.isFinishing());
    }
}
