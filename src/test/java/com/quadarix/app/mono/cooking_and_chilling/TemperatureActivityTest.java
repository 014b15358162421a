/*
 * Fakes a Bluetooth LE thermometer with Robolectric shadows and drives the app's scan and GATT
 * services against it. bluetoothOn grants permissions, enables the adapter and resets the static
 * flags of BluetoothScanService and CallbackBle. connectedProbe runs the started scan service,
 * broadcasts the probe as found, runs the started CallbackBle, attaches a thermometer service to
 * the GATT it opened and reports the connection. indicate then pushes a measurement through the
 * app's GATT callback. The tests chain these with the probing screens and check the value shown
 * and stored, CallbackBle switching the adapter on, and the watchdog that gives up on a probe that
 * never connects.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.bluetooth.TemperatureDisplay;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.ResultSet;
import java.util.Locale;
import java.util.UUID;

/** The configured probe found, connected and streamed; its reading shown with the probe's offset and logged. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureActivityTest {
    /**
     * The colon form is what the scan is expected to store as "Address"; the BleSet pref holds the
     * same digits without colons.
     */
    static final String ADDRESS = "A4:C1:38:00:00:01";

    /**
     * Widens a 16-bit Bluetooth id onto the Bluetooth base UUID; for example 0x2A1C gives
     * 00002a1c-0000-1000-8000-00805f9b34fb, since %08x writes lower-case hex.
     */
    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /** The service the probe offers: Health Thermometer with its indicated Temperature Measurement. */
    static BluetoothGattCharacteristic thermometer(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid(0x1809), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic temperature = new BluetoothGattCharacteristic(uuid(0x2A1C), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        // The descriptor the app writes ENABLE_INDICATION_VALUE to when it asks for indications,
        // as the first test checks.
        temperature.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(temperature);
        // Making the service discoverable and allowing notification on the characteristic lets the
        // app's discovery and indication request succeed on the shadow GATT.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(temperature);
        return temperature;
    }

    /** The service the app started, run on its own worker thread as the system runs an IntentService. */
    static Intent startedService(Class<?> type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, because the lambda below can only capture effectively final locals.
        Intent[] found = new Intent[1];
        TestHost.waitFor(() -> {
            Intent intent;
            // Drains the started-service queue until the wanted type turns up. Intents of other
            // types read on the way are consumed and cannot be found by a later lookup.
            while (found[0] == null && (intent = shadowOf(app).getNextStartedService()) != null) {
                if (type.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
            }
            return found[0] != null;
        });
        // Raised when waitFor returns without the service having been started.
        if (found[0] == null) throw new AssertionError(type.getSimpleName() + " was not started");
        return found[0];
    }

    /** Bluetooth on with the scan and connect permissions, and the scan and GATT services' flags cleared. */
    static BluetoothAdapter bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        CallbackBle.shouldContinue = false; // its handler belongs to the main thread, as when a screen first touches it
        // Both flags are static, so values left by an earlier test would otherwise skip the scan
        // or claim a connection.
        BluetoothScanService.found = false;
        BluetoothScanService.isProbeConnected = false;
        return adapter;
    }

    /** The started scan finds the probe and CallbackBle connects to it over GATT. */
    static BluetoothGatt connectedProbe(BluetoothAdapter adapter) throws InterruptedException {
        // The service is built from the intent the app started rather than a new one, so any
        // extras it carried reach onStartCommand.
        Robolectric.buildService(BluetoothScanService.class, startedService(BluetoothScanService.class)).create().startCommand(0, 1);
        // The device is reported as found only once discovery is running.
        TestHost.waitFor(adapter::isDiscovering);
        BluetoothDevice probe = adapter.getRemoteDevice(ADDRESS);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, probe));
        // The Address pref being set is the sign that the scan accepted the device and the connect
        // step can follow.
        TestHost.waitFor(() -> ADDRESS.equals(PrefManager.getInstance().getString("Address", "")));
        Robolectric.buildService(CallbackBle.class, startedService(CallbackBle.class)).create().startCommand(0, 1);
        TestHost.waitFor(() -> !shadowOf(probe).getBluetoothGatts().isEmpty());
        // The thermometer is attached to this GATT before the connection is reported, so the
        // service is present when the app looks for it.
        BluetoothGatt gatt = shadowOf(probe).getBluetoothGatts().get(0);
        thermometer(gatt);
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    /** The Temperature Measurement characteristic that the app found on the connected probe. */
    static BluetoothGattCharacteristic temperatureOf(BluetoothGatt gatt) {
        return gatt.getService(uuid(0x1809)).getCharacteristic(uuid(0x2A1C));
    }

    /** The probe indicates a Temperature Measurement. */
    static void indicate(BluetoothGatt gatt, byte[] measurement) {
        BluetoothGattCharacteristic temperature = temperatureOf(gatt);
        temperature.setValue(measurement);
        // Calls the app's own GATT callback directly, as an incoming indication would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, temperature);
    }

    @Test
    public void theProbesReadingIsFoundStreamedShownAndLogged() throws Exception {
        // The reading is read back under trace 401 while TraceNumber is set to 400, so an earlier
        // run's row is removed first.
        Probing.exec("DELETE FROM handprobe_reading WHERE trace_no = 401");
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = bluetoothOn();

        // The Blue Probe (offset +0.3) and Roast Chicken picked, as the probe list and product screens leave them
        PrefManager prefs = Probing.signedInWithCaches();
        prefs.putInt("TraceNumber", 400);
        prefs.putString("TypeProbe", "B");
        prefs.putInt("handprobe_no", 1);
        prefs.putString("handprobe_name", "Blue Probe");
        prefs.putFloat("handprobe_offset", 0.3f);
        prefs.putString("BleSet", "A4C138000001");
        // Picks the cached Roast Chicken entry (product 1201) for probe 1. With no match,
        // ProductAdapter.productObject keeps whatever it held before.
        for (ProductObject p : BaseTaskService.handprobeProductRS.getList()) {
            if (p.getProductId() == 1201 && p.getHandprobeNo() == 1) ProductAdapter.productObject = p;
        }
        // Only queues the start; connectedProbe later takes this intent from the started-service
        // queue.
        app.startService(new Intent(app, BluetoothScanService.class)); // as ProbeListAdapter does
        TemperatureActivity activity = Robolectric.buildActivity(TemperatureActivity.class).setup().get();
        android.view.View screen = activity.getWindow().getDecorView();
        // An exact 480 by 1600 layout gives the spinner and its views a size, so the selection
        // below can take effect.
        screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 1600);
        Spinner process = activity.findViewById(R.id.spinnerProduct);
        process.setSelection(1);
        screen.layout(0, 0, 480, 1600);
        TestHost.waitFor(() -> true);
        assertEquals("Cooking", ((ProcessObject) process.getSelectedItem()).getProcess());

        // Discovery finds the probe, CallbackBle connects over GATT and asks for the temperature indications
        BluetoothGatt gatt = connectedProbe(adapter);
        assertEquals(ADDRESS, prefs.getString("Address", ""));
        assertTrue(prefs.getBoolean("CookingChillingConnectionEstablished", false));
        assertTrue(BluetoothScanService.isProbeConnected);
        // The indication value on descriptor 0x2902 shows the app asked the probe for temperature
        // indications.
        assertTrue(java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, temperatureOf(gatt).getDescriptor(uuid(0x2902)).getValue()));

        // The probe indicates 80.2 °C: flags 0 (Celsius, no time), FLOAT mantissa 802, exponent -1
        indicate(gatt, new byte[]{0x00, 0x22, 0x03, 0x00, (byte) 0xFF});
        TestHost.waitFor(() -> !Double.isNaN(((TemperatureDisplay) activity.findViewById(R.id.display)).getTemperature()));
        TemperatureDisplay display = activity.findViewById(R.id.display);
        // The indicated 80.2 plus the probe's offset of 0.3 gives the 80.5 shown.
        assertEquals(80.5, display.getTemperature(), 1e-9);
        // Formatted with the default locale, as the display is, so the prefix check does not
        // depend on the decimal separator.
        assertTrue(display.getText().toString().startsWith(String.format("%.1f", 80.5)));

        activity.findViewById(R.id.report).performClick();
        Probing.next(activity, SummaryProbe.class);
        Probing.runOutgoing();
        ResultSet r = NoContactProbeTest.reading(401);
        assertEquals(80.5, r.getDouble(1), 1e-9);
        assertEquals(1201, r.getInt(2));
        assertEquals("Cooking", r.getString(3));
        assertFalse(r.getBoolean(4));
        assertEquals(1, r.getInt(8));
    }

    @Test
    public void logAndCompleteBatchLogsTheReadingWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale before = Locale.getDefault();
        // The German locale writes decimals with a comma. The finally block restores the old
        // default so later tests format as before.
        Locale.setDefault(Locale.GERMANY);
        try {
            Probing.exec("DELETE FROM handprobe_reading WHERE batch_no = 'B-STEW-DE'; DELETE FROM site_product_batch WHERE batch_no = 'B-STEW-DE';"
                    + "INSERT INTO site_product_batch (site_code, product_id, batch_no, created_by, updated_by) VALUES ('D01', 1202, 'B-STEW-DE', 2, 2)");
            Application app = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = bluetoothOn();

            // a batch probe task of Beef Stew (Cooking, 3 samples) with the Blue Probe, as the task and probe screens leave it
            PrefManager prefs = Probing.signedInWithCaches();
            prefs.putBoolean("ProbingOnly", false);
            prefs.putBoolean("TaskProbe", true);
            prefs.putString("BatchOrNotBatch", "Batch");
            prefs.putString("ProcessName", "Cooking");
            prefs.putString("TypeProbe", "B");
            prefs.putInt("handprobe_no", 1);
            prefs.putString("handprobe_name", "Blue Probe");
            prefs.putFloat("handprobe_offset", 0.3f);
            prefs.putString("BleSet", "A4C138000001");
            // Task 1291 has no seeded rows; the test only needs the picked task's type, product
            // and process.
            ListaTaskAdapter.object = TaskBatchTest.task(1291, "2026-01-01 09:00:00+00");
            app.startService(new Intent(app, BluetoothScanService.class));

            // the open batch picked
            BatchSelectionTab batches = Robolectric.buildActivity(BatchSelectionTab.class).setup().get();
            ViewPager pager = batches.findViewById(R.id.pager);
            for (int page = 0; page < pager.getChildCount(); page++) {
                RecyclerView rows = CategoryProductTest.laidOut(pager.getChildAt(page).findViewById(R.id.list_batch));
                for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                    if (CategoryProductTest.title(rows, i).contains("B-STEW-DE")) rows.findViewHolderForAdapterPosition(i).itemView.performClick();
                }
            }
            // With TypeProbe "B", picking the batch opens TemperatureActivity, whereas the manual
            // probe in TaskBatchTest leads to NoContactProbe.
            TemperatureActivity activity = Probing.next(batches, TemperatureActivity.class);

            // the probe found, connected, and indicating 80.2 °C
            indicate(connectedProbe(adapter), new byte[]{0x00, 0x22, 0x03, 0x00, (byte) 0xFF});
            TestHost.waitFor(() -> !Double.isNaN(((TemperatureDisplay) activity.findViewById(R.id.display)).getTemperature()));

            // two samples logged, the last one completes the batch
            activity.findViewById(R.id.report).performClick();
            activity.findViewById(R.id.report).performClick();
            Button complete = activity.findViewById(R.id.quit);
            assertEquals("Log and Complete Batch", complete.getText().toString());
            complete.performClick();
            Probing.next(activity, SummaryProbe.class);
            Probing.runOutgoing();
            ResultSet r = Probing.query("SELECT count(*), min(value) FROM handprobe_reading WHERE batch_no = 'B-STEW-DE'");
            r.next();
            assertEquals(3, r.getInt(1));
            // A minimum of 80.5 across all three rows shows each comma-locale reading was stored
            // as the number, not lost or misparsed.
            assertEquals(80.5, r.getDouble(2), 1e-9);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void callbackBleSwitchesTheAdapterOnToConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter starts off and only BLUETOOTH_CONNECT is granted, so enabling the adapter is
        // left to CallbackBle.
        shadowOf(adapter).setEnabled(false);
        CallbackBle.shouldContinue = false;
        // CallbackBle works from the stored Address, which the scan would normally have set.
        Probing.signedInWithCaches().putString("Address", ADDRESS);
        Robolectric.buildService(CallbackBle.class, new Intent(app, CallbackBle.class)).create().startCommand(0, 1);
        TestHost.waitFor(adapter::isEnabled);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void aProbeThatNeverConnectsSendsTheUserBackToScanIt() throws Exception {
        // Never set to true in this test, so the probe counts as unconnected throughout.
        BluetoothScanService.isProbeConnected = false;
        PrefManager prefs = Probing.signedInWithCaches();
        prefs.putString("TypeProbe", "B");
        prefs.putInt("handprobe_no", 1);
        prefs.putString("BleSet", "A4C138000001");
        for (ProductObject p : BaseTaskService.handprobeProductRS.getList()) {
            if (p.getProductId() == 1201 && p.getHandprobeNo() == 1) ProductAdapter.productObject = p;
        }
        TemperatureActivity activity = Robolectric.buildActivity(TemperatureActivity.class).setup().get();
        // the watchdog retries the scan every 3 s, ten times
        for (int i = 0; i < 10; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("It was not possible to connect the probe. Try again!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The default "x" tells an absent BleSet apart from one cleared to "".
        assertEquals("", prefs.getString("BleSet", "x"));
        assertTrue(activity.isFinishing());
        Intent next;
        // Skips any other started activities until ScanNfcProbe. If it was never started, next
        // ends null and the assertion below throws.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !ScanNfcProbe.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(ScanNfcProbe.class.getName(), next.getComponent().getClassName());
    }
}
