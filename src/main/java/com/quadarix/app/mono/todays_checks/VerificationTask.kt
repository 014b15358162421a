/*
 * Shows one performed task for verification, or works in batch mode over a list of checked tasks,
 * and submits the verifier's verdict. The tapped view's tag decides success: the string "true"
 * means success, and anything else means failure. Each verdict is built as a query string and
 * started through OutgoingService. The affected task objects are then marked checked and verified
 * and saved through MainActivity. Batch mode depends on listchecked being loaded in onCreate under
 * the same "TasksVerificationChecked" preference that executeSQL reads later.
 */
package com.quadarix.app.mono.todays_checks

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quadarix.app.mono.R
import com.quadarix.app.mono.db.VerifySubmitWork
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.MainActivity
import com.quadarix.app.mono.main.services.OutgoingService
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.main.utility.TimeUtil
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.concatStyled
import com.quadarix.app.mono.utils.setStyledText
import com.quadarix.app.mono.utils.styledLabel
import java.lang.reflect.Type

class VerificationTask : BaseActivity() {
    /**
     * This is read from the adapter on first access and then cached, while routeAfterSubmit and
     * onCreate call getObject() afresh each time.
     */
    val taskAndInstructionObject: TaskAndInstructionObject by lazy {
        ListaTaskVerificationAdapter.getObject()
    }

    /**
     * This holds only the most recently built query; in batch mode each task overwrites it before
     * its service start.
     */
    private var sql = ""
    /**
     * This is set only in onCreate's batch branch, so reading it on the other path would throw for
     * an uninitialised lateinit.
     */
    lateinit var listchecked: List<TaskAndInstructionObject>

    /**
     * Cuts the last six characters; a 25-character value keeps its first 19, and values of six
     * characters or fewer, including empty, come back unchanged.
     */
    fun trimTimestampSuffix(str: String): String {
        return if (str.length > 6) {
            str.substring(0, str.length - 6)
        } else {
            str
        }
    }

    // Drops the last two characters of the zone offset when they are zero, e.g. "+0100" becomes
    // "+01"; an offset with minutes, such as +0530, is kept whole.
    fun getCurrentTimestamp(): String {
        // The pattern puts the zone offset straight after the seconds with no separator, using the
        // device's default time zone.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ")
        val fullTimestamp = sdf.format(java.util.Date())
        return TimeUtil.toDatabaseZone(fullTimestamp)
    }

    private fun buildSubmitSql(
        taskId: Int,
        siteCode: String,
        areaCode: String,
        taskScheduleNo: Int,
        scheduledDtm: String,
        workDtm: String,
        success: Boolean
    ): String {
        val builder = VerifySubmitWork.Builder()

        builder.setTaskId(taskId)
        builder.setSiteCode(siteCode)
        builder.setAreaCode(areaCode)
        builder.setTaskScheduleNo(taskScheduleNo)
        builder.setScheduledDtm(scheduledDtm)
        builder.setWorkDtm(workDtm)
        // Every submission from this screen is flagged as an inspection, whatever the outcome.
        builder.setIsInspection(true)
        builder.setSuccess(success)
        // If no "userId" preference is stored, the submission carries 0.
        builder.setUserId(PrefManager.getInstance().getInt("userId", 0))
        val sql = builder.build().toString()

        LogUtils.log("iq: sql: $sql")
        return sql
    }

    /**
     * This fills the task fields from the lazily cached selected task and stamps the submission
     * with the current time.
     */
    private fun buildSubmitSqlForCurrentTask(success: Boolean): String {
        return buildSubmitSql(
            taskId = taskAndInstructionObject.taskId,
            siteCode = taskAndInstructionObject.siteCode,
            areaCode = taskAndInstructionObject.areaCode,
            taskScheduleNo = taskAndInstructionObject.taskScheduleNo,
            scheduledDtm = taskAndInstructionObject.scheduledDtm,
            workDtm = getCurrentTimestamp(),
            success = success
        )
    }

    private fun sendCheckedTasksSql(viewClicked: View) {
        // Only tasks already flagged checked are considered, and those without an isSameTask match
        // in listchecked are skipped.
        val checkedTasks = BaseTaskService.taskOccurrencePrimeRS.list().filter { it.checked }
        for (task in checkedTasks) {
            val match =
                listchecked.find { checkedTask ->
                    task.isSameTask(checkedTask)
                }
            if (match != null) {
                // Kotlin's toString on a null tag yields "null", so an untagged view counts as a
                // failure.
                sql = if (viewClicked.tag.toString() == "true") {
                    buildSubmitSql(
                        taskId = task.taskId,
                        siteCode = task.siteCode,
                        areaCode = task.areaCode,
                        taskScheduleNo = task.taskScheduleNo,
                        scheduledDtm = task.scheduledDtm,
                        workDtm = getCurrentTimestamp(),
                        success = true
                    )
                } else {
                    buildSubmitSql(
                        taskId = task.taskId,
                        siteCode = task.siteCode,
                        areaCode = task.areaCode,
                        taskScheduleNo = task.taskScheduleNo,
                        scheduledDtm = task.scheduledDtm,
                        workDtm = getCurrentTimestamp(),
                        success = false
                    )
                }

                // One service start is made per matched task, each carrying that task's own query.
                val intent = Intent(this, OutgoingService::class.java)
                intent.putExtra("query", sql)
                startService(intent)

                task.setChecked(true)
                task.setFlaggedAsVerified(true)
                MainActivity.saveTaskOccurrence(task)
            }
        }
    }

