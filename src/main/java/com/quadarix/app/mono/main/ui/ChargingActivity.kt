/*
 * Charging screen that shows the stored sites, a full-battery label and queued alert popups. A
 * BatteryReceiver registered in onCreate reports through FullBatteryListener, and a
 * power-connection receiver is registered only between onResume and onPause. From onStart to
 * onStop the screen listens on the application bus, queues alert, unacted-alert and reminder
 * popups in MainTaskListUtil and shows the queue head as a CustomDialog. Every dialog outcome
 * removes that head and shows the next item.
 */
package com.quadarix.app.mono.main.ui

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.quadarix.app.mono.R
import com.quadarix.app.mono.equipment_management.AlertsTab
import com.quadarix.app.mono.main.BaseMainActivity
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.models.Events
import com.quadarix.app.mono.main.utility.MainTaskListUtil
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage
import com.quadarix.app.mono.todays_checks.InvokeActUtil
import com.quadarix.app.mono.utils.AndroidDisposable
import com.quadarix.app.mono.utils.CustomDialog
import com.quadarix.app.mono.utils.TypefaceUtil
import io.reactivex.functions.Consumer

class ChargingActivity : BaseActivity(), FullBatteryListener {
    private var receiver: PowerConnectionReceiver? = null
    private var batteryReceiver: BatteryReceiver? = null
    private var txtName: TextView? = null
    private var txtSites: TextView? = null
    private var fullChargedText: TextView? = null
    /**
     * Holds the bus subscription; onStop and onDestroy clear it, and onStart adds a fresh one.
     */
    private val compositeDisposable = AndroidDisposable()

