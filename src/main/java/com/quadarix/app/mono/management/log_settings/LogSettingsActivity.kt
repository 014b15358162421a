/*
 * Shows the size and last-modified time of the taskservice.txt log file, plus a checkbox that
 * stores whether logging is on. onCreate picks a layout from the stored OldNewConfig value,
 * creates the two folders, sets the file handle and fills the labels once. After that, each
 * WarningsEvent on the app bus refreshes the labels on the main thread. The subscription is kept
 * in a CompositeDisposable that onDestroy disposes.
 */
package com.quadarix.app.mono.management.log_settings

import android.os.Bundle
import android.os.Environment
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.models.Events
import com.quadarix.app.mono.main.ui.MonikaApplication
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.LogUtils

import io.reactivex.functions.Consumer

import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class LogSettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first updateFileInfo call; reading it earlier throws.
     */
    lateinit var file: File

    private val compositeDisposable = io.reactivex.disposables.CompositeDisposable()

    private var oldNewValue = -1

    companion object {

        /**
         * Lets code holding an instance trigger the private updateFileInfo; the bus subscriber
         * goes through it.
         */
        fun refreshFileInfo(activity: LogSettingsActivity) {
            activity.updateFileInfo()
        }
    }


    private fun updateFileInfo() {
        var fileSizeInBytes = file.length().toDouble()
        // Convert the bytes to Kilobytes (1 KB = 1024 Bytes)

        LogUtils.log("iq: fileSizeInBytes: $fileSizeInBytes")
        // Worked sizes: 1,572,864 bytes is 1536 KB and 1.5 MB, so the MB branch shows 1.5MB.
        // Exactly 1,048,576 bytes is 1.0 MB, which fails the strict > 1 test and shows 1024KB.
        var fileSizeInKB = fileSizeInBytes / 1024

        // Convert the KB to MegaBytes (1 MB = 1024 KBytes)
        val fileSizeInMB = fileSizeInKB / 1024

        // Keeps at most two decimals and drops trailing zeros, so 512.0 prints as 512.
        val df = DecimalFormat("#.##")

        if (fileSizeInMB > 1) {
            findViewById<TextView>(R.id.txt2)!!.text = "Filesize: " + df.format(fileSizeInMB) + "MB"
        } else {
            findViewById<TextView>(R.id.txt2)!!.text = "Filesize: " + df.format(fileSizeInKB) + "KB"
        }

        val pattern = "MM/dd/yyyy HH:mm:ss"
        val simpleDateFormat = SimpleDateFormat(pattern)
        // A missing file gives length 0 and lastModified 0, so the labels show 0KB and the epoch
        // start in the device time zone.
        val date: String = simpleDateFormat.format(file.lastModified())

        findViewById<TextView>(R.id.txt3)!!.text = "Last Modified: $date"
    }


    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1)

        // A missing preference yields -1 and so the default layout.
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_log_settings_old)
        } else {
            setContentView(R.layout.activity_log_settings)
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        findViewById<TextView>(R.id.subtitle1)!!.text = "Logging"
        findViewById<TextView>(R.id.subtitle2)!!.text = ""

        findViewById<TextView>(R.id.txt1)!!.text = "Location: FileManager -> Internal shared storage -> UniversalVersion -> ver-476 -> taskservice.txt"

        // The checked state is restored before the listener is attached, so restoring it doesn't
        // write the preference back.
        findViewById<CheckBox>(R.id.checkBoxLogging)!!.isChecked = PrefManager.getInstance().getBoolean("checkBoxLogging", false)!!

        findViewById<CheckBox>(R.id.checkBoxLogging)!!.setOnCheckedChangeListener { _, isChecked ->
            PrefManager.getInstance().putBoolean("checkBoxLogging", isChecked)
        }

        val root = Environment.getExternalStorageDirectory()
        var path1: String = root.absolutePath + "/UniversalVersion/"
        val folder = File(path1)

        // mkdir returns false when the folder already exists. The parent must be made first or the
        // ver-476 mkdir fails, and only the second result is logged.
        var success = folder.mkdir()
        path1 = root.absolutePath + "/UniversalVersion/ver-476/"
        val folder1 = File(path1)
        success = folder1.mkdir()

        LogUtils.log("iq: $success")
        file = File(folder1, "taskservice.txt")

        updateFileInfo()

        // Refresh the file info whenever a warnings event arrives on the app bus
        compositeDisposable.add((application as MonikaApplication).getBus().bus1.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer<Any> {
            // Any other event type on bus1 is ignored. Delivery is on the main thread because
            // updateFileInfo writes to views.
            when (it) {
                is Events.WarningsEvent -> {
                    refreshFileInfo(this@LogSettingsActivity)
                }
            }
        }))
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString("screen_name", "LogSettings_activity")
        // mFirebaseAnalytics is set in onCreate, which runs before onResume, so it is initialised
        // here.
        mFirebaseAnalytics.logEvent("select_content", bundle)
    }
}
