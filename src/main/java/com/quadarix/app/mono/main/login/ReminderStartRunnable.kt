/*
 * Runnable that calls callStartTasksIfOnline for the activity when run.
 */
package com.quadarix.app.mono.main.login

internal class ReminderStartRunnable(private val activity: ReLoginActivity) : Runnable {
    override fun run() {
        callStartTasksIfOnline(activity)
    }
}
