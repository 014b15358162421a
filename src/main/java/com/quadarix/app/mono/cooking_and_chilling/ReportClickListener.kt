/*
 * Handles a click for a TemperatureActivity by recording the current probe reading as one sample
 * of a batch and choosing the next screen. The reading and process fields go to PrefManager, the
 * batch counter is advanced and shown in a dialog, and timer tasks are scheduled against that
 * dialog 900 ms later. An in-range reading is sent to OutgoingService as a handprobe_add_reading
 * query, and once the sample count is passed the corrective-action or summary screen opens. An
 * out-of-range reading opens ProbingActionPage instead, and scheduleOnce runs a finishing task a
 * second later.
 */
package com.quadarix.app.mono.cooking_and_chilling

import android.content.Intent
import android.os.VibrationEffect
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quadarix.app.mono.R
import com.quadarix.app.mono.bluetooth.TemperatureDisplay
import com.quadarix.app.mono.main.services.OutgoingService
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.todays_checks.CorrectiveActionPage
import com.quadarix.app.mono.utils.LogUtils
import java.util.Timer
import java.util.TimerTask

// Runs the task once after the delay, then ends the timer's thread
internal fun scheduleOnce(task: TimerTask, delay: Long) {
    // Each call makes its own Timer, and the cancel in finally stops that timer's thread even when
    // the task throws, so callers need not keep or cancel it.
    val timer = Timer()
    timer.schedule(object : TimerTask() {
        override fun run() {
            try {
                task.run()
            } finally {
                timer.cancel()
            }
        }
    }, delay)
}

/**
 * Keeps no state of its own: counters, flags and the dialog live on the activity and in
 * PrefManager. The activity is public because the timer tasks reach it through listener.activity.
 */
