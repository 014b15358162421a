/*
 * Hosts the hand-probe screens. It picks a fragment from the selectedfragment intent extra and,
 * unless the TypeProbe preference is N, starts and binds BluetoothService to connect to the probe.
 * Service results come back through BleResultReceiver into BleViewModel. onResume observes the
 * GATT connection state to update the status text, show toasts, and finish on a timeout or a
 * killed connection. Leaving the screen first disconnects GATT, and onDestroy then closes the
 * connection, unbinds and stops the service.
 */
package com.quadarix.app.mono.upgrade_ble_work.activities;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.ble.BleResultReceiver;
import com.quadarix.app.mono.upgrade_ble_work.ble.BleViewModel;
import com.quadarix.app.mono.upgrade_ble_work.ble.BluetoothService;
import com.quadarix.app.mono.upgrade_ble_work.ble.BridgeInterface;
import com.quadarix.app.mono.upgrade_ble_work.ble.InterfaceHandler;
import com.quadarix.app.mono.upgrade_ble_work.fragment.BatchSelectionTabFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.CategoryFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.NoContactProbeFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.ProductTabFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.TemperatureCheckFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.TemperatureFragment;
import com.quadarix.app.mono.upgrade_ble_work.utility.FragmentSelection;
import com.quadarix.app.mono.upgrade_ble_work.utility.LogUtils;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.ToastUtil;

public class BleGattControlActivity extends AppCompatActivity implements BridgeInterface {

