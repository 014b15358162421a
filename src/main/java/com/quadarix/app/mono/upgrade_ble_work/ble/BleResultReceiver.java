/*
 * Receives status bundles sent by BluetoothService and forwards them into a BleViewModel's
 * LiveData. A data-available action updates both the reading and the connection state; every other
 * action updates only the connection state.
 */
package com.quadarix.app.mono.upgrade_ble_work.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.quadarix.app.mono.upgrade_ble_work.utility.LogUtils;

import java.util.Objects;

public class BleResultReceiver extends ResultReceiver {
    private final BleViewModel bleViewModel;

    public BleResultReceiver(BleViewModel bleViewModel, Handler handler) {
        // The handler, when not null, decides which thread runs onReceiveResult.
        super(handler);
        this.bleViewModel = bleViewModel;
    }
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        LogUtils.logDebug("BleResultReceiver onReceiveResult resultCode "+resultCode);
        String action = resultData.getString("action");

        // For readings, the data is posted before the state, so an observer reacting to the state
        // change can already find the new value.
        if (Objects.equals(action, "com.example.bluetooth.le.ACTION_DATA_AVAILABLE")) {
            String tempe = resultData.getString("tempe");  // Update bleViewModel
            bleViewModel.setGattDataState(tempe);
            bleViewModel.setGattConnectionState(action);  // Update bleViewModel
        } else {
            bleViewModel.setGattConnectionState(action);  // Update bleViewModel for any other actions
        }
    }

}
