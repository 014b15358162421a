/*
 * Shows one TemperatureReading and grades it against the range held in the lowerRange and
 * higherRange text views. The reading goes to the TemperatureDisplay first, which adds the probe
 * offset. The value is then read back, so the needle and the range checks use the offset reading.
 * The speedometer needle moves to that value over 1000 ms, and its colour, activity.angle and the
 * report button follow from the range. Pref SwitchOutRangeTemp picks between two checks: when on,
 * the report button is also greyed and disabled out of range; when off, the speedometer's min and
 * max are set to the range instead.
 */
package com.quadarix.app.mono.cooking_and_chilling

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.github.anastr.speedviewlib.ImageSpeedometer
import com.quadarix.app.mono.R
import com.quadarix.app.mono.bluetooth.TemperatureDisplay
import com.quadarix.app.mono.bluetooth.TemperatureReading
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.LogUtils

class ReadingDisplayUpdate(private val activity: TemperatureActivity, private val reading: TemperatureReading) : Runnable {
    /**
     * Holds the offset-applied temperature read back from the display. It is NaN when the reading
     * carried no temperature.
     */
    private var value = 0.0

    override fun run() {
        activity.findViewById<TemperatureDisplay>(R.id.display).setTemperature(reading)

        // After a button press the needle is first sent to 0, then animated to the new value
        // below.
        if (activity.buttonPressed) {
            value = 0.0
            activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).speedTo(value.toFloat(), 1000)
            LogUtils.log("MON0090 [TemperatureActivity] [onReceive] Value 0.0 [ A ]")
        }
        // The value is read back rather than taken from reading, so 23.4 with an offset of 0.3
        // grades as 23.7.
        value = (activity.findViewById<TemperatureDisplay>(R.id.display) as TemperatureDisplay).temperature

        LogUtils.log("Temperatura :" + value.toFloat())

        activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).speedTo(value.toFloat(), 1000)

        try {
            if (PrefManager.getInstance().getBoolean("SwitchOutRangeTemp", false)) {
                // Both bounds are exclusive. With lowerRange 0 and higherRange 5, a value of 5.0
                // fails this test and the next two, so nothing below runs and the needle keeps its
                // colour. A NaN value likewise fails every comparison.
                if (value > activity.findViewById<TextView>(R.id.lowerRange).getText().toString().toDouble()
                        && value < activity.findViewById<TextView>(R.id.higherRange).getText().toString().toDouble()) {
                    LogUtils.log("In Range")
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setIndicatorColor(Color.GREEN)
                    activity.findViewById<Button>(R.id.report).isClickable = true
                    activity.findViewById<Button>(R.id.report).visibility = View.VISIBLE
                    activity.findViewById<Button>(R.id.report).setBackgroundColor(activity.resources.getColor(R.color.buttonblue))
                    // angle is 0 in range, -75 below the range and 75 above it.
                    activity.angle = 0.0f
                    LogUtils.log("MON0090 [TemperatureActivity] [onReceive] 0.0f [ A ]")
                } else if (value < activity.findViewById<TextView>(R.id.lowerRange).getText().toString().toDouble()) {
                    activity.angle = -75.0f
                    LogUtils.log("MON0090 [TemperatureActivity] [onReceive] 75.0f [ A ]")
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setIndicatorColor(Color.BLUE)
                    // Out of range the button is made unclickable and grey, but its visibility is
                    // left as it was.
                    activity.findViewById<Button>(R.id.report).isClickable = false
                    activity.findViewById<Button>(R.id.report).setBackgroundColor(activity.resources.getColor(R.color.fridggrey))
                } else if (value > activity.findViewById<TextView>(R.id.higherRange).getText().toString().toDouble()) {
                    LogUtils.log("start: " + activity.startValue + " value: " + value)
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setIndicatorColor(Color.RED)
                    activity.angle = 75.0f
                    LogUtils.log("MON0090 [TemperatureActivity] [onReceive] 75.0f [ B ]")
                    activity.findViewById<Button>(R.id.report).isClickable = false
                    activity.findViewById<Button>(R.id.report).setBackgroundColor(activity.resources.getColor(R.color.fridggrey))
                }
            } else {
                // Unlike the branch above, out-of-range readings here leave the report button as
                // it is.
                if (value > activity.findViewById<TextView>(R.id.lowerRange).getText().toString().toDouble()
                        && value < activity.findViewById<TextView>(R.id.higherRange).getText().toString().toDouble()) {
                    LogUtils.log("In Range")
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setIndicatorColor(Color.GREEN)
                    activity.findViewById<Button>(R.id.report).isClickable = true
                    activity.findViewById<Button>(R.id.report).visibility = View.VISIBLE
                    activity.angle = 0.0f
                    // The range bounds are parsed again as floats to become the speedometer's
                    // scale.
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setMinSpeed(activity.findViewById<TextView>(R.id.lowerRange).getText().toString().toFloat())
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setMaxSpeed(activity.findViewById<TextView>(R.id.higherRange).getText().toString().toFloat())
                    LogUtils.log("MON0090 [TemperatureActivity] [onReceive] 0.0f [ B ]")
                } else if (value < activity.findViewById<TextView>(R.id.lowerRange).getText().toString().toDouble()) {
                    activity.angle = -75.0f
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setMinSpeed(activity.findViewById<TextView>(R.id.lowerRange).getText().toString().toFloat())
                    LogUtils.log("MON0090 [TemperatureActivity] [onReceive] 75.0f [ C ]" +
                            " Value: [ " + value + " ]" +
                            " Lower Range: [ " + activity.findViewById<TextView>(R.id.lowerRange).getText().toString().toDouble() + " ]" +
                            " Angle [ " + activity.angle + " ]")
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setIndicatorColor(Color.BLUE)
                } else if (value > activity.findViewById<TextView>(R.id.higherRange).getText().toString().toDouble()) {
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setMaxSpeed(activity.findViewById<TextView>(R.id.higherRange).getText().toString().toFloat())
                    LogUtils.log("start: " + activity.startValue + " value: " + value)
                    activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer).setIndicatorColor(Color.RED)
                    activity.angle = 75.0f
                    LogUtils.log("MON0090 [TemperatureActivity] [onReceive] 75.0f [ D ]")
                }
            }
        } catch (e: NumberFormatException) {
            // Reached when a range text is not a plain number, such as an empty string or 2,5. The
            // display and needle are already updated; only the rest of the grading is skipped.
            LogUtils.log("MON0090 [TemperatureActivity] [onReceive] Exception")
            e.message?.let { LogUtils.error("Exception is ", it) }
        }
    }
}
