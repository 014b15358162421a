/*
 * Polls the temperature display on each tick of a countdown to see whether the probe has delivered
 * a reading. A reading resets the retry count, dismisses dialogbt and cancels the countdown, while
 * each empty tick raises the shared readCount. When a countdown ends without a reading,
 * restartCountdownIfNoProbe is called and the scan service is restarted, up to a retry limit. Past
 * that limit the user is sent back to ProbeSelection.
 */
package com.quadarix.app.mono.cooking_and_chilling

import android.content.Intent
import android.os.CountDownTimer
import android.widget.Toast
import com.quadarix.app.mono.R
import com.quadarix.app.mono.bluetooth.BluetoothScanService
import com.quadarix.app.mono.bluetooth.TemperatureDisplay
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.Constants
import kotlin.jvm.internal.Ref

class ProbeConnectCountdown(
    private val activity: TemperatureActivity,
    private val readCount: Ref.IntRef,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        // Counts 0 to 15 each allow a restart. Starting from 0, the seventeenth countdown that
        // ends without a reading gives up.
        if (activity.bluetoothServiceRetryCount <= 15) {
            activity.bluetoothServiceRetryCount = activity.bluetoothServiceRetryCount + 1
            // The flag is cleared before the restart thread starts so that BluetoothServiceRestart
            // does its work.
            activity.bluetoothServiceStoppedandStarted = false
            activity.restartCountdownIfNoProbe()
            Thread(BluetoothServiceRestart(activity)).start()
        } else {
            Toast.makeText(
                activity.context,
                "'" + PrefManager.getInstance()
                    .getString("handprobe_name", "") + "'" + " Probe Disconnected, Please try again",
                Toast.LENGTH_SHORT
            ).show()
            activity.finish()
            val intent = Intent(activity.context, ProbeSelection::class.java)
            intent.addFlags(67108864)
            intent.addFlags(131072)
            activity.context.startActivity(intent)
            activity.stopBluetoothService()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        val value = activity.findViewById<TemperatureDisplay>(R.id.display)?.temperature
        if (!value!!.isNaN()) {
            println("Value has changed!")
            activity.bluetoothServiceRetryCount = 0
            if (activity.dialogbt.isShowing)
                activity.dialogbt.dismiss()
            activity.cancelCountdownTimer()
        } else {
            // readCount is never reset here, so after 21 empty ticks every further empty tick sets
            // the stop flags again.
            readCount.element++
            println("Value has not changed!")
            if (readCount.element > 20) {
                BluetoothScanService.interrupt = true
                BluetoothScanService.found = true
                BluetoothScanService.exit = true
                PrefManager.getInstance().putBoolean(Constants.ACTION_CANCEL_SERVICE, true)
            }
        }
    }
}
