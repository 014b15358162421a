/*
 * When data finishes loading, posts ReminderStartRunnable through the handler from getUiHandler
 * instead of running it directly.
 */
package com.quadarix.app.mono.main.login

import com.quadarix.app.mono.todays_checks.interfaces.OnDataLoadListener

internal class ReminderObserverListener(private val activity: ReLoginActivity) : OnDataLoadListener{
    override fun onDataLoaded() {
        getUiHandler(activity).post ( ReminderStartRunnable(activity) )
    }
}
