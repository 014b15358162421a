/*
 * Runnable that hides the progress overlay and then starts connecting and loading sites through
 * callConnectAndLoadSites for the activity.
 */
package com.quadarix.app.mono.main.login

import android.view.View
import android.widget.FrameLayout

import com.quadarix.app.mono.R

internal class ConnectAfterOverlayRunnable(private val activity: ReLoginActivity) : Runnable {
    override fun run() {
        activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
        callConnectAndLoadSites(activity)
    }
}
