/*
 * Timer task that finishes the activity held by the listener.
 */
package com.quadarix.app.mono.cooking_and_chilling

import java.util.TimerTask

class ProbeFinishTask(private val listener: ReportClickListener) : TimerTask() {
    override fun run() {
        listener.activity.finish()
    }
}
