/*
 * Timer task that dismisses the activity's dialog, reached through the listener, if it is showing,
 * then cancels the timer that ran it.
 */
package com.quadarix.app.mono.cooking_and_chilling

import java.util.Timer
import java.util.TimerTask

class DismissDialogTask(
    private val listener: ReportClickListener,
    private val timer: Timer
) : TimerTask() {

    override fun run() {
        if (listener.activity.dialog != null) {
            if (listener.activity.dialog?.isShowing == true) {
                listener.activity.dialog?.dismiss()
            }
        }
        timer.cancel()
    }
}
