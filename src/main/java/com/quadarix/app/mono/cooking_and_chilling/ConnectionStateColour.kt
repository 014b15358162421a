/*
 * Applies a GATT connection state to the probe indicator. It paints the shared GradientDrawable
 * green or red and records the state in the caller's currentState holder. It also sets
 * BluetoothScanService's isProbeConnected, found and exit flags to match: all true for connected,
 * all false for disconnected.
 */
package com.quadarix.app.mono.cooking_and_chilling

import android.bluetooth.BluetoothGatt
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.quadarix.app.mono.bluetooth.BluetoothScanService
import com.quadarix.app.mono.utils.LogUtils
import kotlin.jvm.internal.Ref

internal class ConnectionStateColour(
    private val state: Int,
    private val gradientDrawable: GradientDrawable,
    private val currentState: Ref.IntRef
) : Runnable {

    override fun run() {
        // Only STATE_DISCONNECTED turns the indicator red. Any other value, such as
        // STATE_CONNECTING or STATE_DISCONNECTING, takes the else branch and is treated as
        // connected.
        when (state) {
            BluetoothGatt.STATE_CONNECTED -> {
                LogUtils.log("MON0062 [CallbackBle] [onConnectionStateChange] Colour Green")
                gradientDrawable.setColor(Color.parseColor("#00FF00"))
                currentState.element = BluetoothGatt.STATE_CONNECTED
                BluetoothScanService.isProbeConnected = true
                BluetoothScanService.found = true
                BluetoothScanService.exit = true
            }
            BluetoothGatt.STATE_DISCONNECTED -> {
                LogUtils.log("MON0062 [CallbackBle] [onConnectionStateChange] Colour Red")
                gradientDrawable.setColor(Color.parseColor("#FF0000")) // red circle
                currentState.element = BluetoothGatt.STATE_DISCONNECTED
                BluetoothScanService.isProbeConnected = false
                BluetoothScanService.found = false
                BluetoothScanService.exit = false
            }
            else -> {
                LogUtils.log("MON0062 [CallbackBle] [onConnectionStateChange] Colour Green 2")
                gradientDrawable.setColor(Color.parseColor("#00FF00")) // green circle
                // The state is stored as STATE_CONNECTED, not as the value received, so
                // currentState only ever holds connected or disconnected.
                currentState.element = BluetoothGatt.STATE_CONNECTED
                BluetoothScanService.isProbeConnected = true
                BluetoothScanService.found = true
                BluetoothScanService.exit = true
            }
        }
    }
}
