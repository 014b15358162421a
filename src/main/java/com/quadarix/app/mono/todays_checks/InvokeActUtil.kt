/*
 * Loads groups of cached record sets from the database for one screen area, called a direction, on
 * a worker started through CustomThread, then notifies a registered listener or opens a target
 * activity. One shared instance holds the current activity, direction, listeners and poll handler,
 * so loadFor, loadWithLoader or loadWithDelay must set the activity and direction before
 * reloadCurrent or the poll runnable reads them. reloadCurrent, openAndSync and syncAllData all
 * follow the same steps. Each opens a connection from preferences, sets the tenant, reads the user
 * code, loads record sets through BaseTaskService and closes the connection on both success and
 * failure. When the device is offline, no database read happens; some waiting screens are notified
 * or opened at once.
 */
package com.quadarix.app.mono.todays_checks

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.quadarix.app.mono.allergens.AllergenEntrancePage
import com.quadarix.app.mono.db.DbConnectionFactory
import com.quadarix.app.mono.db.DbSetTenant
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.models.InternetChecker
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.main.utility.ServiceUtil
import com.quadarix.app.mono.occurrences.IncidentSelectTab
import com.quadarix.app.mono.start_training.TrainingEntrancePage
import com.quadarix.app.mono.todays_checks.interfaces.OnDataLoadListener
import com.quadarix.app.mono.utils.CustomThread
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.ToastUtil
import com.google.gson.Gson
import java.sql.Connection
import java.util.Timer

/**
 * The constructor is private, so the companion's instance is the only object and all state below
 * is shared by every caller.
 */
class InvokeActUtil private constructor() {

    /**
     * Selects which record sets reloadCurrent and openAndSync load; OCCURRENCE_DIR is only handled
     * by openAndSync and falls to the empty branch in reloadCurrent.
     */
    enum class DIRECTION {
        OCCURRENCE_DIR, ALLERGEN_DIR, TRAINING_DIR, ADD_AREA_TAG_DIR, UserListNoSiteRS_DIR,
        DAILY_TASK_AREA_DIR, DAILY_TASK_TASKS_DIR, DAILY_TASK_PROCEDURES_DIR,
        REMINDER_ALARM_DIR, PROBE_DIR
    }

    /**
     * Each listener is called only by the branch that loads its data, from inside the runnable
     * handed to CustomThread; a null listener is skipped.
     */
    private var generalListener: OnDataLoadListener? = null
    private var areaListener: OnDataLoadListener? = null
    private var procedureListener: OnDataLoadListener? = null
    private var taskListener: OnDataLoadListener? = null
    private var reminderAlarmListener: OnDataLoadListener? = null
    private var probeListListener: OnDataLoadListener? = null
    /**
     * reloadCurrent reads this in every path, so calling it before loadFor, loadWithLoader or
     * loadWithDelay has set a direction throws UninitializedPropertyAccessException.
     */
    private lateinit var mLoadDir: DIRECTION
    private var mRefActivity: Activity? = null
    /**
     * Main-looper handler used to post the poll runnable; startPolling replaces it with a new one.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * Guard for syncAllData so a second call is ignored while a full sync is under way; it is
     * cleared on both the success and the exception path.
     */
    private var taskIsLoading = false
    private var mTimer: Timer? = null

    companion object {
        /**
         * Single shared instance; getDefault and getInstance return the same object, and both are
         * static for Java callers.
         */
        private val instance = InvokeActUtil()
        @JvmStatic
        fun getDefault(): InvokeActUtil = instance
        @JvmStatic
        fun getInstance(): InvokeActUtil = instance
    }

    fun setGeneralListener(listener: OnDataLoadListener?) { generalListener = listener }
    fun setAreaListener(listener: OnDataLoadListener?) { areaListener = listener }
    fun setProbeListListener(listener: OnDataLoadListener?) { probeListListener = listener }
    fun setProcedureListener(listener: OnDataLoadListener?) { procedureListener = listener }
    fun setReminderAlarmListener(listener: OnDataLoadListener?) { reminderAlarmListener = listener }
    fun setTaskListener(listener: OnDataLoadListener?) { taskListener = listener }
    fun setTaskIsLoading(loading: Boolean) { taskIsLoading = loading }