    BluetoothManager bluetoothManager;
    BleResultReceiver resultReceiver;
    private BluetoothService bluetoothService;
    private TextView item_name;
    private BleViewModel bleViewModel;
    /**
     * isServiceBound tracks whether unbindService is still owed. finishClick records a finish the
     * user asked for, so the later killed-connection state neither toasts nor finishes a second
     * time.
     */
    private boolean isServiceBound = false,finishClick=false;
    Intent serviceIntent;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            isServiceBound = true;
            LogUtils.logDebug("ProbsBleGattActivity onServiceConnected ...");
            BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) iBinder;
            bluetoothService = binder.getService();
            // initialize is tried up to twice, and the activity toasts and finishes only when both
            // attempts fail. A null service skips initialization and goes to connectToDevice,
            // whose own null check then does nothing.
            if (bluetoothService != null && !bluetoothService.initialize(BleGattControlActivity.this)) {
                if (bluetoothService != null && !bluetoothService.initialize(BleGattControlActivity.this)) {
                    ToastUtil.showCustomToast(BleGattControlActivity.this, "BLE Service is not yet initialized, Please try again later");
                    LogUtils.logDebug("ProbsBleGattActivity onServiceConnected ... Bluetooth is not available or not enabled");
                    finish();
                } else {
                    connectToDevice();
                }
            } else {
                connectToDevice();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.logDebug("ProbsBleGattActivity onServiceDisconnected ...");
        }
    };

    /**
     * Returns early once destroyed, because this runs from the service callback and may arrive
     * after the activity is gone. Any exception from connect is shown as a toast and ends the
     * activity.
     */
    private void connectToDevice() {
        LogUtils.logDebug("ProbsBleGattActivity connectToDevice ...");
        if (isDestroyed()) return;
        item_name.setVisibility(View.GONE);
        item_name.setText("Connecting... with " + getPrefManager().getStringWithDefault("handprobe_name", ""));
        try {
            if (bluetoothService != null) bluetoothService.connect();
        } catch (Exception exception) {
            ToastUtil.showCustomToast(this, "Issue: " + exception.getMessage());
            finish();
        }
    }

    /**
     * Clears the BleSet and previousTime preferences and sets the global GATT_DISCONNECTING flag
     * before the service drops GATT. The service stays bound and running until onDestroy tears it
     * down.
     */
    private void handleConnectionOnBackPress() {
        LogUtils.logDebug("ProbsBleGattActivity handleConnectionOnBackPress ...");
        getPrefManager().setString("BleSet", "");
        getPrefManager().setLong("previousTime", 0);
        if (bluetoothService != null) {
            Constants.GATT_DISCONNECTING = true;
            bluetoothService.disconnectGatt();
        }
    }

    /**
     * Full teardown run from onDestroy: close the connection, unbind if still bound, then stop the
     * service. The service was both started and bound, so unbinding alone would not stop it;
     * stopService does that.
     */
    private void disconnectFromDevice() {
        LogUtils.logDebug("ProbsBleGattActivity disconnectFromDevice ...");
        getPrefManager().setString("BleSet", "");
        getPrefManager().setLong("previousTime", 0);
        try {
            if (bluetoothService != null) bluetoothService.disconnectAndClose();
        } catch (Exception exception) {
            ToastUtil.showCustomToast(this, "Issue: " + exception.getMessage());
            finish();
        }
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        if (serviceIntent != null) {
            LogUtils.logDebug("ProbsBleGattActivity disconnectFromDevice  stopService ...");
            stopService(serviceIntent);
        }
    }

    public static PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    /**
     * Alias for getPrefManager; both return the PrefManager singleton.
     */
    public static PrefManager getPrefs() {
        return getPrefManager();
    }

    /**
     * Compares the extra case-insensitively with each FragmentSelection type and shows the first
     * match; a null or unmatched value shows no fragment.
     */
    private void handleSelectedFragment() {
        String selectedFragment = getIntent().getStringExtra("selectedfragment");
        if (selectedFragment != null) {
            if (selectedFragment.equalsIgnoreCase(FragmentSelection.CATEGORY.getFragmentType())) {
                Utils.replaceFragment(this, CategoryFragment.newInstance(), true);
            } else if (selectedFragment.equalsIgnoreCase(FragmentSelection.PRODUCT.getFragmentType())) {
                Utils.replaceFragment(this, ProductTabFragment.newInstance(), true);
            } else if (selectedFragment.equalsIgnoreCase(FragmentSelection.TEMPERATURE.getFragmentType())) {
                Utils.replaceFragment(this, TemperatureFragment.newInstance(), true);
            } else if (selectedFragment.equalsIgnoreCase(FragmentSelection.NOCONTACT.getFragmentType())) {
                Utils.replaceFragment(this, NoContactProbeFragment.newInstance(), true);
            } else if (selectedFragment.equalsIgnoreCase(FragmentSelection.TEMPCHECK.getFragmentType())) {
                Utils.replaceFragment(this, TemperatureCheckFragment.newInstance(), true);
            } else if (selectedFragment.equalsIgnoreCase(FragmentSelection.BATCHSELECTIONTAB.getFragmentType())) {
                Utils.replaceFragment(this, BatchSelectionTabFragment.newInstance(), true);
            }
        }
    }

    /**
     * Requests the GATT disconnect at once; finish, and with it onDestroy's teardown, follows 2000
     * ms later unless the activity was destroyed meanwhile.
     */
    public void finishAfterDelay() {
        handleConnectionOnBackPress();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isDestroyed()) return;
            finish();
        }, 2000);
    }

    @Override
    public void sendMessage(String msg) {
        // Only the finishClick message is acted on, and any other text is ignored; msg is
        // dereferenced, so it cannot be null.
        if (msg.equalsIgnoreCase("finishClick")) {
            finishClick=true;
            handleConnectionOnBackPress();
            if (isDestroyed()) return;
            startActivity(new Intent(this, MainActivity.class));
            ToastUtil.showCustomToast(this, "Disconnecting... with " + getPrefManager().getStringWithDefault("handprobe_name", ""));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        LogUtils.logDebug("ProbsBleGattActivity onBackPressed ...");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With one or no back-stack entries, back ends the screen through the delayed disconnect
        // instead of popping; deeper stacks pop the top fragment as usual.
        if (fragmentManager.getBackStackEntryCount() <= 1) finishAfterDelay();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probs_ble_gatt);
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        item_name = findViewById(R.id.item_name);
        bleViewModel = new ViewModelProvider(this).get(BleViewModel.class);
        // new Handler() binds result delivery to the looper of the thread running onCreate, which
        // is the main thread.
        resultReceiver = new BleResultReceiver(bleViewModel, new Handler());
        // Registers this activity with InterfaceHandler as its BridgeInterface, which is how
        // sendMessage is reached.
        InterfaceHandler.setBridgeInterface(this);
        // Probe type N runs without Bluetooth: no service is started or bound, and the status text
        // stays hidden. Any other type starts the service with resultReceiver and binds to it.
        if (!getPrefManager().getString("TypeProbe").equals("N")) {
            serviceIntent = new Intent(this, BluetoothService.class);
            serviceIntent.putExtra("resultReceiver", resultReceiver);
            startService(serviceIntent);
            isServiceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else item_name.setVisibility(View.GONE);
        handleSelectedFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug("ProbsBleGattActivity onDestroy ...");
        // Teardown runs after super.onDestroy on every destroy, whichever path called finish.
        disconnectFromDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing earlier observers first leaves one observer after each resume; otherwise every
        // return to the foreground would add another and repeat the toasts and timers.
        bleViewModel.getGattConnectionState().removeObservers(this);
        bleViewModel.getGattConnectionState().observe(this, state -> {
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(state)) {
                item_name.setVisibility(View.GONE);
                item_name.setText("Fetching data from " + getPrefManager().getStringWithDefault("handprobe_name", ""));
                ToastUtil.showCustomToast(this, "Connected to " + getPrefManager().getStringWithDefault("handprobe_name", ""));
                // After connecting, the activity waits 20000 ms and finishes if
                // Constants.GATT_DATA_RECEIVED is still false by then.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    LogUtils.logDebug("BleGattControlActivity " + Constants.GATT_DATA_RECEIVED);
                    if (Constants.GATT_DATA_RECEIVED) return;
                    finish();
                }, 20000);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(state)) {
                item_name.setVisibility(View.GONE);
                item_name.setText("Connecting... with " + getPrefManager().getStringWithDefault("handprobe_name", ""));
            } else if ("com.example.bluetooth.ACTION_GATT_DISCONNECTING".equals(state)) {
                item_name.setVisibility(View.GONE);
                item_name.setText("Disconnecting... with " + getPrefManager().getStringWithDefault("handprobe_name", ""));
            } else if ("com.example.bluetooth.ACTION_GATT_DISCONNECTED_KILLED".equals(state)) {
                // A killed connection ends the screen with a toast, unless the user already
                // finished through finishClick.
                if (!finishClick){
                    ToastUtil.showCustomToast(this, "Disconnected from " + getPrefManager().getStringWithDefault("handprobe_name", ""));
                    finish();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(state)) {
                item_name.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
