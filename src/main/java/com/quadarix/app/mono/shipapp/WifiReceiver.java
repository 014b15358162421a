/*
 * Handles one Wi-Fi scan broadcast per registration: it unregisters itself, reads the scan results
 * from wifiManager, fills the wifiDeviceList spinner with one SSID per result, hides the
 * networksavailable label and enables the connect button. The manager and view fields are
 * package-private and read without null checks, so the registering code must set them before the
 * broadcast arrives.
 */
package com.quadarix.app.mono.shipapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

// Receives Wi-Fi scan results and lists the found SSIDs in the spinner
class WifiReceiver extends BroadcastReceiver {
    StringBuilder sb;
    WifiManager wifiManager;
    Spinner wifiDeviceList;
    TextView networksavailable;
    Button connect;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log("onReceive called");
        // Unregistering comes first and happens for any action, so a later scan needs the receiver
        // registered again.
        context.unregisterReceiver(this);

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            sb = new StringBuilder();
            List<ScanResult> results = wifiManager.getScanResults();
            // With no results the spinner, the label and the button are all left as they were.
            if (results != null && results.size() > 0) {
                ArrayList<String> setdata = new ArrayList<String>();

                for (ScanResult result : results) {
                    setdata.add(result.SSID);
                }
                if (!setdata.isEmpty()) {
                    ArrayAdapter<String> spinner = new ArrayAdapter<String>(context, R.layout.shipapp_spinner_item, setdata);
                    LogUtils.log("setting setAdapter");
                    wifiDeviceList.setAdapter(spinner);
                    wifiDeviceList.setVisibility(View.VISIBLE);
                }
                networksavailable.setVisibility(View.INVISIBLE);
                connect.setBackgroundColor(context.getResources().getColor(R.color.site_name));
                connect.setEnabled(true);
            }
        }
    }

}