    /**
     * Reloads the record sets for mLoadDir into the shared caches and then calls that direction's
     * listener; the progress HUD is shown first and hidden in finally only when showHud is true.
     */
    fun reloadCurrent(showHud: Boolean) {
        if (InternetChecker.isConnected(mRefActivity)) {
            this.showHud(showHud, mRefActivity)
            CustomThread.getInstance().startThread(Runnable {
                var connection: Connection? = null
                try {
                    // A null connection skips all loading and every listener, but the thread is
                    // still stopped and the HUD hidden.
                    connection = DbConnectionFactory.openConnectionFromPreferences()
                    if (connection != null) {
                        DbSetTenant.setTenant(connection)
                        val userCode = loadUserCode()
                        LogUtils.log("logUsage Reload for $mLoadDir")
                        // Each branch invalidates its caches before loading, so readers see the
                        // fresh data only after the loads that follow.
                        when (mLoadDir) {
                            DIRECTION.ALLERGEN_DIR -> {
                                BaseTaskService.invalidateAllergenCaches()
                                BaseTaskService.allergenRS.load(connection)
                                BaseTaskService.productAllergenRS.load(connection)
                                BaseTaskService.productAllergenCardRS.load(connection)
                            }
                            DIRECTION.TRAINING_DIR -> {
                                BaseTaskService.invalidateUserCaches()
                                BaseTaskService.topicsRS.load(connection)
                                BaseTaskService.userQualificationRS.load(connection)
                                BaseTaskService.userRS.load(connection)
                                BaseTaskService.usersListRS.load(connection)
                                // The training screen is notified only after all four user-related
                                // sets have loaded.
                                generalListener?.let { it.onDataLoaded() }
                            }
                            DIRECTION.ADD_AREA_TAG_DIR -> {
                                BaseTaskService.invalidateAreaTagCaches()
                                BaseTaskService.areaPrimeRS.loadByUserCode(connection, userCode)
                                BaseTaskService.areaTagRS.loadByUserCode(connection, userCode)
                                generalListener?.let { it.onDataLoaded() }
                            }
                            DIRECTION.DAILY_TASK_AREA_DIR -> {
                                BaseTaskService.invalidateAreaTaskCaches()
                                reloadAreas(connection, userCode)
                            }
                            DIRECTION.DAILY_TASK_PROCEDURES_DIR -> {
                                BaseTaskService.invalidateTaskCaches()
                                reloadProcedures(connection, userCode)
                            }
                            DIRECTION.DAILY_TASK_TASKS_DIR -> {
                                BaseTaskService.invalidateTaskOccurrenceCaches()
                                reloadTasks(connection, userCode)
                            }
                            DIRECTION.REMINDER_ALARM_DIR -> {
                                BaseTaskService.invalidateSensorTaskCaches()
                                reloadReminderAlarms(connection, userCode)
                            }
                            DIRECTION.PROBE_DIR -> {
                                BaseTaskService.invalidateHandprobeCaches()
                                BaseTaskService.handprobeRS.loadByUserCode(connection, userCode)
                                BaseTaskService.handprobeNonContactRS.loadByUserCode(connection, userCode)
                                probeListListener?.let { it.onDataLoaded() }
                            }
                            // All three user sets are cleared before any reload, so they are empty
                            // until the loads below finish; this direction calls no listener.
                            DIRECTION.UserListNoSiteRS_DIR -> {
                                BaseTaskService.userRS.clear()
                                BaseTaskService.usersListRS.clear()
                                BaseTaskService.usersListNoSiteRS.clear()
                                BaseTaskService.usersListNoSiteRS.load(connection)
                                BaseTaskService.userRS.load(connection)
                                BaseTaskService.usersListRS.loadByUserCode(connection, userCode)
                            }
                            else -> Unit
                        }
                        DbConnectionFactory.closeConnection(connection)
                    }
                    CustomThread.getInstance().stopThread()
                } catch (e: Exception) {
                    // On failure the connection is closed here because the success-path close was
                    // skipped; listeners are not called.
                    LogUtils.log("logUsage Reload failed for $mLoadDir: ${e.message}")
                    DbConnectionFactory.closeConnection(connection)
                    CustomThread.getInstance().stopThread()
                } finally {
                    hideHud(showHud)
                }
            })
        } else {
            // Offline: let the waiting screens continue with the data already loaded
            when (mLoadDir) {
                DIRECTION.REMINDER_ALARM_DIR -> reminderAlarmListener?.onDataLoaded()
                // Training and area-tag screens share generalListener, so both are released by it
                // while offline.
                DIRECTION.TRAINING_DIR, DIRECTION.ADD_AREA_TAG_DIR -> generalListener?.onDataLoaded()
                else -> Unit
            }
        }
    }

