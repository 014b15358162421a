/*
 * Holds the latest GATT connection action and temperature JSON as LiveData, so UI components can
 * observe values produced off the main thread.
 */
package com.quadarix.app.mono.upgrade_ble_work.ble;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

public class BleViewModel extends ViewModel {
    private final MutableLiveData<String> gattConnectionState = new MutableLiveData<>();
    private final MutableLiveData<String> gattDataState = new MutableLiveData<>();

    public LiveData<String> getGattConnectionState() {
        return gattConnectionState;
    }

    public LiveData<String> getGattDataState() {
        return gattDataState;
    }

    /**
     * postValue may be called from any thread. Rapid successive posts can collapse, so observers
     * may see only the latest value.
     */
    public void setGattConnectionState(String state) {
        gattConnectionState.postValue(state);
    }

    public void setGattDataState(String data) {
        gattDataState.postValue(data);
    }
}