    private fun routeAfterSubmit() {
        // The area preference is trimmed, and a missing list counts as zero; the count is taken
        // before the lines below mark the selected task.
        val countPrimeArea =
            BaseTaskService.taskOccurrencePrimeRS.list()?.filter {
                it.checked && it.isAreaCodeMatch(PrefManager.getInstance().getString("AreaCodePrime", "").trim())
            }?.size ?: 0

        ListaTaskVerificationAdapter.getObject().setChecked(true)
        ListaTaskVerificationAdapter.getObject().setFlaggedAsVerified(true)
        MainActivity.saveTaskOccurrence(ListaTaskVerificationAdapter.getObject())

        LogUtils.log("iq10: $countPrimeArea")

        // A next screen is opened only when exactly one checked task matches the area; otherwise
        // only this activity's finish and the later loadFor follow.
        if (countPrimeArea == 1) {
            if (PrefManager.getInstance().getBoolean("SingleProcedureinArea", false)) {
                startActivity(Intent(this, TodayTaskSelectAreaPage::class.java))
            } else {
                startActivity(Intent(this, TodayTaskSelectProcedureActivity::class.java))
            }
        }
    }

    fun executeSQL(view: View) {
        if (PrefManager.getInstance().getBoolean("TasksVerificationChecked", false)) {
            sendCheckedTasksSql(view)

            // The count is recomputed after sendCheckedTasksSql has saved the matched tasks.
            val countPrimeArea =
                BaseTaskService.taskOccurrencePrimeRS.list()?.filter {
                    it.checked && it.isAreaCodeMatch(
                        PrefManager.getInstance().getString("AreaCodePrime", "").trim()
                    )
                }?.size ?: 0
            LogUtils.log("iq10: $countPrimeArea")

            // Unlike routeAfterSubmit, which routes on a count of one, this path routes only when
            // no checked task remains in the area.
            if (countPrimeArea == 0) {
                if (PrefManager.getInstance().getBoolean("SingleProcedureinArea", false)) {
                    startActivity(Intent(this, TodayTaskSelectAreaPage::class.java))
                } else {
                    startActivity(Intent(this, TodayTaskSelectProcedureActivity::class.java))
                }
            }

            // finish() does not return from the method, so the loadFor call below still runs on
            // both paths.
            finish()
        } else {
            sql = if (view.tag.toString() == "true") {
                buildSubmitSqlForCurrentTask(true)
            } else {
                buildSubmitSqlForCurrentTask(false)
            }

            val intent = Intent(this, OutgoingService::class.java)
            intent.putExtra("query", sql)
            startService(intent)

            routeAfterSubmit()

            finish()
        }

        // This runs after either branch, in addition to any activity started above.
        InvokeActUtil.getInstance().loadFor(
            this,
            InvokeActUtil.DIRECTION.DAILY_TASK_TASKS_DIR
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.verification_task_page)

        findViewById<TextView>(R.id.user).text = PrefManager.getInstance().getString("UserSet")
        findViewById<TextView>(R.id.subtitle1).text = "Verification"
        findViewById<TextView>(R.id.subtitle2).text = "Verify Task"
        findViewById<ImageView>(R.id.pa_image).setImageResource(R.drawable.open_chk)

        // The JSON list stored under "ListTasksVerificationChecked" is parsed with a TypeToken so
        // Gson builds a typed List; the detail views are left unset in this mode.
        if (PrefManager.getInstance().getBoolean("TasksVerificationChecked", false)) {
            val type: Type = object : TypeToken<List<TaskAndInstructionObject>>() {}.type
            listchecked = Gson().fromJson(
                PrefManager.getInstance().getString("ListTasksVerificationChecked", ""),
                type
            )
        } else {
            val selectedTask = ListaTaskVerificationAdapter.getObject()
            findViewById<TextView>(R.id.title_procedure).text = selectedTask.procedureName
            findViewById<TextView>(R.id.title_description).text = selectedTask.taskDescription
            // The raw work timestamp loses its last six characters before display.
            val workDtmCleaned = trimTimestampSuffix(selectedTask.workDtm)
            val performedAtLabel = styledLabel("Performed at: ")
            setStyledText(
                findViewById<TextView?>(R.id.performedat),
                concatStyled(performedAtLabel, workDtmCleaned)
            )
            val performedByLabel = styledLabel("By: ")
            setStyledText(
                findViewById<TextView>(R.id.performedby),
                concatStyled(performedByLabel, selectedTask.workUserFullName)
            )
            val outcomeLabel = styledLabel("Outcome: ")
            setStyledText(
                findViewById<TextView?>(R.id.performedoutcome),
                concatStyled(outcomeLabel, selectedTask.workOutcomeLabel)
            )

            findViewById<TextView>(R.id.comment1).text = selectedTask.workComment
        }
    }
}