    /**
     * Sets the activity and direction and then reloads with the HUD shown; the order matters
     * because reloadCurrent reads both fields.
     */
    fun loadFor(act: Activity, direction: DIRECTION) {
        mRefActivity = act
        mLoadDir = direction
        instance.reloadCurrent(true)
    }

    /**
     * Same as loadWithLoader with the HUD turned off, for background refreshes.
     */
    fun loadSilently(act: Activity, direction: DIRECTION) = loadWithLoader(act, direction, false)

    fun loadWithLoader(act: Activity, direction: DIRECTION, showHud: Boolean) {
        mRefActivity = act
        mLoadDir = direction
        instance.reloadCurrent(showHud)
    }

    fun showHud(show: Boolean, act: Activity?) {
        if (show) ToastUtil.getInstance().showProgressHud(act)
    }

    fun hideHud(hide: Boolean) {
        if (hide) ToastUtil.getInstance().dismissProgressHud()
    }

    /**
     * 1000 * 90 gives 90000 ms, so the first reload happens a minute and a half after the call.
     */
    fun loadWithDefaultDelay(act: Activity, direction: DIRECTION) {
        loadWithDelay(act, direction, (1000 * 90).toLong())
    }

    /**
     * Stores the activity and direction but loads nothing now; the first reload comes from the
     * poll runnable after delayMillis.
     */
    fun loadWithDelay(act: Activity, direction: DIRECTION, delayMillis: Long) {
        mRefActivity = act
        mLoadDir = direction
        startPolling(delayMillis)
    }

    /**
     * A fresh handler is created each time, and stopPolling then acts only on this newest handler.
     */
    fun startPolling(delayMillis: Long) {
        handler = Handler(Looper.getMainLooper())
        schedulePoll(delayMillis, delayMillis)
    }

    /**
     * Posts runnableCode once on the current handler after delayMillis; later runs come from the
     * runnable reposting itself.
     */
    fun schedulePoll(startMillis: Long, delayMillis: Long) {
        handler.postDelayed(runnableCode, delayMillis)
    }

    // Reloads the current direction quietly and reschedules itself every minute
    private val runnableCode: Runnable = object : Runnable {
        override fun run() {
            // The null check matters because mLoadDir is set together with mRefActivity, so a null
            // activity means no direction has been set yet.
            if (mRefActivity != null) getInstance().reloadCurrent(false)
            // Removes any copy still queued on this handler before reposting, so at most one copy
            // of the runnable stays pending on it.
            stopPolling()
            handler.postDelayed(this, (1000 * 60).toLong())
        }
    }

    /**
     * Removes only queued posts on the current handler; a reload already started on the worker
     * still runs to its end.
     */
    fun stopPolling() = handler.removeCallbacks(runnableCode)

    /**
     * Syncs the training data and then opens the training entrance, with the HUD shown during the
     * sync.
     */
    fun openTraining(act: Activity) = openAndSync(act, TrainingEntrancePage::class.java, DIRECTION.TRAINING_DIR, true)

    fun openAllergens(act: Activity) = openAndSync(act, AllergenEntrancePage::class.java, DIRECTION.ALLERGEN_DIR, true)

    fun openOccurrences(act: Activity) = openAndSync(act, IncidentSelectTab::class.java, DIRECTION.OCCURRENCE_DIR, true)

    /**
     * No target activity is given, so this only refreshes the probe sets and the user lists and
     * then dismisses the HUD.
     */
    fun openProbes(act: Activity) = openAndSync(act, null, DIRECTION.PROBE_DIR, true)

    fun openUserList(act: Activity) = openAndSync(act, null, DIRECTION.UserListNoSiteRS_DIR, true)

    /**
     * The task screen is launched right after syncAllData returns, without waiting for any
     * callback, so it may open while the sync is still loading.
     */
    fun openTodayTasks(act: Activity) {
        syncAllData(act)
        ServiceUtil.getInstance().launchActivity(act, TodayTaskSelectTaskActivity::class.java)
    }

