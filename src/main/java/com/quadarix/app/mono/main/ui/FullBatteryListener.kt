/*
 * Lets a battery receiver report full-charge changes to a screen.
 */
package com.quadarix.app.mono.main.ui

interface FullBatteryListener {
    fun onFullBatteryChanged(isFull: Boolean)
}
