/*
 * Timer task that finishes the listener's activity when it runs.
 */
package com.quadarix.app.mono.cooking_and_chilling

import java.util.TimerTask

class ProbeFinishDefaultTask(private val listener: ReportClickListener) : TimerTask() {
    override fun run() {
        listener.activity.finish()
    }
}
