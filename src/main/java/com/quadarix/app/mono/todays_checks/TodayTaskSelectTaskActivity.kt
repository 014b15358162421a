/*
 * Shows today's tasks for the stored procedure and area on a two-page pager, Perform and Verify,
 * and picks the old or new layout from a stored config value. onCreate builds the pager and keeps
 * the pending tasks from BaseTaskService.taskOccurrencePrimeRS that match the stored procedure and
 * area code. onStart loads both fragments and starts polling through InvokeActUtil, whose listener
 * refreshes the pager and both fragments; onStop stops the polling. On back, the checked tasks in
 * the filtered list are counted, and more than one checked task brings up a confirmation dialog
 * before leaving by the stored navigation flags.
 */
package com.quadarix.app.mono.todays_checks

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cytario.SPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.MainActivity
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.management.help_and_support.WebPage
import com.quadarix.app.mono.todays_checks.interfaces.OnDataLoadListener
import com.quadarix.app.mono.utils.ToastUtil

class TodayTaskSelectTaskActivity : BaseActivity() {
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Holds the stored "OldNewConfig" value, or -1 when it is absent.
     */
    private var oldNewValue = 0
    /**
     * Set in onCreate; onBackPressed dereferences it with !!, so it must be assigned before any
     * back press.
     */
    private var listFilter: List<TaskAndInstructionObject>? = null
    private val listChecked: ArrayList<TaskAndInstructionObject> = ArrayList()
    /**
     * Limits the Bluetooth enable request to one per activity instance, so a declined request is
     * not shown again on every later onResume.
     */
    private var bluetoothPromptShown = false
    /**
     * Both fragments live as long as the activity and are reused by onStart and by the data
     * listener.
     */
    private val performFragment = PerformFragment()
    private val verifyFragment = VerifyFragment()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1)
        // Only the values 1 and -2 select the old layout; the default -1 and any other value
        // select the new one.
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_today_task_select_task_old)
        } else setContentView(R.layout.activity_today_task_select_task)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val user = findViewById<TextView>(R.id.user)
        user.text = PrefManager.getInstance().getStringWithDefault("UserSet", "")
        val subTitle1 = findViewById<TextView>(R.id.subtitle1)
        subTitle1.text = getString(R.string.todays_task)
        val subTitle2 = findViewById<TextView>(R.id.subtitle2)
        subTitle2.text = getString(R.string.select_a_task_to_perform)
        val paImageTS = findViewById<ImageView>(R.id.pa_image)
        paImageTS.setImageResource(R.drawable.open_chk)

        val spage = findViewById<SPager>(R.id.mainPage)
        val mTab = findViewById<TabLayout>(R.id.mainTabLayout)

        spage.initFragmentManager((spage.context as AppCompatActivity).supportFragmentManager)

        // The tabs are linked only when the loaded layout contains mainTabLayout.
        if (mTab != null) mTab.setupWithViewPager(spage)

        // Add the "Perform" and "Verify" pages, then build the pager
        spage.addPage("Perform", performFragment)
        spage.addPage("Verify", verifyFragment)
        // Called only after both pages are added, so the pager is built with Perform and Verify in
        // that order.
        spage.build()
        PrefManager.getInstance().setBoolean("TasksChecked", false)

        val areaCodeValue = PrefManager.getInstance().getStringWithDefault("AreaCodePrime", "")
        // Trimming lets a stored value such as " A1 " match a task whose areaCode is "A1". A task
        // code that itself has spaces would not match.
        val areaCode = areaCodeValue.trim()
        val procedureValue = PrefManager.getInstance().getStringWithDefault("Procedure", "")
        val procedure = procedureValue.trim()
        val taskList = BaseTaskService.taskOccurrencePrimeRS.list()
        // A task is kept only if it is pending and matches both the procedure and the area code.
        listFilter = taskList.filter { task -> task.procedureName == procedure && task.areaCode == areaCode && task.isPending }

        PrefManager.getInstance().remove2("TaskBatchNo")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        // Polling stops before super.onStop, so no further loads are scheduled while the screen is
        // hidden.
        InvokeActUtil.getInstance().stopPolling()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        PrefManager.getInstance().setBoolean("TasksChecked", false)

        val bundle = Bundle()
        bundle.putString("screen_name", "todays_checks_activity")
        // The !! relies on onCreate having set the analytics instance.
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        // getDefaultAdapter returns null on devices without Bluetooth, and then no prompt is
        // shown.
        val selectTaskBluAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        if (selectTaskBluAdapter != null) {
            if (!selectTaskBluAdapter.isEnabled && !bluetoothPromptShown) {
                bluetoothPromptShown = true
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, 1)
            }
        }
    }

    /**
     * The flags are checked in order, and the first true flag decides where to go. If none is set,
     * the user goes to procedure selection.
     */
    private fun navigateToNextScreen() {
        if (PrefManager.getInstance().getBooleanWithDefault("FromDiary", false)) {
            val intent = Intent(this@TodayTaskSelectTaskActivity, WebPage::class.java)
            startActivity(intent)
        } else if (PrefManager.getInstance().getBooleanWithDefault("SingleTask", false)) {
            val intent =
                Intent(this@TodayTaskSelectTaskActivity, MainActivity::class.java)
            startActivity(intent)
        } else if (PrefManager.getInstance().getBooleanWithDefault("SingleProcedure", false)) {
            val intent =
                Intent(this@TodayTaskSelectTaskActivity, MainActivity::class.java)
            startActivity(intent)
            ToastUtil.getInstance().dismissProgressHud()
        } else if (PrefManager.getInstance().getBooleanWithDefault("SingleProcedureinArea", false)) {
            // Calls the base back behaviour directly, which skips this class's checked-task count.
            super.onBackPressed()
        } else {
            val intentSel = Intent(this@TodayTaskSelectTaskActivity, TodayTaskSelectProcedureActivity::class.java)
            startActivity(intentSel)
            ToastUtil.getInstance().dismissProgressHud()
        }
    }

    override fun onBackPressed() {

        listChecked.clear()
        // listChecked is rebuilt on each back press, so repeated presses do not add duplicates.
        for (taskOccurrencePrime in listFilter!!) {
            if (taskOccurrencePrime.checked) {
                listChecked.add(taskOccurrencePrime)
            }
        }

        // With one checked task the user leaves at once; with two or more the dialog asks first.
        if (listChecked.size > 1) {
            val builder = AlertDialog.Builder(this)

            // Set the alert dialog title
            builder.setTitle("Exit")

            // Display a message on alert dialog
            builder.setMessage("You to about to leave, are you sure you want to continue? ")

            // Set a positive button and its click listener on alert dialog
            builder.setPositiveButton("YES") { dialog, which ->
                dialog.dismiss()
                // Unlike the no-dialog path, this branch does not call finish afterwards.
                navigateToNextScreen()
            }

            // Display a negative button on alert dialog
            builder.setNegativeButton("NO") { dialog, which -> dialog.dismiss() }

            // Finally, make the alert dialog using builder
            val dialog: AlertDialog = builder.create()

            // Display the alert dialog on app interface
            dialog.show()
        } else {
            navigateToNextScreen()
            finish()
        }
    }

    override fun onStart() {
        super.onStart()

        // The fragments load their data at once, so the pages are filled before polling returns
        // anything.
        performFragment.loadPerformTasks()
        verifyFragment.loadVerifyTasks()

        InvokeActUtil.getInstance().loadWithDefaultDelay(
            this@TodayTaskSelectTaskActivity,
            InvokeActUtil.DIRECTION.DAILY_TASK_TASKS_DIR
        )
        // The listener is set again on each onStart, replacing the previous one.
        InvokeActUtil.getInstance().setTaskListener(object : OnDataLoadListener {
            override fun onDataLoaded() {
                // The work is posted to uiHandler, so the adapter and fragment updates run there
                // and not inside the callback.
                uiHandler.post {
                    val spage = findViewById<SPager>(R.id.mainPage)
                    val adapter = spage.adapter
                    // The pager adapter is refreshed first, then both fragments reload and Perform
                    // updates its button visibility.
                    adapter?.notifyDataSetChanged()

                    performFragment.loadPerformTasks()
                    performFragment.updateButtonVisibility()
                    verifyFragment.loadVerifyTasks()
                }
            }
        })
    }
}
