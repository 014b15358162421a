/*
 * Lists nearby Wi-Fi networks through a WifiReceiver and then moves on to app setup. onCreate
 * wires the receiver's views before registering it for scan results and starting a scan. Pressing
 * Connect calls redirectToAppSetup.
 */
package com.quadarix.app.mono.shipapp

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Bundle

import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.login.AppSetupPageActivity
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager

class ShipAppActivity : BaseActivity() {

    fun redirectToAppSetup() {
        // Stored before leaving for the setup screen.
        PrefManager.getInstance().setString("Port", "7450")
        val intent = Intent(this, AppSetupPageActivity::class.java)
        // Clearing the task makes setup the only activity, so Back cannot return here, and finish
        // also ends this activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ship's Wi-Fi networks are listed first (WifiReceiver fills the list and enables Connect), then setup.
        setContentView(R.layout.activity_ship_app)
        val wifiReceiver = WifiReceiver()
        wifiReceiver.wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiReceiver.wifiDeviceList = findViewById(R.id.wifiDeviceList)
        wifiReceiver.networksavailable = findViewById(R.id.networksavailable)
        wifiReceiver.connect = findViewById(R.id.connect)
        wifiReceiver.connect.setOnClickListener { redirectToAppSetup() }
        // Registered before startScan so that the scan-results broadcast is not missed.
        registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        wifiReceiver.wifiManager.startScan()
    }

}