    /**
     * Read anew on every load, so a user change saved in preferences applies to the next load.
     */
    private fun loadUserCode(): String = PrefManager.getInstance().getString("userCode", "")

    /**
     * Refreshes the data for direction and then opens invokeAct, if given, whether the sync
     * succeeded, failed or could not connect.
     */
    private fun openAndSync(act: Activity, invokeAct: Class<*>?, direction: DIRECTION, showHud: Boolean) {
        if (InternetChecker.isConnected(act)) {
            if (showHud) ToastUtil.getInstance().showProgressHud(act)
            CustomThread.getInstance().startThread(Runnable {
                var connection: Connection? = null
                try {
                    // Returning from inside try still runs finally, so with no connection the
                    // target activity still opens without fresh data.
                    connection = DbConnectionFactory.openConnectionFromPreferences() ?: return@Runnable
                    DbSetTenant.setTenant(connection)
                    val userCode = loadUserCode()
                    when (direction) {
                        DIRECTION.TRAINING_DIR -> {
                            BaseTaskService.invalidateUserCaches()
                            BaseTaskService.topicsRS.load(connection)
                            BaseTaskService.userQualificationRS.load(connection)
                        }
                        DIRECTION.ADD_AREA_TAG_DIR -> {
                            BaseTaskService.invalidateAreaTagCaches()
                            BaseTaskService.areaPrimeRS.loadByUserCode(connection, userCode)
                            BaseTaskService.areaTagRS.loadByUserCode(connection, userCode)
                        }
                        DIRECTION.PROBE_DIR -> {
                            BaseTaskService.invalidateHandprobeCaches()
                            BaseTaskService.handprobeRS.loadByUserCode(connection, userCode)
                            BaseTaskService.handprobeNonContactRS.loadByUserCode(connection, userCode)
                        }
                        DIRECTION.OCCURRENCE_DIR -> {
                            BaseTaskService.invalidateIncidentDetailCaches()
                            BaseTaskService.areaRS.loadByUserCode(connection, userCode)
                            BaseTaskService.incidentRS.loadByUserCode(connection, userCode)
                            BaseTaskService.incidentCommentRS.loadByUserCode(connection, userCode)
                            BaseTaskService.incidentActionRS.load(connection)
                            BaseTaskService.incidentTypeRS.load(connection)
                            BaseTaskService.severityRS.load(connection)
                        }
                        DIRECTION.ALLERGEN_DIR -> {
                            BaseTaskService.invalidateAllergenCaches()
                            BaseTaskService.allergenRS.load(connection)
                            BaseTaskService.productAllergenRS.load(connection)
                            BaseTaskService.productAllergenCardRS.load(connection)
                        }
                        // This branch only clears the three user sets and reloads the one without
                        // a site; userRS and usersListRS are reloaded by the shared steps below.
                        DIRECTION.UserListNoSiteRS_DIR -> {
                            BaseTaskService.userRS.clear()
                            BaseTaskService.usersListRS.clear()
                            BaseTaskService.usersListNoSiteRS.clear()
                            BaseTaskService.usersListNoSiteRS.load(connection)
                        }
                        else -> Unit
                    }
                    // Runs for every direction: the user sets are reloaded and usersListRS is
                    // saved as JSON under "UsersListRS", so other code can read the list without a
                    // database.
                    BaseTaskService.userRS.load(connection)
                    BaseTaskService.usersListRS.loadByUserCode(connection, userCode)
                    val usersList = Gson().toJson(BaseTaskService.usersListRS)
                    PrefManager.getInstance().putString("UsersListRS", usersList)
                    DbConnectionFactory.closeConnection(connection)
                } catch (e: Exception) {
                    LogUtils.log("logUsage Sync failed for $direction: ${e.message}")
                    // closeConnection receives null here when the open call itself threw.
                    DbConnectionFactory.closeConnection(connection)
                } finally {
                    // Runs on every path, including the early return above, so the thread is
                    // always stopped and the HUD always dismissed.
                    finishAndStart(act, invokeAct)
                }
            })
        } else {
            // Offline, the target opens at once with whatever data is already cached.
            finishAndStart(act, invokeAct)
        }
    }

