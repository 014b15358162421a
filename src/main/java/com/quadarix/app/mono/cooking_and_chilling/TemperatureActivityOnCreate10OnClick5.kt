package com.quadarix.app.mono.cooking_and_chilling

import java.util.TimerTask

class TemperatureActivityOnCreate10OnClick5(
    private val activity: TemperatureActivity
) : TimerTask() {
    override fun run() {
        if (activity.dialogbt.isShowing)
            activity.dialogbt.dismiss()
        activity.finish()
    }
}
