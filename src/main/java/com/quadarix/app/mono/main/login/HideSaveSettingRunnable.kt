/*
 * Runnable that hides the activity's savesetting button; View.GONE also removes it from layout, so
 * it takes no space.
 */
package com.quadarix.app.mono.main.login

import android.view.View
import android.widget.Button

import com.quadarix.app.mono.R

internal class HideSaveSettingRunnable(private val activity: ReLoginActivity) : Runnable {
    override fun run() {

        val saveSetting = activity.findViewById<Button>(R.id.savesetting)
        saveSetting.visibility=View.GONE
    }
}
