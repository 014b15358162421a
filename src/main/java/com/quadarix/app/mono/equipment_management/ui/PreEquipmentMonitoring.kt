/*
 * Landing screen for equipment monitoring, with entries for readings, alarm acknowledgement and
 * storage checks. The first two pass through isConnectionGood, which accepts Wi-Fi with enough
 * bandwidth and signal, or mobile data after repeated tries counted in the shared
 * DBAdmin.numberAttempts. Acknowledging also needs two permission flags in PrefManager. It then
 * fills the user name into current and past alarms that have no acknowledging user, and sends one
 * alarm_ack query through OutgoingService if any changed, before opening AlertsTab. onResume and
 * onClickViewLiveReadings toggle weight_part's clickability around starting the readings screen.
 */
package com.quadarix.app.mono.equipment_management.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.StrictMode
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.quadarix.app.mono.R
import com.quadarix.app.mono.cooking_and_chilling.StorageChecksTab
import com.quadarix.app.mono.db.DBAdmin
import com.quadarix.app.mono.equipment_management.AlertsTab
import com.quadarix.app.mono.main.BaseMainActivity
import com.quadarix.app.mono.main.services.OutgoingService
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.ui.MonikaApplication
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.ToastUtil

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PreEquipmentMonitoring : BaseActivity() {

    /**
     * Returns true only for a connected Wi-Fi link above 13400 kbps downstream with signal level 2
     * or more, or a mobile link above 13400 kbps once the attempt count passes 3; every other path
     * shows a toast and returns false, except the mobile branch that is still counting.
     */
    private fun isConnectionGood(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        val nc = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // No active network, or no capabilities for it, counts as a poor connection.
        if (networkInfo == null || nc == null) {
            ToastUtil.getInstance().showToast(this,"Poor connection detected\n" + " try again later")
            return false
        }
        val downSpeed = nc.linkDownstreamBandwidthKbps
        if (networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI && downSpeed > 13400) {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifiManager.connectionInfo
            // calculateSignalLevel maps the RSSI to 0..4, so level > 1 keeps the top three levels;
            // a weaker Wi-Fi falls through to the poor-connection toast.
            val level = WifiManager.calculateSignalLevel(info.rssi, 5)
            LogUtils.log("Tomas Connection Quality " + downSpeed + " " + level)
            if (level > 1) {
                // A good Wi-Fi result resets the shared count, so mobile data must again be tried
                // more than three times.
                DBAdmin.numberAttempts = 0
                return true
            }
        } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE && downSpeed > 13400) {
            // Mobile data is only accepted after more than three attempts
            DBAdmin.numberAttempts++
            if (DBAdmin.numberAttempts > 3 && networkInfo.isConnected) {
                // Starting from 0, the first three mobile calls raise the count to 1, 2 and 3 and
                // return false without a toast; the fourth reaches 4 and lands here, and later
                // ones do too until a good Wi-Fi check resets the count.
                ToastUtil.getInstance().showToast(this,"Wifi Offline, enabling 4g connection")
                return true
            } else
                return false
        }
        ToastUtil.getInstance().showToast(this,"Poor connection detected \n try again later")
        return false
    }


    private fun acknowledgeAllAlerts() {
        var toBePosted = false
        // The unacknowledged count is cleared up front, whether or not any reading changes below.
        BaseMainActivity.alarmUnackned = 0
        if (MonikaApplication.listaCurrentAlarms != null || MonikaApplication.listaPastAlarms != null) {
            // Built from the stored userCode with each single quote doubled, so the value stays
            // inside the SQL string literal.
            val query = "SELECT alarm_ack ( '" + PrefManager.getInstance().getString("userCode", null)?.replace("'", "''") + "', true, true );"
            val userName = PrefManager.getInstance().getString("UserSet", "User")
            if (userName != null) {
                for (reading in MonikaApplication.listaCurrentAlarms) {
                    // Only readings with an empty ackUserFullName are filled in, and each one
                    // filled sets toBePosted, so alarms that already have a name keep it and cause
                    // no query.
                    if (reading.ackUserFullName == "") {
                        reading.ackUserFullName = userName
                        toBePosted = true
                    }
                }
                for (reading in MonikaApplication.listaPastAlarms) {
                    if (reading.ackUserFullName == "") {
                        reading.ackUserFullName = userName
                        toBePosted = true
                    }
                }
            }
            // The query is sent once for all changed readings, and only when at least one changed;
            // the service is started from a GlobalScope coroutine, which is not cancelled with
            // this activity.
            if (toBePosted) {
                GlobalScope.launch {
                    val intent = Intent(this@PreEquipmentMonitoring, OutgoingService::class.java)
                    intent.putExtra("query", query)
                    this@PreEquipmentMonitoring.startService(intent)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_equipment_monitoring)

        val builder = StrictMode.ThreadPolicy.Builder()
        builder.permitAll()
        StrictMode.setThreadPolicy(builder.build())

        val preference = PrefManager.getInstance()

        val user: TextView = this.findViewById<View>(R.id.user) as TextView
        // Same "UserSet" key and "User" default that acknowledgeAllAlerts writes into the alarms.
        user.text = preference.getString("UserSet", "User")
    }


    override fun onResume() {
        super.onResume()
        val weight_part = this.findViewById<LinearLayout>(R.id.weight_part) as LinearLayout
        // Re-enables the entry each time the screen returns to the foreground, undoing the disable
        // in onClickViewLiveReadings.
        weight_part.isClickable = true
        com.quadarix.app.mono.todays_checks.FirebaseUtil.logScreenSelect("PreEquipmanagementActivity")
    }

    fun onClickViewLiveReadings(view: View) {
        if (isConnectionGood()) {
            startActivity(Intent(this, EquipmentMonitoringActivity::class.java))

            val weight_part = this.findViewById<LinearLayout>(R.id.weight_part) as LinearLayout
            // Disabled right after starting the monitoring screen, so the container stops taking
            // clicks until onResume runs again.
            weight_part.isClickable = false

        }
    }

    fun onClickAcknowledgeAndManageAlerts(view: View) {
        // Both flags default to false, so a user without stored permissions gets only the toast
        // and no connection check.
        if (PrefManager.getInstance().getBoolean("AlarmActionPermission", false) && PrefManager.getInstance().getBoolean("AlarmAcknowledgePermission", false)) {
            if (isConnectionGood()) {
                // Acknowledgement runs before AlertsTab opens, so the local alarm lists already
                // carry the user name when that screen starts.
                acknowledgeAllAlerts()
                startActivity(Intent(this, AlertsTab::class.java))
            }
        } else {
            ToastUtil.getInstance().showToast(this,"You do not have permission to view or acknowledge alarms.")
        }
    }

    /** The AM / PM storage checks of the site's fridges. */
    fun onClickStorageChecks(view: View) {
        // Unlike the other two entries, this one makes no connection or permission check.
        startActivity(Intent(this, StorageChecksTab::class.java))
    }

}
