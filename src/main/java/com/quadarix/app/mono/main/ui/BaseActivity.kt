/*
 * Gives every screen built on it an inactivity logout plus fragment, tab and connectivity helpers.
 * onCreate and onResume read the delay from the TimerLogout preference and restart the Timer held
 * in Constants.timerForInactiveLogout, and each user interaction or leave hint restarts it again.
 * Because that Timer is static, a restart from any screen cancels the countdown another screen
 * scheduled. When it fires, logoutDueToInactivity opens ReLoginActivity and finishes the screen
 * that scheduled it.
 */
package com.quadarix.app.mono.main.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.login.ReLoginActivity
import com.quadarix.app.mono.main.utility.InternetUtil
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.Constants
import com.quadarix.app.mono.utils.ExternalTabSelectedListener
import com.quadarix.app.mono.utils.ToastUtil
import com.quadarix.app.mono.utils.TypefaceUtil
import java.util.Timer
import java.util.TimerTask

open class BaseActivity : AppCompatActivity() {
    /**
     * Milliseconds for Timer.schedule; onCreate and onResume overwrite this starting value from
     * TimerLogout before scheduling.
     */
    private var disconnectTime = 3600000.toLong()

    // Android main handler
    private val mUiHandler = Handler(Looper.getMainLooper())

    /**
     * Preference key of the flag that logoutDueToInactivity checks and sets, so it launches
     * ReLoginActivity at most once while the flag stays true.
     */
    private val reLogin = "Relogin"

    // Re-triggers the Inactivity Logout Timer
    private fun restartInactivityTimer() {
        if (Constants.timerForInactiveLogout != null) {
            Constants.timerForInactiveLogout!!.purge()
            Constants.timerForInactiveLogout!!.cancel()
        }
        // A cancelled Timer cannot schedule again, so a new one is created each time.
        Constants.timerForInactiveLogout = Timer()
        Constants.timerForInactiveLogout!!.schedule(object : TimerTask() {
            override fun run() {
                logoutDueToInactivity()
            }
        }, disconnectTime)
    }

    fun replaceFragment(containerId: Int, fragment: Fragment, tag: String?) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(containerId, fragment, tag)
        // Tagged replacements join the back stack and tolerate state loss; untagged ones use
        // commit(), which throws IllegalStateException once the activity state has been saved.
        if (tag != null) {
            fragmentTransaction.addToBackStack(tag)
            fragmentTransaction.commitAllowingStateLoss()
        } else fragmentTransaction.commit()
    }

    open fun hasInternetConnection(): Boolean {
        return InternetUtil.isInternetAvailable(this)
    }

    /**
     * @return an UI thread handler
     */
    val uiHandler: Handler
        get() = mUiHandler

    /**
     * Runs on the Timer's thread, not the main thread. It does nothing when
     * BaseTaskService.usersListRS is empty or the Relogin flag is already true.
     */
    fun logoutDueToInactivity() {
        if (BaseTaskService.usersListRS.copyList().size > 0) {
            if (!PrefManager.getInstance().getBoolean(reLogin)) {
                PrefManager.getInstance().setBoolean(reLogin, true)
                PrefManager.getInstance().remove2("deliveriesList")
                val obj_home_activity =
                    Intent(this@BaseActivity, ReLoginActivity::class.java)
                startActivity(obj_home_activity)
                ToastUtil.getInstance().showToast(this@BaseActivity, "You have been logged out due to inactivity!")
                finish()
            }
        }
    }

    open fun applyTabFont(tabLayout: TabLayout, context: Context?) {
        val typeface = TypefaceUtil.getSansProSemiboldTypeface(context)
        // Treats the first child as the strip of tab views and each tab as a ViewGroup; any other
        // child type makes these casts throw ClassCastException.
        val vg = tabLayout.getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        for (j in 0 until tabsCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            val tabChildCount = vgTab.childCount
            for (i in 0 until tabChildCount) {
                val tabViewChild = vgTab.getChildAt(i)
                if (tabViewChild is TextView) {
                    (tabViewChild as TextView).setTypeface(typeface)
                }
            }
        }
    }

    fun linkViewPagerWithTabs(viewPager: ViewPager, tabLayout: TabLayout) {
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(ExternalTabSelectedListener(viewPager))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The most recently created screen. Reading it before any BaseActivity has been created
        // throws, because it is lateinit.
        activity = this
        disconnectTime = PrefManager.getInstance().getLong("TimerLogout")
        restartInactivityTimer()
    }

    override fun onResume() {
        super.onResume()
        disconnectTime = PrefManager.getInstance().getLong("TimerLogout")
        restartInactivityTimer()
    }

    /**
     * Called for each touch, key or trackball event, so any interaction postpones the logout.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        restartInactivityTimer()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        restartInactivityTimer()
    }

    companion object {
        lateinit var activity: AppCompatActivity
            private set
    }
}
