/*
 * Timer task that finishes the given TemperatureActivity whenever the timer runs it.
 */
package com.quadarix.app.mono.cooking_and_chilling

import java.util.TimerTask

class SummaryFinishTask(
    private val activity: TemperatureActivity
) : TimerTask() {
    override fun run() {
        activity.finish()
    }
}
