/*
 * Runnable that hides the progress overlay and finishes login on the activity, first clearing its
 * sameSite flag when the internet is available.
 */
package com.quadarix.app.mono.main.login

import android.view.View
import android.widget.FrameLayout

import com.quadarix.app.mono.R

internal class CompleteLoginRunnable(private val activity: ReLoginActivity) : Runnable {
    override fun run() {
        activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE

        if (activity.isInternetAvailable()) {
            activity.sameSite = false
        }
        activity.completeLogin()
    }
}
