/*
 * Runnable that hides the progress overlay. For the default site it connects and loads sites when
 * online or shows a toast when offline; otherwise it clears defaultSite and completes login.
 */
package com.quadarix.app.mono.main.login

import android.view.View
import android.widget.FrameLayout

import com.quadarix.app.mono.R

internal class ShowConnectionStateRunnable(private val activity: ReLoginActivity) : Runnable {
    override fun run() {
        activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE

        if (activity.isInternetAvailable()) {
            activity.sameSite = false
        }

        if (activity.defaultSite) {
            if (activity.isInternetAvailable()) {
                // runOnUiThread runs the block at once when already on the UI thread and posts it
                // otherwise; it hides the overlay again before connecting.
                activity.runOnUiThread(Runnable {
                    activity.findViewById<FrameLayout>(R.id.progress_overlay)
                        .visibility = View.GONE
                    callConnectAndLoadSites(activity)
                })
            } else {
                activity.callShowToast("Please connect to the internet!")
                activity. findViewById<FrameLayout>(R.id.progress_overlay)
                    .visibility = View.GONE
            } }
        else{
            activity.defaultSite = false
            activity.completeLogin()
        }
    }
}
