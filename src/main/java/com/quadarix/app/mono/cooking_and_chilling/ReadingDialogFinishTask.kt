/*
 * Timer task that dismisses dialogbt if it is still showing, then closes the activity.
 */
package com.quadarix.app.mono.cooking_and_chilling

import java.util.TimerTask

class ReadingDialogFinishTask(
    private val activity: TemperatureActivity
) : TimerTask() {
    override fun run() {
        if (activity.dialogbt.isShowing)
            activity.dialogbt.dismiss()
        activity.finish()
    }
}
