/*
 * Gates opening the equipment monitoring screen behind two checks on the stored context: a network
 * must be available and the shared sensor list in BaseTaskService must not be empty. Each failed
 * check is reported with a toast instead of navigating.
 */
package com.quadarix.app.mono.main;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quadarix.app.mono.equipment_management.ui.PreEquipmentMonitoring;
import com.quadarix.app.mono.main.utility.InternetUtil;

public class StorageFunction {

    Context context;
    public StorageFunction(Context _context){
        context = _context;
    }

    /**
     * Shows a short toast as a side effect when offline, so an offline openEquipmentMonitoring
     * shows "Internet Not Connected" followed by "You are Offline".
     */
    public boolean isInternetConnected() {
        if(InternetUtil.isInternetAvailable(context)){
            return true;
        }
        Toast.makeText(context, "Internet Not Connected", Toast.LENGTH_SHORT).show();
        return false;
    }

    public void openEquipmentMonitoring() {
        if (isInternetConnected()) {
            if (BaseTaskService.sensorRS.copyList().size() == 0) {
                Toast.makeText(context, "There are no sensors at the moment, please try again later.", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(context, PreEquipmentMonitoring.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, "You are Offline", Toast.LENGTH_LONG).show();
        }

    }
}
