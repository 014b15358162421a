/*
 * Runnable that hides the progress overlay and re-enables the submit button, returning the login
 * form to an interactive state.
 */
package com.quadarix.app.mono.main.login

import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import com.quadarix.app.mono.R

internal class HideProgressEnableSubmitRunnable(private val activity: ReLoginActivity) : Runnable {

    override fun run() {
        activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
        activity.findViewById<Button>(R.id.submit).isEnabled=true
    }
}
