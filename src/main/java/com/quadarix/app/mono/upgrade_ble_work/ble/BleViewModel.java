package com.quadarix.app.mono.upgrade_ble_work.ble;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.p;

/**
 * Holds the latest connection action and the latest temperature JSON. Observers get read-only
 * LiveData.
 */
public class BleViewModel extends ViewModel {
    private final p<String> gattConnectionState = new p<>();
    private final p<String> gattDataState = new p<>();

    public LiveData<String> getGattConnectionState() {
        return gattConnectionState;
    }

    public LiveData<String> getGattDataState() {
        return gattDataState;
    }

    public void setGattConnectionState(String state) {
        gattConnectionState.k(state);
    }

    public void setGattDataState(String data) {
        gattDataState.k(data);
    }
}
