/*
 * Runs classic Bluetooth discovery and lists nearby devices whose reported name contains a fixed
 * marker, adding one entry per ACTION_FOUND broadcast. onCreate builds the list and its adapter,
 * asks for coarse location, starts discovery and then registers mReceiver. The receiver appends
 * each match to probeFound, refreshes the adapter and cancels discovery on the first match. It
 * also compares every found address with the stored "BleSet" address, and if that device is bonded
 * it removes the bond. receiverRegistered pairs registration with unregistration, so onStop and
 * onDestroy can both call unregister.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.DeviceBT;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ListScanProbe extends BaseActivity {
    BluetoothLeScanner btScanner;
    RecyclerView recyclerView;
    ScanProbeAdapter adapter;
    BluetoothAdapter btAdapter;
    TextView userName;
    /**
     * Backing list shared with ScanProbeAdapter. Entries are appended in arrival order and nothing
     * in this class removes them, so a device reported twice is listed twice.
     */
    ArrayList<DeviceBT> probeFound;

    /**
     * Set to true after registerFoundReceiver runs, even if registration threw, and set to false
     * after unregisterFoundReceiver. This stops a second register or unregister call from reaching
     * the framework.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String DeviceName = device.getName();
                String DeviceAddress = device.getAddress();
                LogUtils.logInfo("Alex:>> " + DeviceName);
                int bondState = device.getBondState();
                // The stored "BleSet" value goes through formatAddress and is upper-cased before
                // comparison with getAddress(). When nothing is stored, the empty default is what
                // gets formatted.
                String setAddress = BluetoothScanService.formatAddress(PrefManager.getInstance().getString("BleSet", ""));
                if (device.getAddress().equals(setAddress.toUpperCase())) {
                    if (bondState==BluetoothDevice.BOND_BONDED) {
                        try {
                            LogUtils.logInfo("MON0019 [BluetoothScanService] [onReceive] Bonded Device Address [ " + device.getAddress() + " ]");
                            // removeBond is not in the public BluetoothDevice API, so it is looked
                            // up and invoked by reflection. Any exception is printed and the rest
                            // of the broadcast is still handled.
                            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                            m.invoke(device, (Object[]) null);
                            // After unbonding, the "Address" preference is overwritten with a
                            // fixed placeholder string.
                            PrefManager.getInstance().putString("Address","Address");
                            LogUtils.logInfo("MON0019 [BluetoothScanService] [onReceive] Clear connected devices");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (device != null && DeviceName != null) {
                    // Only names containing the marker are listed, and a null name skips this
                    // step. Discovery is cancelled on the first match, which ends the run that
                    // produced it.
                    if (DeviceName.contains("Monika")) {
                        probeFound.add(new DeviceBT(DeviceName,DeviceAddress));
                        adapter.notifyDataSetChanged();
                        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            }
        }
    };

    /**
     * Idempotent. A second call returns early. The flag is set in finally, so it also becomes true
     * when registration throws IllegalArgumentException.
     */
    private void registerFoundReceiver() {
        if (receiverRegistered)
            return;
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(mReceiver, filter);
        } catch (IllegalArgumentException e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        } finally {
            receiverRegistered = true;
        }
    }

    /**
     * The early return makes the calls from both onStop and onDestroy harmless. An
     * IllegalArgumentException from the framework is logged and the flag is cleared anyway.
     */
    private void unregisterFoundReceiver() {
        if (!receiverRegistered)
            return;
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        } finally {
            receiverRegistered = false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_scan_probe);
        userName = findViewById(com.quadarix.app.R.id.user);
        userName.setText(PrefManager.getInstance().getUserFullName());
        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        userName.setTypeface(typeface);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        probeFound = new ArrayList<>();

        // With no adapter, the dialog's Exit button ends the process. onCreate returns before
        // recyclerView, adapter and btScanner are assigned, so those fields stay null.
        if (btAdapter==null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Not compatible");
            alertDialog.setMessage("Your phone does not support Bluetooth");
            alertDialog.setPositiveButton("Exit", (dialog, which) -> System.exit(0));
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.show();
            return;
        }
        recyclerView = findViewById(R.id.probebtscan);
        adapter = new ScanProbeAdapter(probeFound);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btScanner = btManager.getAdapter().getBluetoothLeScanner();
        // The permission request is asynchronous. Discovery starts on the next line without
        // waiting for the user's answer.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
        btAdapter.startDiscovery();
        // Registration happens only here in onCreate. onStop and onDestroy both unregister, and
        // receiverRegistered makes the later of the two return early.
        registerFoundReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterFoundReceiver();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterFoundReceiver();
    }
}
