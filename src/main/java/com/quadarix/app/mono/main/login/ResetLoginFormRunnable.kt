/*
 * Runnable that resets the login form after an attempt: it re-enables submit, hides the progress
 * overlay and empties the user name and password fields.
 */
package com.quadarix.app.mono.main.login

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import com.quadarix.app.mono.R

internal class ResetLoginFormRunnable(private val activity: ReLoginActivity) : Runnable {
    override fun run() {
        activity.findViewById<Button>(R.id.submit).isEnabled=true
        activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
        activity.findViewById<EditText>(R.id.user_reloging).text.clear()
        activity.findViewById<EditText>(R.id.password).text!!.clear()
    }
}
