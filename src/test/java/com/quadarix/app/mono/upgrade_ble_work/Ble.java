package com.quadarix.app.mono.upgrade_ble_work;

import static com.quadarix.app.mono.host.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BLEUtils;
import com.quadarix.app.mono.bluetooth.GattCharacteristic;
import com.quadarix.app.mono.bluetooth.GattService;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.ble.BluetoothGattManager;
import com.quadarix.app.mono.upgrade_ble_work.ble.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the Bluetooth probe tests: admin signed in at D03 with its own probes (a Bluetooth one and a
 * manual one) and the caches the home screen's sync loads; the probe device through Robolectric's Bluetooth shadows;
 * the services the app starts, run as the system runs them.
 */
public final class Ble {
    public static final String SITE = "D03";
    /** The Bluetooth probe's address as stored (bt_addr) and as the app forms it. */
    public static final String BT_ADDR = "A4C138001301", MAC = "A4:C1:38:00:13:01";
    /** Its NFC tag: first byte dropped, 0xABCDEF = 11259375. */
    public static final byte[] TAG = {0x04, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};

    private Ble() {
    }

    public static PrefManager signedIn() throws Exception {
        try (Connection o = TestHost.owner("demo")) {
            o.createStatement().execute(
                    "INSERT INTO handprobe (site_code, handprobe_no, rfid, bt_addr, name, handprobe_type_code, calibration_degrees, short_name) VALUES "
                            + "('D03', 1301, '11259375', 'A4C138001301', 'BLE Probe', 'B', 0, 'BLE'), ('D03', 1302, '11259376', '', 'BLE Manual', 'N', 0, 'BLM') ON CONFLICT DO NOTHING;"
                            + "INSERT INTO handprobe_product (site_code, handprobe_no, product_id, batch_sample_size) VALUES "
                            + "('D03', 1301, 1201, 1), ('D03', 1301, 1202, 2), ('D03', 1302, 1201, 1) ON CONFLICT DO NOTHING;"
                            + "INSERT INTO handprobe_action (site_code, handprobe_no, action_code, action_name) VALUES "
                            + "('D03', 1301, 'RH', 'Reheat'), ('D03', 1302, 'RH', 'Reheat') ON CONFLICT DO NOTHING;"
                            + "INSERT INTO range (process, metric_code, range, min, max) VALUES ('BLE Core', 'T', '70 - 90', 70.00, 90.00) ON CONFLICT (process) DO UPDATE SET min = 70.00, max = 90.00;"
                            + "INSERT INTO area (site_code, area_code, name) VALUES ('D03', 'BLEA', 'Probe bench') ON CONFLICT DO NOTHING;"
                            + "INSERT INTO procedure (procedure_code, name) VALUES ('BLE', 'Probe checks') ON CONFLICT DO NOTHING;"
                            + "INSERT INTO task (task_id, procedure_code, task_description, task_type_code) VALUES (1301, 'BLE', 'Probe the stew', 'H') ON CONFLICT DO NOTHING;"
                            + "INSERT INTO task_action (action_code, action_name) VALUES ('BLEOK', 'Stew probed twice') ON CONFLICT DO NOTHING;"
                            + "INSERT INTO task_action_allowed (task_id, action_code, is_positive) VALUES (1301, 'BLEOK', true) ON CONFLICT DO NOTHING;");
        }
        TestHost.signedIn("demo", "admin", "admin1234", SITE);
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + TestHost.IP + ":" + TestHost.PORT + "/monika2x", "demo.admin", "admin1234")) {
            c.createStatement().execute("SELECT tenant_go('demo')");
            BaseTaskService.invalidateAllCaches();
            BaseTaskService.handprobeRS.loadByUserCode(c, SITE);
            BaseTaskService.handprobeNonContactRS.loadByUserCode(c, SITE);
            BaseTaskService.handprobeProductRS.loadByUserCode(c, SITE);
            BaseTaskService.handprobeCategoryRS.loadByUserCode(c, SITE);
            BaseTaskService.productAll.load(c);
            BaseTaskService.rangeRS.load(c);
            BaseTaskService.handprobeActionRS.loadByUserCode(c, SITE);
            BaseTaskService.taskActionRS.load(c);
            BaseTaskService.actionRS.load(c);
            BaseTaskService.areaPrimeRS.loadByUserCode(c, SITE);
            BaseTaskService.productBatchRS.loadByUserCode(c, SITE);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return PrefManager.getInstance();
    }

    /** The prefs the probe choice (NFC scan or probe list) leaves: the Bluetooth probe 1301 or the manual probe 1302. */
    public static PrefManager probe(PrefManager prefs, int no) {
        prefs.putInt("handprobe_no", no);
        prefs.putString("TypeProbe", no == 1301 ? "B" : "N");
        prefs.putString("handprobe_name", no == 1301 ? "BLE Probe" : "BLE Manual");
        prefs.putString("BleSet", no == 1301 ? BT_ADDR : "");
        return prefs;
    }

    /** As the home screen's Probing tile leaves them (AdapterClick.startProbing). */
    public static PrefManager probingOnly(PrefManager prefs) {
        prefs.putBoolean("ProbingOnly", true);
        prefs.putBoolean("TaskProbe", false);
        prefs.putString("BatchOrNotBatch", "NotBatch");
        prefs.remove("ProcessName");
        prefs.remove("ProbingProcessPosition");
        return prefs;
    }


    /** The activity that the given one started, started as the system does. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The system's part of a bound service: its binder is handed to whoever binds to it. Call before the screen that binds. */
    public static BluetoothService bluetoothService() {
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class), service.onBind(null));
        return service;
    }

    /** Delivers the start intents the app sent: BluetoothService's start command, OutgoingService's queries and CallbackBle's connect (in order, as their workers run them). */
    public static void runServices(BluetoothService bluetooth) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(OutgoingService.class.getName())) {
                Robolectric.buildIntentService(OutgoingService.class, intent).create().handleIntent();
            } else if (name.equals(com.quadarix.app.mono.bluetooth.CallbackBle.class.getName())) {
                Robolectric.buildIntentService(com.quadarix.app.mono.bluetooth.CallbackBle.class, intent).create().handleIntent();
            } else if (name.equals(BluetoothService.class.getName()) && bluetooth != null) {
                bluetooth.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** The probe: connects, offers the Health Thermometer service and indicates one Temperature Measurement (°C, IEEE-11073 FLOAT). */
    public static void probeSends(int mantissa, int exponent) {
        probeSends(BluetoothGattManager.getInstance().getBluetoothGatt(), MAC, mantissa, exponent);
    }

    /** The same for the link the app opened to the probe at address mac. */
    public static void probeSends(BluetoothGatt gatt, String mac, int mantissa, int exponent) {
        ShadowBluetoothGatt device = shadowOf(gatt);
        BluetoothGattCharacteristic temperature = gatt.getService(GattService.HEALTH_THERMOMETER.getUuid()) == null ? null
                : gatt.getService(GattService.HEALTH_THERMOMETER.getUuid()).getCharacteristic(GattCharacteristic.Temperature.getUuid());
        if (temperature == null) {
            BluetoothGattService service = new BluetoothGattService(GattService.HEALTH_THERMOMETER.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            temperature = new BluetoothGattCharacteristic(GattCharacteristic.Temperature.getUuid(), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
            temperature.addDescriptor(new BluetoothGattDescriptor(BLEUtils.CLIENT_CHARACTERISTIC_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(temperature);
            device.addDiscoverableService(service);
            device.allowCharacteristicNotification(temperature);
            // the probe accepts the link the app asked for
            gatt.connect();
            device.notifyConnection(mac);
            // the service discovery the app starts a second after connecting
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        temperature.setValue(new byte[]{0, (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) exponent});
        device.getGattCallback().onCharacteristicChanged(gatt, temperature);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** BleGattControlActivity as the app starts it: its start command reaches BluetoothService before the binding, as on a device. */
    public static BleGattControlActivity open(String fragment, BluetoothService service) {
        return open(new Intent().putExtra("selectedfragment", fragment), service);
    }

    public static BleGattControlActivity open(Intent intent, BluetoothService service) {
        ActivityController<BleGattControlActivity> screen = Robolectric.buildActivity(BleGattControlActivity.class, intent).create();
        runServices(service);
        return screen.start().postCreate(null).resume().visible().get();
    }

    /** Chooses the named rows in the dialog a spinner opens, then confirms when the dialog asks for it. */
    public static void choose(View spinner, String... names) {
        spinner.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = find(dialog.getWindow().getDecorView(), android.widget.ListView.class);
        for (String name : names) {
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                if (name.equals(list.getAdapter().getItem(row))) {
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                }
            }
        }
        if (dialog.isShowing()) {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static Fragment current(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Taps row i of a list as a user does. */
    public static void tapRow(View root, int listId, int i) {
        tapRow(root, listId, i, View.NO_ID);
    }

    /** Taps the view viewId in row i of a list (the row itself for NO_ID). */
    public static void tapRow(View root, int listId, int i, int viewId) {
        RecyclerView list = listId == View.NO_ID ? (RecyclerView) root : root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(i).itemView;
        (viewId == View.NO_ID ? row : row.findViewById(viewId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today's probe task (type H, product Beef Stew) as the task list leaves it, scheduled now so that each run has its own occurrence. */
    public static TaskAndInstructionObject task() {
        return task("H", 1202, "Beef Stew");
    }

    public static TaskAndInstructionObject task(String type, int productId, String product) {
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT) {{
            setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }}.format(new java.util.Date()) + "+00";
        TaskAndInstructionObject task = new TaskAndInstructionObject(1301, 1, "BLE", "Probe checks", "Probe the stew", type, now, "60", "P", "", now, "Yes",
                false, "", "BLEA", "No", false, "", "N", "", "", "", "", "", "", SITE, "BLE Core", productId, 1201, "Hot Food", product, "", "",
                "T", "Temperature", "70 - 90", 2, "", 0, false);
        ListaTaskAdapter.object = task;
        return task;
    }

    public static ResultSet query(String sql) throws Exception {
        return TestHost.owner("demo").createStatement().executeQuery(sql);
    }

    public static int lastReading() throws Exception {
        ResultSet r = query("SELECT coalesce(max(reading_id), 0) FROM handprobe_reading");
        r.next();
        return r.getInt(1);
    }
}
