/*
 * Shows the daily diary screen: on creation it picks one of two layouts from a stored preference,
 * counts pending prime tasks and wires each row to the report, task, occurrence or alert screen it
 * opens. When the device is online it writes the current user's name onto unacknowledged alarms
 * held in the application's alarm lists and hands an alarm_ack query to OutgoingService. Sign-off
 * goes through a dialog whose button runs isAfterLastSignOff on a CustomThread worker, then
 * returns to the UI thread to either queue an activity_sign_off query and open SignOffActvity or
 * show a toast. Database access goes through one Connection kept in the companion object, which
 * getConnection opens on demand and the sign-off check closes and clears when it finishes.
 */
package com.quadarix.app.mono.management.help_and_support

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.quadarix.app.mono.R
import com.quadarix.app.mono.db.DbConnectionFactory
import com.quadarix.app.mono.equipment_management.AlertsTab
import com.quadarix.app.mono.main.BaseMainActivity
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.MainActivity
import com.quadarix.app.mono.main.services.OutgoingService
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.ui.MonikaApplication
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.main.utility.TimeUtil
import com.quadarix.app.mono.management.TrainingAssistance
import com.quadarix.app.mono.management.daily_diary.ReportDeliveryPage
import com.quadarix.app.mono.management.daily_diary.NoTaskFoundPage
import com.quadarix.app.mono.management.daily_diary.ReportActivity
import com.quadarix.app.mono.management.daily_diary.ReportHandprobeReading
import com.quadarix.app.mono.management.daily_diary.ReportHandprobingTab
import com.quadarix.app.mono.todays_checks.InvokeActUtil
import com.quadarix.app.mono.todays_checks.ProcedureObject
import com.quadarix.app.mono.todays_checks.ScanNfcPrimeTask
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject
import com.quadarix.app.mono.utils.CustomThread
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.TypefaceUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.sql.Connection
import java.sql.SQLException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class WebPage : BaseActivity() {
    /**
     * Holds the "OldNewConfig" preference read by applyLayoutConfig; 1 and -2 select the old
     * layout and the button-based handprobe screen, and any other value, including the default -1,
     * selects the new ones.
     */
    private var oldNewValue = 0
    private var dailyTasksLayout: LinearLayout? = null
    private var deliveriesLayout: LinearLayout? = null
    private var occurrenceLayout: LinearLayout? = null
    private var topImage: ImageView? = null
    private var storage: TextView? = null
    private var opening: TextView? = null
    private var deliveries: TextView? = null
    private var cook: TextView? = null
    private var occurrencesTextView: TextView? = null
    private var signOff: Button? = null
    private var toast: Toast? = null
    private var userName: TextView? = null
    private var procedureList: List<ProcedureObject>? = null
    /**
     * Counts pending entries of primeTasksList; it is only incremented, once per pending task, in
     * onCreate, and a count of zero switches the daily tasks row to its completed state.
     */
    private var tasksPrime = 0
    private var primeTasksList: List<TaskAndInstructionObject>? = null
    private var inflator: LayoutInflater? = null
    private var subTitle1: TextView? = null
    private var subTitle2: TextView? = null
    /**
     * startDate and todayDate are parsed back from the formatted current time and date in
     * onCreate, so each keeps only the fields its format prints; todayDate is the start of today,
     * which is what the sign-off check compares against.
     */
    private var startDate: Date? = null
    private var dateFormat: DateFormat = TimeUtil.getTimeFormat()
    private var todayDate: Date? = null
    private var dateFormatDay: DateFormat = TimeUtil.getOnlyDateFormat()
    private var openingCheck: ImageView? = null
    private var equipmentCheck: ImageView? = null
    /**
     * Zeroes the unacknowledged-alarm counter and writes the "UserSet" name onto every current and
     * past alarm whose acknowledging user is still empty.
     */
    private fun acknowledgeAllAlerts() {
        if (MonikaApplication.listaCurrentAlarms == null && MonikaApplication.listaPastAlarms == null) {
            BaseMainActivity.alarmUnackned = 0
            return
        }
        val userCode = PrefManager.getInstance().getString("userCode", null)
        // The query is built first but sent only if some alarm changed: with two unacknowledged
        // alarms both get the name and one query goes out, and with none the query is dropped.
        val querySb = StringBuilder("SELECT alarm_ack ( '${quoteText(userCode)}', true, true );")
        var bAtLeastOneModificationDone = false
        BaseMainActivity.alarmUnackned = 0
        val userName = PrefManager.getInstance().getString("UserSet", "User")
        if (userName != null) {
            for (trackedReading in MonikaApplication.listaCurrentAlarms!!) {
                if (trackedReading.ackUserFullName == "") {
                    trackedReading.ackUserFullName = userName
                    bAtLeastOneModificationDone = true
                }
            }
            for (trackedReading in MonikaApplication.listaPastAlarms!!) {
                if (trackedReading.ackUserFullName == "") {
                    trackedReading.ackUserFullName = userName
                    bAtLeastOneModificationDone = true
                }
            }
        }
        if (bAtLeastOneModificationDone) {
            val query = querySb.toString()
            // The service is started from a coroutine on GlobalScope, so the start is not tied to
            // this activity's lifecycle.
            GlobalScope.launch {
                val intent = Intent(this@WebPage, OutgoingService::class.java)
                intent.putExtra("query", query)
                this@WebPage.startService(intent)
            }
        }
    }

    /**
     * Must run before any findViewById in onCreate, because every view is looked up in whichever
     * layout this sets.
     */
    private fun applyLayoutConfig() {
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1)
        when (oldNewValue) {
            1, -2 -> setContentView(R.layout.activity_web_page_old)
            else -> setContentView(R.layout.activity_web_page)
        }
    }

    /**
     * Blocking database call, so it is only invoked from the worker thread in showSignOffDialog.
     * It returns true when today is later than the date of the site's latest sign-off or when none
     * is recorded, and false when there is no connection or the query or date parsing fails.
     */
    fun isAfterLastSignOff(today: Date?): Boolean {

        val connection: Connection? = getConnection()
        if (connection != null) {
            try {
                // The shared connection is checked with a three-second timeout; an invalid one is
                // closed, cleared and reopened once, and the check returns false if reopening
                // fails.
                if (conn!!.isValid(3)) {
                    LogUtils.error("Exception is ", "e.message.toString()")
                } else {
                    LogUtils.error("Exception is ", "e.message.toString()")
                    DbConnectionFactory.closeConnection(conn)
                    conn = null
                    if (getConnection() == null) return false
                }
                val site_code = PrefManager.getInstance().getString("userCode", "")
                val getDate =
                    conn!!.prepareStatement("SELECT MAX(sign_off_dtm) FROM activity_sign_off_v WHERE site_code = ?")
                getDate.setString(1, site_code)
                val last_sign = getDate.executeQuery()
                var sign_date = ""
                if (last_sign.next()) {
                    if (last_sign.getString(1) != null) {
                        // A timestamp longer than ten characters keeps only its first ten, the
                        // yyyy-MM-dd part, dropping the time of day; a value of ten characters or
                        // fewer leaves sign_date empty and counts as no sign-off.
                        if (last_sign.getString(1).length > 10) {
                            sign_date = last_sign.getString(1).substring(0, 10)
                        }
                    }
                }
                last_sign.close()
                getDate.close()
                // An empty sign_date means MAX returned no usable value, so signing off is
                // allowed.
                if (sign_date == "") {
                    return true
                }
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val d2 = sdf.parse(sign_date)
                LogUtils.log("Piero > $today $d2")
                DbConnectionFactory.closeConnection(conn)
                // the next sign-off opens a new connection
                conn = null
                // Both dates sit at the start of their day, so a sign-off earlier today compares
                // equal, gives 0 and blocks a second sign-off; only a strictly later day gives
                // true.
                return today?.compareTo(d2)!! > 0
            } catch (e: ParseException) {
                LogUtils.error("Exception is ", e.message.toString())
                return false
            } catch (e: SQLException) {
                LogUtils.error("Exception is ", e.message.toString())
                // After an SQL failure the shared connection is closed and cleared so the next
                // call opens a fresh one.
                DbConnectionFactory.closeConnection(conn)
                conn = null
                return false
            }
        }
        return false
    }

    /**
     * getCurrentTime and getCurrentDate format the present moment with TimeUtil's formats;
     * onCreate parses the strings back into startDate and todayDate.
     */
    fun getCurrentTime(): String {
        val timeFormat = TimeUtil.getTimeFormat()
        return timeFormat.format(Date())
    }

    fun getCurrentDate(): String {
        val dateFormat = TimeUtil.getOnlyDateFormat()
        return dateFormat.format(Date())
    }

    fun getTodayDate(): Date? {
        return todayDate
    }

    /**
     * Reuses one Toast and only replaces its text when it is not already on screen, so repeated
     * taps do not queue toasts. On the first call toast is null, and that or any other failure
     * lands in the catch block, which creates and shows a fresh toast.
     */
    fun showToast(message: String) {
        try {
            val viewIsDisplayed = toast!!.view!!.isShown
            if (!viewIsDisplayed) {
                toast!!.setText(message)
                toast!!.show()
            }
        } catch (e: Exception) {
            LogUtils.error("Exception is ", e.message.toString())
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            toast!!.show()
        }
    }

    /**
     * Builds the sign-off dialog from the add_item_company layout with an editable, prefilled
     * comment; only the positive button acts, and the check and the query run when it is pressed.
     */
    fun showSignOffDialog() {
        val builder = AlertDialog.Builder(this)
        val itemsLayout = layoutInflater.inflate(R.layout.add_item_company, null)
        builder.setView(itemsLayout)
        val title_alert =
            itemsLayout.findViewById<View>(R.id.title_alert) as TextView
        title_alert.text = "Insert a comment."
        title_alert.textSize = 15f
        val signoffComment =
            itemsLayout.findViewById<View>(R.id.edittext) as EditText
        signoffComment.textSize = 15f
        signoffComment.setText("I am satisfied that all conditions have been appropriately actioned")
        builder.setPositiveButton(
            "Sign Off"
        ) { dialog, which ->
            CustomThread.getInstance().startThread {
            val afterLastSignOff = isAfterLastSignOff(getTodayDate())
            runOnUiThread {
            if (afterLastSignOff) {
                val userName = PrefManager.getInstance().getString("userCode", "")
                // Single quotes are doubled so the user code and comment stay inside their SQL string literals
                val insert = ("SELECT activity_sign_off('"
                        + quoteText(userName)
                        + "',now(),'"
                        + quoteText(signoffComment.text.toString())
                        + "');")
                val query = insert
                // The sign-off query reaches OutgoingService through the same "query" extra used
                // for alarm acknowledgement.
                val intent = Intent(this@WebPage, OutgoingService::class.java)
                intent.putExtra("query", query)
                startService(intent)
                dialog.dismiss()
                val loginIntent = Intent(
                        this@WebPage,
                   SignOffActvity::class.java
                )
                startActivity(loginIntent)
            } else {
                dialog.dismiss()
                Toast.makeText(
                    this@WebPage,
                    "Dialy Diary has been already signed off today",
                    Toast.LENGTH_LONG
                ).show()
            }
            }
            }
        }
        val Update = builder.create()
        Update.show()
    }

    /**
     * "DailyTaskFromMain" decides the back target: when set, MainActivity is brought forward with
     * the flags clearing activities above it; otherwise TrainingAssistance opens. This activity
     * finishes in both cases.
     */
    override fun onBackPressed() {
        if (PrefManager.getInstance().getBoolean("DailyTaskFromMain", false)) {
            val lIntent = Intent(this, MainActivity::class.java)
            lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            lIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(lIntent)
            finish()
        } else {
            startActivity(Intent(this,TrainingAssistance::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyLayoutConfig()
        try {
            // If parsing fails the error is logged and the date fields stay null.
            startDate = dateFormat.parse(getCurrentTime())
            todayDate = dateFormatDay.parse(getCurrentDate())
        } catch (e: ParseException) {
            LogUtils.error("Exception is ", e.message.toString())
        }
        LogUtils.log("Piero > $todayDate $startDate")
        dailyTasksLayout = findViewById(R.id.daily_task_layout)
        deliveriesLayout = findViewById(R.id.deliveries_layout)
        occurrenceLayout = findViewById(R.id.occurrence_layout)
        procedureList = BaseTaskService.procedureRS.getAll()
        inflator = LayoutInflater.from(this)
        // Pending prime tasks are counted here; for example three pending out of five gives the
        // label "3 Daily Tasks To Complete".
        primeTasksList = BaseTaskService.taskOccurrencePrimeRS!!.getAll()
        for (s in primeTasksList!!.indices) {
            if (primeTasksList!![s].isPending) tasksPrime = tasksPrime + 1
        }
        // These three views are looked up with ids from com.quadarix.app.R, while the rest of the
        // screen uses com.quadarix.app.mono.R.
        subTitle1 = findViewById(com.quadarix.app.R.id.subtitle1)
        subTitle2 = findViewById(com.quadarix.app.R.id.subtitle2)
        topImage = findViewById(com.quadarix.app.R.id.pa_image)
        topImage?.setImageResource(R.drawable.staffrecord)
        subTitle1?.setText(resources.getString(R.string.daily_dairy_text))
        subTitle2?.setText(resources.getString(R.string.review_todays_activity_text))
        // "Review today's activity" opens today's audit report.
        subTitle2?.setOnClickListener { startActivity(Intent(this, ReportActivity::class.java)) }
        signOff = findViewById(R.id.signoff)
        val fonts = TypefaceUtil.getSourceSansTypeface(this)
        userName = findViewById(com.quadarix.app.R.id.user)

        storage = findViewById(R.id.storagesign)
        storage?.setTypeface(fonts)

        cook = findViewById(R.id.cookingsign)
        cook?.setTypeface(fonts)
        deliveries = findViewById(R.id.deliveriessign)
        deliveries?.setTypeface(fonts)
        deliveriesLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val lIntent = Intent(this@WebPage, ReportDeliveryPage::class.java)
                startActivity(lIntent)
            }
        })
        // The handprobe screen follows the same oldNewValue test as applyLayoutConfig, so the old
        // layout always pairs with ReportHandprobeReading.
        cook?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The old layouts filter the readings with buttons, the new ones with tabs.
                val lIntent = Intent(this@WebPage, if (oldNewValue == 1 || oldNewValue == -2) ReportHandprobeReading::class.java else ReportHandprobingTab::class.java)
                startActivity(lIntent)
            }
        })
        occurrencesTextView = findViewById(R.id.occurencesign)
        occurrencesTextView?.setTypeface(fonts)
        // Unlike the other rows, opening occurrences also finishes this activity, so it is not
        // left on the back stack behind the occurrence screen.
        occurrenceLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                InvokeActUtil.getInstance()
                    .openOccurrences(this@WebPage)
                finish()
            }
        })
        userName?.setText(PrefManager.getInstance().getString("UserSet", "User"))
        // Without "SignOffPermission" the button shows the permission-denied text and is disabled,
        // so the listener below never opens the dialog.
        if (!PrefManager.getInstance().getBoolean("SignOffPermission", false)) {
           signOff?.setText(resources.getString(R.string.permission_denied_text))
            signOff!!.isEnabled=false
        }
        signOff?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showSignOffDialog()
            }
        })
        opening = findViewById(R.id.taskssign)
        opening?.setTypeface(fonts)
        openingCheck = findViewById(R.id.tasksarrow)
        equipmentCheck = findViewById(R.id.equipmentCheck)

        // Stored as true every time the diary screen is created.
        PrefManager.getInstance().putBoolean("FromDiary", true)
        // With no pending tasks the click handler sits on the opening text and leads to
        // NoTaskFoundPage; otherwise it sits on the whole daily tasks layout and leads to
        // ScanNfcPrimeTask, and the arrow icon changes to match.
        if (tasksPrime == 0) {
            opening?.text = "Daily Tasks Completed"

            opening?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showToast("There is not task available")
                    startActivity(Intent(this@WebPage, NoTaskFoundPage::class.java))
                }
            })
            openingCheck?.setBackgroundResource(R.drawable.tick)
        } else {
            opening?.setText(tasksPrime.toString() + " Daily Tasks To Complete")
            dailyTasksLayout?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val lIntent = Intent(this@WebPage, ScanNfcPrimeTask::class.java)
                    startActivity(lIntent)
                }
            })
            openingCheck?.setBackgroundResource(R.drawable.pa_rightarrow)
        }
        // Alarms are acknowledged only when online; the equipment row then shows a tick when
        // listaPastAlarms is empty and an arrow otherwise.
        if (hasInternetConnection()) acknowledgeAllAlerts()
        if (MonikaApplication.listaPastAlarms!!.isEmpty()) {
            equipmentCheck?.setBackgroundResource(R.drawable.tick)
        } else {
            equipmentCheck?.setBackgroundResource(R.drawable.pa_rightarrow)
        }
        // The same emptiness test on listaPastAlarms decides between a toast and opening
        // AlertsTab.
        storage?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (MonikaApplication.listaPastAlarms!!.isEmpty()) {
                    showToast("There is no equipment monitoring available")
                } else {
                    val intent = Intent(this@WebPage, AlertsTab::class.java)
                    startActivity(intent)
                }
            }
        })
    }

    companion object {
        /**
         * One connection is shared by every instance through the companion object;
         * isAfterLastSignOff closes and nulls it after each check, so every sign-off attempt
         * reconnects.
         */
        var conn: Connection? = null

        // Doubles single quotes so the value stays inside a SQL string literal
        private fun quoteText(value: String?): String {
            // A null value becomes the text "null" through toString; "it's" becomes "it''s".
            return value.toString().replace("'", "''")
        }

        // Opens the shared connection on first use; it stays null if opening fails
        private fun getConnection(): Connection? {
            // Host, port (default "7450"), user name and encrypted password come from PrefManager;
            // an SQLException is swallowed, leaving conn null, which callers treat as no database.
            if (conn == null) {
                val manager = PrefManager.getInstance()
                try {
                    conn = DbConnectionFactory.openTenantConnectionToDatabase(
                        manager.getString("IPAddress", ""),
                        manager.getString("Port", "7450"),
                        manager.getUsername(),
                        manager.getEncryptedPassword()
                    )
                } catch (e: SQLException) {
                }
            }
            return conn
        }
    }
}
