package com.quadarix.app.mono.cooking_and_chilling

import java.util.TimerTask

class TemperatureActivityOnCreate12Timer3(
    private val activity: TemperatureActivity
) : TimerTask() {
    override fun run() {
        activity.finish()
    }
}