    /**
     * observeOn makes accept run on the main thread. The bus is a PublishSubject, so events posted
     * while this screen is stopped are not replayed when it subscribes again.
     */
    private fun subscribeToEvents() {
        compositeDisposable.add(
            (application as MonikaApplication).getBus()
                .bus1
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Any> {
                    override fun accept(o: Any) {
                        // Each popup event enqueues its item first and then shows a dialog only if
                        // no task is running; the No... events are received and ignored.
                        if (o is Events.AlertsPopupEvent) {
                            MainTaskListUtil.getInstance().enqueueAlertsPopup()
                            showAlertIfPending()
                        } else if (o is Events.NoAlertsPopupEvent) {
                        } else if (o is Events.RemindersPopupEvent) {
                            MainTaskListUtil.getInstance().enqueueRemindersPopup()
                            showAlertIfPending()
                        } else if (o is Events.UnactionAlertEvent) {
                            MainTaskListUtil.getInstance().enqueueAlertsUnactedPopup()
                            showAlertIfPending()
                        } else if (o is Events.NoUnactionAlertEvent) {
                        } else if (o is Events.WarningsSlowConnection) {
                            Toast.makeText(
                                this@ChargingActivity,
                                "Slow Internet Connection",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                })
        )
    }

    /**
     * Invoked through the reminder-alarm listener; reminders are refreshed here only when offline.
     */
    private fun handleOfflineConnection() {
        if (!hasInternetConnection()) {
            BaseTaskService.updateTaskReminders()
        }
    }

    /**
     * Runs after the user acts on or cancels a dialog: removes the item just shown, then displays
     * whatever is now at the head.
     */
    private fun refreshAlertState() {
        MainTaskListUtil.getInstance().removeHeadAndStopTask()
        showPendingAlertDialog()
    }

    /**
     * Checks the head for alerts, then unacted alerts, then reminders, and the first match wins; a
     * reminders head gives REMINDER. If none match nothing is posted, and a match is shown on a
     * later main-loop pass.
     */
    private fun showPendingAlertDialog() {
        val alertType: CustomDialog.AlertType? =
            when {
                MainTaskListUtil.getInstance()
                    .isAlertsPopupHead() -> CustomDialog.AlertType.ACKNOWLEDGE
                MainTaskListUtil.getInstance()
                    .isAlertsUnactedPopupHead() -> CustomDialog.AlertType.UN_ACTED
                MainTaskListUtil.getInstance()
                    .isRemindersPopupHead() -> CustomDialog.AlertType.REMINDER
                else -> null
            }
        if (alertType != null) {
            uiHandler.post(Runnable { CustomDialog.getInstance().showDialog(this@ChargingActivity, alertType) })
        }
    }

    /**
     * Guards newly arriving events only; refreshAlertState skips this isTaskStarted check.
     */
    private fun showAlertIfPending() {
        if (!MainTaskListUtil.getInstance().isTaskStarted()) {
            showPendingAlertDialog()
        }
    }

    fun getPrefManager(): PrefManager? {
        return PrefManager.getInstance()
    }

    /**
     * Sets BaseMainActivity.alarmUnackned to 0 and LaunchLiveMonitor to true before opening
     * AlertsTab.
     */
    protected fun openAlertsTab() {
        BaseMainActivity.alarmUnackned = 0
        if (getPrefManager() != null) {
            getPrefManager()!!.setBoolean("LaunchLiveMonitor", true)
        }
        startActivity(Intent(this@ChargingActivity, AlertsTab::class.java))
    }

    protected fun openTodayTaskPage() {
        val intent = Intent(this@ChargingActivity, TodayTaskSelectAreaPage::class.java)
        // With CLEAR_TOP, activities above an existing TodayTaskSelectAreaPage in the task are
        // finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    /**
     * Called by BatteryReceiver; GONE also frees the label's layout space.
     */
    override fun onFullBatteryChanged(isFull: Boolean) {
        if (isFull) {
            if (fullChargedText != null) fullChargedText!!.setVisibility(
                View.VISIBLE
            )
        } else {
            if (fullChargedText != null) fullChargedText!!.setVisibility(
                View.GONE
            )
        }
    }

    fun dismissDialogs() {
        CustomDialog.stopRingtone()
        CustomDialog.getInstance().releaseDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charging)
        receiver = PowerConnectionReceiver()
        batteryReceiver = BatteryReceiver(this, this)
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state soon
        // after registering; it stays registered until onDestroy.
        registerReceiver(batteryReceiver, intentFilter)
        txtName = findViewById<View>(R.id.txt_name) as TextView?
        txtSites = findViewById<View>(R.id.txt_sites) as TextView?
        fullChargedText = findViewById<View>(R.id.full_charged) as TextView?
        val typeface = TypefaceUtil.getSansProSemiboldTypeface(this)
        txtName?.setTypeface(typeface)
        txtSites?.setTypeface(typeface)
        txtSites?.setText(getPrefManager()?.getString("SiteSet"))
        val batteryManager = getSystemService(BATTERY_SERVICE) as BatteryManager
        batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        CustomDialog.getInstance().setListener(object :
            CustomDialog.CustomDialogOnInputListener {
            override fun onAction(type: CustomDialog.AlertType) {
                // Any type other than those three opens nothing, but every branch still refreshes
                // the queue.
                when (type) {
                    CustomDialog.AlertType.REMINDER -> {
                        openTodayTaskPage()
                    }
                    CustomDialog.AlertType.UN_ACTED,
                    CustomDialog.AlertType.ACKNOWLEDGE -> {
                        openAlertsTab()
                    }
                    else -> {}
                }
                refreshAlertState()
            }

            override fun onCancel() {
                refreshAlertState()
            }
        })
    }

    /**
     * Releases the subscription and dialog, then unregisters the battery receiver registered in
     * onCreate.
     */
    override fun onDestroy() {
        compositeDisposable.clear()
        CustomDialog.getInstance().releaseDialog()
        super.onDestroy()
        unregisterReceiver(batteryReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume, so power broadcasts reach PowerConnectionReceiver only while
        // resumed.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED)
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        registerReceiver(receiver, intentFilter)
    }

    override fun onStart() {
        super.onStart()
        subscribeToEvents()
        // Runs removeHeadAndStopTask before polling starts; the alarm listener posts through
        // uiHandler so handleOfflineConnection runs on the main thread.
        MainTaskListUtil.getInstance().removeHeadAndStopTask()
        InvokeActUtil.getInstance()
            .loadWithDefaultDelay(this, InvokeActUtil.DIRECTION.REMINDER_ALARM_DIR)
        InvokeActUtil.getInstance()
            .setReminderAlarmListener { uiHandler.post(Runnable { handleOfflineConnection() }) }
    }

    /**
     * Mirrors onStart: dialogs, subscription and polling stop before the activity stops.
     */
    override fun onStop() {
        dismissDialogs()
        compositeDisposable.clear()
        InvokeActUtil.getInstance().stopPolling()
        super.onStop()
    }
}
