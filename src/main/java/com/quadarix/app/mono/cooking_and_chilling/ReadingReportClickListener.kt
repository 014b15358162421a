/*
 * Handles a tap on the report button once the display holds a reading. It saves the offset-applied
 * temperature and the process details in prefs, then checks the reading against the range parsed
 * from the lowerRange and higherRange texts with activity.decimalFormat. In range, a
 * handprobe_add_reading query goes to OutgoingService and SummaryProbe opens; for a deliveries
 * probe, ReceivingActivity opens instead. Out of range, ProbingActionPage opens. Every path stops
 * the Bluetooth service.
 */
package com.quadarix.app.mono.cooking_and_chilling

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.quadarix.app.mono.R
import com.quadarix.app.mono.bluetooth.TemperatureDisplay
import com.quadarix.app.mono.deliveries.ReceivingActivity
import com.quadarix.app.mono.main.services.OutgoingService
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.LogUtils

class ReadingReportClickListener(
    private val activity: TemperatureActivity
) : View.OnClickListener {

    override fun onClick(v: View) {
        val value = activity.findViewById<TemperatureDisplay>(R.id.display)?.temperature
        // NaN means no reading has reached the display yet, so the tap does nothing.
        if (!value!!.isNaN()) {

            LogUtils.log("iq: report.setOnClickListener 2  called")

            activity.listaTest.clear()
            PrefManager.getInstance().putString("ActionProbe", "")
            val temperatureUpperValue =
                activity.decimalFormat.parse(activity.findViewById<TextView>(R.id.higherRange).text.toString())!!.toDouble()
            val temperatureLowerValue =
                activity.decimalFormat.parse(activity.findViewById<TextView>(R.id.lowerRange).text.toString())!!.toDouble()
            // The temperature is read from the display again, and this same offset-applied value
            // is saved as TemperatureDetected and later reported.
            activity.temp =
                activity.findViewById<TemperatureDisplay>(R.id.display).temperature
            PrefManager.getInstance().putString("TemperatureDetected", "" + activity.temp)
            PrefManager.getInstance().putBoolean("TempDetected", true)
            PrefManager.getInstance().putBoolean("CanDisconnect", true)
            PrefManager.getInstance().putString("getProcess", activity.processObject.process)
            PrefManager.getInstance().putString("getMetric", activity.processObject.metric)
            PrefManager.getInstance().putString("getRange", activity.processObject.range)
            PrefManager.getInstance().putString("getMin", activity.processObject.min)
            PrefManager.getInstance().putString("getMax", activity.processObject.max)

            activity.tempToSend = activity.temp
            // Both bounds are inclusive here, unlike the on-screen grading. With a range of 0 to
            // 5, a reading of 5.0 counts as in range and is reported.
            if (activity.tempToSend <= temperatureUpperValue && activity.tempToSend >= temperatureLowerValue) {

                // Do Handprobe reading
                LogUtils.log("In Range")
                activity.isOutRange = false
                PrefManager.getInstance().putBoolean("Range", activity.isOutRange)
                PrefManager.getInstance()
                if (!PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) {
                    // The arguments in order are: site, handprobe number, timestamp, process,
                    // metric, range, temperature, product id, the out-of-range flag (false here),
                    // fixed NULL, 'PM' and NULL values, the next trace number, two zeros and the
                    // user id.
                    val sqlQuery0 =
                        ("SELECT handprobe_add_reading(" + "'" + activity.sitec + "'" + ","
                                + PrefManager.getInstance().getInt("handprobe_no", 0) + ",'"
                                + activity.formattedTimestamp() + "','"
                                + activity.processObject.process.toString() + "'," + "'"
                                + activity.processObject.metric + "','"
                                + activity.processObject.range + "'," + activity.tempToSend + ", "
                                + activity.product!!.productId.toString() + ","
                                + activity.isOutRange.toString() + ", " + "NULL" + "," + "'"
                                + "PM" + "'," + "NULL,"
                                + activity.nextTraceNumber() + "," + 0 + "," + 0 + ","
                                + PrefManager.getInstance().getInt("userId", 0) + ");")

                    // The query travels to OutgoingService as the "query" extra. No query is sent
                    // for a deliveries probe or an out-of-range reading.
                    activity.startService(Intent(activity, OutgoingService::class.java).putExtra("query", sqlQuery0))
                }
                if (PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) {
                    // The sample count, not a product id, is stored under getProductId.
                    PrefManager.getInstance().putInt(
                        "getProductId",
                        activity.productSampleCount
                    )
                    PrefManager.getInstance().putBoolean("Range", activity.isOutRange)
                    PrefManager.getInstance().putBoolean("BTContinue", false)
                    val mainIntent = Intent(activity, ReceivingActivity::class.java)
                    activity.startActivity(mainIntent)
                    activity.stopBluetoothService()
                    // This path closes the activity through ReadingFinishTask; the SummaryProbe
                    // path below leaves it open.
                    scheduleOnce(ReadingFinishTask(activity), 1000L)
                } else {
                    LogUtils.log("iq: calling summaryprobe")
                    activity.startActivity(Intent(activity, SummaryProbe::class.java))
                    activity.stopBluetoothService()
                }
            } else {
                // Do action probing
                activity.isOutRange = true
                // On this path getProductId is written only for a probe outside deliveries.
                if (!PrefManager.getInstance().getBoolean("DeliveriesProbe", false)) {
                    PrefManager.getInstance().putInt(
                        "getProductId",
                        activity.productSampleCount
                    )
                }
                PrefManager.getInstance().putString("getProcess", activity.processObject.process)
                PrefManager.getInstance().putString("getMetric", activity.processObject.metric)
                PrefManager.getInstance().putString("getRange", activity.processObject.range)
                // Range is stored as true here and as false on the in-range paths.
                PrefManager.getInstance().putBoolean("Range", activity.isOutRange)
                val mainIntent = Intent(activity, ProbingActionPage::class.java)
                activity.startActivity(mainIntent)
                activity.stopBluetoothService()
                // Dismisses dialogbt and closes the activity through ReadingDialogFinishTask.
                scheduleOnce(ReadingDialogFinishTask(activity), 1000L)
            }
        }
    }
}