    /**
     * Dismisses the HUD without checking whether it was shown; every current caller passes showHud
     * as true.
     */
    private fun finishAndStart(act: Activity, invokeAct: Class<*>?) {
        CustomThread.getInstance().stopThread()
        ToastUtil.getInstance().dismissProgressHud()
        invokeAct?.let { ServiceUtil.getInstance().launchActivity(act, it) }
    }

    /**
     * Used by DAILY_TASK_AREA_DIR and syncAllData; areaListener is called only after all three
     * area-related sets have loaded.
     */
    private fun reloadAreas(connection: Connection, userCode: String) {
        BaseTaskService.taskOccurrencePrimeRS.loadByUserCode(connection, userCode)
        BaseTaskService.areaPrimeRS.loadByUserCode(connection, userCode)
        BaseTaskService.areaRS.load(connection)
        areaListener?.let { it.onDataLoaded() }
    }

    /**
     * The procedure screen needs both the task occurrences and the procedures before its listener
     * fires.
     */
    private fun reloadProcedures(connection: Connection, userCode: String) {
        BaseTaskService.taskOccurrencePrimeRS.loadByUserCode(connection, userCode)
        BaseTaskService.procedureRS.load(connection)
        procedureListener?.let { it.onDataLoaded() }
    }

    /**
     * Only the task occurrences are reloaded before taskListener fires.
     */
    private fun reloadTasks(connection: Connection, userCode: String) {
        BaseTaskService.taskOccurrencePrimeRS.loadByUserCode(connection, userCode)
        taskListener?.let { it.onDataLoaded() }
    }

    /**
     * The alarm check runs on the open connection before reminderAlarmListener is told the data is
     * ready.
     */
    private fun reloadReminderAlarms(connection: Connection, userCode: String) {
        BaseTaskService.checkAlarms(connection)
        reminderAlarmListener?.let { it.onDataLoaded() }
    }

    /**
     * Reloads areas, procedures, probes and product data in one pass; when offline it does
     * nothing, shows no HUD and notifies no one.
     */
    fun syncAllData(act: Activity) {
        if (InternetChecker.isConnected(act)) {
            // The flag is checked and set on the calling thread before the worker starts, so a
            // second call made before the worker runs is already ignored.
            if (getInstance().taskIsLoading) return
            ToastUtil.getInstance().showProgressHud(act)
            getInstance().taskIsLoading = true
            CustomThread.getInstance().startThread(Runnable {
                var connection: Connection? = null
                try {
                    connection = DbConnectionFactory.openConnectionFromPreferences()
                    if (connection != null) {
                        DbSetTenant.setTenant(connection)
                        val userCode = loadUserCode()
                        BaseTaskService.invalidateProductCaches()
                        reloadAreas(connection, userCode)
                        reloadProcedures(connection, userCode)
                        BaseTaskService.handprobeRS.loadByUserCode(connection, userCode)
                        BaseTaskService.handprobeNonContactRS.loadByUserCode(connection, userCode)
                        BaseTaskService.categoryRS.load(connection)
                        // The probe category set is rebuilt only when the product load returns
                        // true; otherwise the cached categories are kept.
                        if (BaseTaskService.handprobeProductRS.loadByUserCode(connection, userCode)) {
                            BaseTaskService.handprobeCategoryRS.clear()
                            BaseTaskService.handprobeCategoryRS.loadByUserCode(connection, userCode)
                        }
                        BaseTaskService.productFridgeRS.load(connection)
                        BaseTaskService.productAll.load(connection)
                        BaseTaskService.rangeRS.load(connection)
                        BaseTaskService.handprobeActionRS.loadByUserCode(connection, userCode)
                        BaseTaskService.taskActionRS.load(connection)
                        DbConnectionFactory.closeConnection(connection)
                    }
                    // Cleared even when no connection was opened, so a later syncAllData call can
                    // start again.
                    getInstance().setTaskIsLoading(false)
                    CustomThread.getInstance().stopThread()
                } catch (e: Exception) {
                    LogUtils.log("logUsage Full data sync failed: ${e.message}")
                    getInstance().setTaskIsLoading(false)
                    DbConnectionFactory.closeConnection(connection)
                    CustomThread.getInstance().stopThread()
                } finally {
                    // The HUD opened above is dismissed on every path, including a failure.
                    ToastUtil.getInstance().dismissProgressHud()
                }
            })
        }
    }
}