class ReportClickListener(
    val activity: TemperatureActivity
) : View.OnClickListener {

    // Doubles single quotes so a value cannot end the SQL string literal it is placed in
    private fun sqlText(value: Any?): String = value.toString().replace("'", "''")

    override fun onClick(view: View) {
        val tempDisplay = activity.findViewById<TemperatureDisplay>(R.id.display)
        // NaN means the display has no reading, and the click then does nothing at all, not even
        // vibrate.
        if (tempDisplay.temperature.isNaN()) return

        activity.vibrator.vibrate(
            VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE)
        )
        LogUtils.log("iq: report.setOnClickListener 1  called")

        // Both bounds come from the on-screen range labels, parsed with the activity's
        // decimalFormat; text it cannot parse makes this line throw before any state is written.
        val higherRange = activity.decimalFormat.parse(activity.findViewById<TextView>(R.id.higherRange).text.toString())!!.toDouble()
        val lowerRange = activity.decimalFormat.parse(activity.findViewById<TextView>(R.id.lowerRange).text.toString())!!.toDouble()

        // Copies the reading and the current process fields into PrefManager; tempToSend is the
        // value later checked against the range and put in the query.
        activity.apply {
            temp = findViewById<TemperatureDisplay>(R.id.display).temperature
            PrefManager.getInstance().putString("TemperatureDetected", "" + temp)
            PrefManager.getInstance().putBoolean("TempDetected", true)
            PrefManager.getInstance().putBoolean("CanDisconnect", true)
            PrefManager.getInstance().putString("getMetric", processObject.metric)
            PrefManager.getInstance().putString("getProcess", processObject.process)
            PrefManager.getInstance().putString("getRange", processObject.range)
            PrefManager.getInstance().putString("getMin", processObject.min)
            PrefManager.getInstance().putString("getMax", processObject.max)
            tempToSend = temp
        }

        // Without a product the count is 0, which makes every later "contBatch > count or count ==
        // 0" test true, so a single reading ends the batch. With a product and a count of 0, the
        // sample label is hidden.
        val batchSampleCount = if (activity.hasProduct) {
            val count = activity.batchSampleCount
            if (activity.batchSampleCount == 0) {
                activity.findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
            }
            count
        } else {
            0
        }

        // The dialog text uses contBatch before the increment and the label uses it after, both
        // capped at the count. With a count of 3 and contBatch 1, the dialog reads "Reading : 1 of
        // 3", contBatch becomes 2 and the label reads "Reading : 2 of 3"; from contBatch 3 on,
        // both read "3 of 3".
        activity.logDelayDialog.setMessage(
            "Reading : ${if (activity.contBatch >= batchSampleCount) batchSampleCount else activity.contBatch} of $batchSampleCount"
        )
        activity.contBatch++
        PrefManager.getInstance().putInt("ContBatch", activity.contBatch)

        activity.findViewById<TextView>(R.id.batch_sample).apply {
            text = "Reading : ${if (activity.contBatch >= batchSampleCount) batchSampleCount else activity.contBatch} of $batchSampleCount"
        }

        // The dialog is stored on the activity so DismissDialogTask can find it;
        // ProbeDialogHideTask is handed its own timer and runs 900 ms after the dialog shows.
        activity.dialog = activity.logDelayDialog.create()
        activity.dialog?.show()
        val hideTimer = Timer()
        hideTimer.schedule(ProbeDialogHideTask(activity, hideTimer), 900L)

        // The when takes only its first matching branch. With a count of 3, contBatch 3 fails the
        // > test and only shows the quit button, while contBatch 4 with a product and an in-range
        // reading saves the submit state unless ActionForTask is set.
        if (PrefManager.getInstance().getBoolean("FromExistingBatch", false)) {
            when {
                activity.hasProduct &&
                        (activity.contBatch > activity.batchSampleCount || activity.batchSampleCount == 0) &&
                        activity.isInRange(activity.tempToSend, higherRange, lowerRange) -> {
                    if (PrefManager.getInstance().getBoolean("ActionForTask", false)) {
                        LogUtils.log("ActionForTasktrue")
                    } else {
                        activity.saveSubmitState(true)
                    }
                }

                activity.contBatch == activity.batchSampleCount -> {
                    activity.findViewById<Button>(R.id.quit).apply {
                        visibility = View.VISIBLE
                        text = "Log and Complete Batch"
                    }
                }
            }
        } else if (activity.contBatch > activity.batchSampleCount || activity.batchSampleCount == 0) {
            if (activity.isInRange(activity.tempToSend, higherRange, lowerRange)) {
                if (PrefManager.getInstance().getBoolean("ActionForTask", false)) {
                    LogUtils.log("ActionForTasktrue")
                } else {
                    activity.saveSubmitState(true)
                }
            }
        }

        // isInRange is called again with the same three values, and isOutRange false is stored
        // under "Range" on this path.
        if (activity.isInRange(activity.tempToSend, higherRange, lowerRange)) {
            LogUtils.log("In Range")
            activity.isOutRange = false
            PrefManager.getInstance().putBoolean("Range", activity.isOutRange)

            // The two queries differ only in the batch argument. With no batch string it is SQL
            // NULL. Numbers and isOutRange, always
            // false here, are not quoted.
            val insertQuery = if (activity.batchString == "") {
                "SELECT handprobe_add_reading('${sqlText(activity.sitec)}'," +
                        "${PrefManager.getInstance().getInt("handprobe_no", 0)}," +
                        "'${sqlText(activity.formattedTimestamp())}'," +
                        "'${sqlText(activity.processObject.process)}'," +
                        "'${sqlText(activity.processObject.metric)}'," +
                        "'${sqlText(activity.processObject.range)}'," +
                        "${activity.tempToSend}, " +
                        "${activity.productSampleCount}," +
                        "${activity.isOutRange}, " +
                        "NULL,'PM',NULL," +
                        "${activity.nextTraceNumber()},0,0," +
                        "${PrefManager.getInstance().getInt("userId", 0)});"
            } else {
                "SELECT handprobe_add_reading('${sqlText(activity.sitec)}'," +
                        "${PrefManager.getInstance().getInt("handprobe_no", 0)}," +
                        "'${sqlText(activity.formattedTimestamp())}'," +
                        "'${sqlText(activity.processObject.process)}'," +
                        "'${sqlText(activity.processObject.metric)}'," +
                        "'${sqlText(activity.processObject.range)}'," +
                        "${activity.tempToSend}, " +
                        "${activity.productSampleCount}," +
                        "${activity.isOutRange}, " +
                        "NULL,'PM','${sqlText(activity.batchString)}'," +
                        "${activity.nextTraceNumber()},0,0," +
                        "${PrefManager.getInstance().getInt("userId", 0)});"
            }

            // The query is handed to OutgoingService as the "query" extra rather than run here;
            // building it called nextTraceNumber and formattedTimestamp once each for every
            // in-range click.
            val it = Intent(activity, OutgoingService::class.java)
            it.putExtra("query", insertQuery)
            activity.startService(it)

            // In an existing batch, navigation happens only after the last sample or when the
            // count is 0, and no finish task is scheduled, so this activity is not finished here.
            if (PrefManager.getInstance().getBoolean("FromExistingBatch", false)) {
                if (activity.contBatch > activity.batchSampleCount || activity.batchSampleCount == 0) {
                    if (PrefManager.getInstance().getBoolean("ActionForTask", false)) {
                        // Process fields and objects are saved to PrefManager before
                        // CorrectiveActionPage starts; without ActionForTask the SummaryProbe
                        // screen opens instead.
                        PrefManager.getInstance().putString("getProcess", activity.processObject.process)
                        PrefManager.getInstance().putString("getMetric", activity.processObject.metric)
                        PrefManager.getInstance().putString("getRange", activity.processObject.range)
                        PrefManager.getInstance().saveProcessObject(activity.processObject)
                        PrefManager.getInstance().saveProduct(activity.product)
                        activity.startActivity(Intent(activity, CorrectiveActionPage::class.java))
                        activity.stopBluetoothService()
                    } else {
                        activity.startActivity(Intent(activity, SummaryProbe::class.java))
                        activity.stopBluetoothService()
                    }
                }
            } else {
                // Same choice for a new batch, but each path also schedules a finishing task 1000
                // ms after the new screen starts.
                if (activity.contBatch > activity.batchSampleCount || activity.batchSampleCount == 0) {
                    if (PrefManager.getInstance().getBoolean("ActionForTask", false)) {
                        PrefManager.getInstance().putString("getRange", activity.processObject.range)
                        PrefManager.getInstance().putString("getProcess", activity.processObject.process)
                        PrefManager.getInstance().putString("getMetric", activity.processObject.metric)
                        PrefManager.getInstance().putString("getRange", activity.processObject.range)
                        PrefManager.getInstance().saveProcessObject(activity.processObject)
                        PrefManager.getInstance().saveProduct(activity.product)
                        activity.startActivity(Intent(activity, CorrectiveActionPage::class.java))
                        activity.stopBluetoothService()
                        scheduleOnce(CorrectiveActionFinishTask(activity), 1000L)
                    } else {
                        activity.startActivity(Intent(activity, SummaryProbe::class.java))
                        activity.stopBluetoothService()
                        scheduleOnce(SummaryFinishTask(activity), 1000L)
                    }
                }
            }
        } else {
            // DismissDialogTask closes the reading dialog after 900 ms and cancels this timer;
            // isOutRange true is then stored under "Range".
            val dismissTimer = Timer()
            dismissTimer.schedule(DismissDialogTask(this, dismissTimer), 900L)
            activity.isOutRange = true
            PrefManager.getInstance().putBoolean("Range", activity.isOutRange)
            // Process fields, productSampleCount, the process object and the product are saved
            // before ProbingActionPage starts, whatever the task type.
            PrefManager.getInstance().putString("getProcess", activity.processObject.process)
            PrefManager.getInstance().putString("getMetric", activity.processObject.metric)
            PrefManager.getInstance().putString("getRange", activity.processObject.range)
            PrefManager.getInstance().putInt("getProductId", activity.productSampleCount)
            PrefManager.getInstance().saveProcessObject(activity.processObject)
            PrefManager.getInstance().saveProduct(activity.product)

            // The code is trimmed before comparing, so " B " also matches; only type B passes the
            // TotalBatch and TaskTypeCode extras. Both paths save the submit state with false,
            // false, stop the Bluetooth service and finish the activity one second later through
            // scheduleOnce.
            if (activity.taskobject.taskTypeCode.trim() == "B") {
                activity.saveSubmitState(false, false)
                val intent = Intent(activity, ProbingActionPage::class.java).apply {
                    putExtra("TotalBatch", activity.batchSampleCount)
                    putExtra("TaskTypeCode", activity.taskobject.taskTypeCode)
                }
                activity.startActivity(intent)
                activity.stopBluetoothService()
                scheduleOnce(ProbeFinishTask(this), 1000L)
            } else {
                activity.saveSubmitState(false, false)
                val intent = Intent(activity, ProbingActionPage::class.java)
                activity.startActivity(intent)
                activity.stopBluetoothService()
                scheduleOnce(ProbeFinishDefaultTask(this), 1000L)
            }
        }
    }
}
