/*
 * Sets up process-wide state when the app process starts, and holds objects that other classes
 * reach through the companion. onCreate builds the dependency component and records the instance.
 * It then starts analytics and preferences, installs a crash handler, loads the PostgreSQL driver
 * and may open the usage-access settings screen. After that it writes start-up lines to the task
 * service log, runs a speed test, registers a lifecycle observer and creates a notification
 * channel. The bus and the traffic monitor are built lazily on first request, and the monitor's
 * second alert listener hands each reported threshold to logUsage. AppLifecycleListener keeps a
 * background flag in preferences in step with whether the app is in the foreground.
 */
package com.quadarix.app.mono.main.ui

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.stetho.Stetho
import com.quadarix.app.mono.BuildConfig
import com.quadarix.app.mono.db.AndroidLog
import com.google.firebase.analytics.FirebaseAnalytics
import com.quadarix.app.mono.di.components.ApplicationComponent
import com.quadarix.app.mono.di.components.DaggerApplicationComponent
import com.quadarix.app.mono.di.modules.ApplicationModule
import com.quadarix.app.mono.equipment_management.AlertActionCode
import com.quadarix.app.mono.equipment_management.SensorReading
import com.quadarix.app.mono.equipment_management.SensorReading2
import com.quadarix.app.mono.main.SpeedTestTask
import com.quadarix.app.mono.main.models.RxBus
import com.quadarix.app.mono.main.utility.CustomUncaughtExceptionHandler
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.CustomDialog
import com.quadarix.app.mono.utils.DataUsage
import com.quadarix.app.mono.utils.DataUsageAlertListener
import com.quadarix.app.mono.utils.LogDataUsageAlertListener
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.SizeUnit
import com.quadarix.app.mono.utils.Threshold
import com.quadarix.app.mono.utils.TimeUnit
import com.quadarix.app.mono.utils.TrafficCop
import com.quadarix.app.mono.utils.writeToTaskServiceLog
import com.quadarix.app.mono.utils.resetOldNewConfig
import java.util.Date

class MonikaApplication : Application() {
    companion object {
        /**
         * Shared lists held in the companion for the whole process, so any class can reach them
         * without an instance; nothing in this class fills them.
         */
        var listaEquipmentMonitoring: MutableList<SensorReading> = mutableListOf()
        var listaCurrentAlarms: MutableList<SensorReading2> = mutableListOf()
        var listaPastAlarms: MutableList<SensorReading2> = mutableListOf()
        var listaActionCodes: MutableList<AlertActionCode> = mutableListOf()
        /**
         * These are lateinit and set in onCreate, so reading instance, component or
         * mFirebaseAnalytics before then throws UninitializedPropertyAccessException.
         */
        lateinit var instance: MonikaApplication
        lateinit var component: ApplicationComponent
        lateinit var mFirebaseAnalytics: FirebaseAnalytics
    }

    /**
     * Created on the first getBus call; every later call returns the same bus.
     */
    private val rxBus: RxBus by lazy {
        RxBus()
    }

    /**
     * Built on the first getTrafficCop call with two limits: 1 GB per week, and an extra 10 MB per
     * hour. The second alert listener forwards each threshold it receives to logUsage.
     */
    private val trafficCopInstance: TrafficCop by lazy {
        val builder = TrafficCop.Builder()

        builder.addThreshold(Threshold.withSize(1, SizeUnit.GIGABYTE).withPeriod(1, TimeUnit.WEEK))
        builder.addExtraThreshold(Threshold.withSize(10, SizeUnit.MEGABYTES).perUnit(TimeUnit.HOUR))

        builder.setAlertListeners(LogDataUsageAlertListener(), object : DataUsageAlertListener {
            override fun onThresholdReached(threshold: Threshold, dataUsage: DataUsage) {
                logUsage(threshold, dataUsage)
            }
        })

        // Built under the name "myTrafficCop", with this Application as the context.
        builder.build("myTrafficCop", this)
    }

    fun getBus(): RxBus {
        return rxBus
    }

    fun getTrafficCop(): TrafficCop {
        return trafficCopInstance
    }

