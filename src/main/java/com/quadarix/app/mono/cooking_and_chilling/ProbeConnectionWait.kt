/*
 * Blocks its thread until pref CookingChillingConnectionEstablished becomes true. It then
 * dismisses dialogbt, clears the restart flag and retry count so a new round starts fresh, and
 * restarts the no-probe countdown.
 */
package com.quadarix.app.mono.cooking_and_chilling

import com.quadarix.app.mono.main.utility.PrefManager

internal class ProbeConnectionWait(
    private val activity: TemperatureActivity
) : Runnable {

    override fun run() {
        // Wait until the probe connection is established
        while (!PrefManager.getInstance().getBoolean("CookingChillingConnectionEstablished", false)) {
        }
        activity.dialogbt.dismiss()
        activity.bluetoothServiceStoppedandStarted = false
        activity.bluetoothServiceRetryCount = 0

        activity.restartCountdownIfNoProbe()
    }
}
