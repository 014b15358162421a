/*
 * Restarts BluetoothScanService once per retry round. ProbeConnectCountdown clears
 * bluetoothServiceStoppedandStarted and then runs this on a new thread. The flag is set here
 * before anything else, so later runs do nothing until it is cleared again.
 */
package com.quadarix.app.mono.cooking_and_chilling

import android.content.Intent
import com.quadarix.app.mono.bluetooth.BluetoothScanService
import com.quadarix.app.mono.utils.LogUtils

internal class BluetoothServiceRestart(
    private val activity: TemperatureActivity
) : Runnable {

    override fun run() {
        if (!activity.bluetoothServiceStoppedandStarted) {
            activity.bluetoothServiceStoppedandStarted = true
            if (BluetoothScanService.isIntentServiceRunning) {
                BluetoothScanService().stopSelf()
            }
            activity.stopService(Intent(activity, BluetoothScanService::class.java))
            activity.startService(Intent(activity, BluetoothScanService::class.java))
            LogUtils.log("Robin>> Retry count: " + activity.bluetoothServiceRetryCount)

        }
    }
}