    private fun logUsage(threshold: Threshold, usage: DataUsage) {
        LogUtils.debug("logUsage called")
        // The usage warning goes to the server's device log (appdata.android_log_add), off the main thread.
        val prefs = PrefManager.getInstance()
        // Uptime is in whole seconds since boot, e.g. 90500 ms becomes 90. warningThreshold
        // carries the threshold's byte count and warningThresholdDesc the usage description.
        val log = AndroidLog(AndroidLog.Builder(device = Build.MODEL, uptime = SystemClock.elapsedRealtime() / 1000,
            userName = prefs.userName, tenant = prefs.getString("Tenants"), appFlavour = BuildConfig.FLAVOR,
            appVersion = BuildConfig.VERSION_NAME, warningThreshold = threshold.bytes, warningThresholdDesc = usage.describe()))
        Thread { log.send() }.start()
    }

    /**
     * True only when the usage-stats app-op mode is MODE_ALLOWED for this app's uid and package;
     * any other mode, or a package lookup that fails, gives false.
     */
    private fun hasUsageStatsPermission(): Boolean {
        return try {
            val packageManager = packageManager
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            val appOpsManager = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode: Int = appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                applicationInfo.uid, applicationInfo.packageName
            )
            mode == AppOpsManager.MODE_ALLOWED
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The component is built and injected first, so injected fields are set before the rest of
        // onCreate runs.
        component = DaggerApplicationComponent
            .builder()
            .applicationModule(ApplicationModule(this))
            .build()
        component.injectApplication(this)

        // applicationContext is this Application object, so the cast holds.
        instance = applicationContext as MonikaApplication
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Preferences are initialised here, before the later code that reads
        // PrefManager.getInstance(), such as logUsage and AppLifecycleListener.
        PrefManager.getInstance().init(this)
        // Replaces the default handler used for uncaught exceptions on any thread that has no
        // handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(CustomUncaughtExceptionHandler(this))

        try {
            // Loading the PostgreSQL JDBC driver class lets it register with DriverManager. On
            // failure, only the message (when present) is logged, and start-up continues.
            Class.forName("org.postgresql.Driver")
        } catch (e: Exception) {
            e.message?.let { LogUtils.error("Exception is ", it) }
        }

        // Stetho is set up with its default inspectors.
        Stetho.initializeWithDefaults(this)

        // FLAG_ACTIVITY_NEW_TASK is required because the settings screen is started from an
        // Application context, not an Activity; this happens on each start while the permission is
        // missing.
        if (!hasUsageStatsPermission()) {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }

        // Start-up marker lines for the task service log, written on each process start.
        writeToTaskServiceLog("-----------App starting-----------")
        writeToTaskServiceLog(Date().toString())
        writeToTaskServiceLog("476")
        writeToTaskServiceLog("Server: 203.0.113.10:7450")

        resetOldNewConfig()

        // The speed test runs on each process start.
        val speedTestTask = SpeedTestTask()
        speedTestTask.execute()

        // Posted to the main looper so the observer is added on the main thread, after onCreate
        // has returned.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleListener())
        }

        createNotificationChannel2()
    }

    /**
     * Notification channels exist only from API 26 (O) onwards, so earlier versions skip this
     * step; the channel is created under the id "channel_id".
     */
    private fun createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                "channel_id",
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(
                NotificationManager::class.java
            )
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP when the app's last visible activity stops, and ON_START
     * when an activity starts again.
     */
    class AppLifecycleListener : LifecycleObserver {
        @Suppress("DEPRECATION")
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onMoveToBackground() {
            LogUtils.debug("logUsage MonikaApplication onMoveToBackground")

            // The background flag is true while the app is in the background and false once it
            // returns.
            PrefManager.getInstance().setBackgroundPref(true)

            // Going to the background stops the dialog's ringtone and releases the dialog.
            CustomDialog.stopRingtone()
            CustomDialog.getInstance().releaseDialog()
        }

        @Suppress("DEPRECATION")
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            LogUtils.debug("logUsage MonikaApplication onMoveToForeground")

            PrefManager.getInstance().setBackgroundPref(false)
        }
    }
}
