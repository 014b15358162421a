/*
 * Holds one String in LiveData that every observer of the same ViewModel shares; setData posts to
 * the main thread, so rapid posts may deliver only the latest value.
 */
package com.quadarix.app.mono.upgrade_ble_work.utility;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedViewModel extends ViewModel {

    private MutableLiveData<String> data = new MutableLiveData<>();

    public LiveData<String> getData() {
        return data;
    }

    public void setData(String input) {
        data.postValue(input);
    }

}
