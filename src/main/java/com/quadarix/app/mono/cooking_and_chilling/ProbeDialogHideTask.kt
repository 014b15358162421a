/*
 * Timer task that dismisses the activity's dialog if it is showing, then cancels its own timer so
 * that no later task of that timer runs.
 */
package com.quadarix.app.mono.cooking_and_chilling

import java.util.Timer
import java.util.TimerTask

class ProbeDialogHideTask(
    private val activity: TemperatureActivity,
    private val timer: Timer
) : TimerTask() {
    override fun run() {
        if (activity.dialog != null) {
            if (activity.dialog!!.isShowing) {
                val alertDialog = activity.dialog
                alertDialog?.dismiss()
            }
        }
        timer.cancel()
    }
}
