/*
 * Shows the outcome summary for a performed task, or for a group of checked tasks, and turns it
 * into SQL text that is handed one query at a time to OutgoingService through the "query" intent
 * extra. Most state passes through PrefManager: earlier screens leave keys such as TaskSuccess,
 * TasksChecked, ListTasksChecked, CorrectiveActionsCode and the ProcessObject values, the builders
 * read them, and the clear helpers reset them once a query is built. The "another" button submits
 * and then opens the next task or selection screen; the "finish" button submits, resets several
 * flags and returns to MainActivity. For "V" type tasks, the first entry of
 * TaskValueActivity.numReadings goes into the main row and submitValueReadings sends the rest.
 * buildValueSubmitSql must run before submitValueReadings, because it stores the work time that
 * both of them read.
 */
package com.quadarix.app.mono.todays_checks

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quadarix.app.mono.R
import com.quadarix.app.mono.db.TaskSubmitWork
import com.quadarix.app.mono.db.TaskSubmitWorkBatchCreation
import com.quadarix.app.mono.db.TaskSubmitWorkEx
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.MainActivity
import com.quadarix.app.mono.main.services.OutgoingService
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.main.utility.TimeUtil
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage
import com.quadarix.app.mono.utils.Constants
import com.quadarix.app.mono.utils.GeneralModel
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.ToastUtil
import com.quadarix.app.mono.utils.getResourceString
import com.quadarix.app.mono.utils.multiselectspinner.MultiSpinnerListener
import com.quadarix.app.mono.utils.multiselectspinner.MultiSpinnerSearch
import java.sql.Statement
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Summary screen to selected task
 */

class SummaryTask : BaseActivity(){

    private var st: Statement? = null

    /**
     * Set in onCreate from the occurrence list as it stands when the screen opens; nothing else in
     * this class reads it.
     */
    lateinit var listFilter: List<TaskAndInstructionObject>

    /**
     * Assigned only when TasksChecked is true in onCreate. Both button handlers read it only under
     * that same flag, since reading a lateinit before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listchecked: List<TaskAndInstructionObject>

    /**
     * True when the action spinner is hidden because no actions match. The submit checks then let
     * an empty actionCodeString pass. It is set only by setupActionList, so in group mode it stays
     * false.
     */
    var noActions: Boolean = false
        private set

    private var oldNewValue=0

    /**
     * Resolved on first access and then fixed for the life of the activity, so every builder and
     * check in this screen sees the same object.
     */
    val taskAndInstructionObject: TaskAndInstructionObject by lazy { ListaTaskAdapter.getObject() }
    private var siteCode = ""
    private var areaCode = ""
    var sql = ""
    private var port = ""
    /**
     * Comma-separated codes of the selected actions, rebuilt each time the spinner reports a
     * selection. An empty value blocks submission unless noActions is true.
     */
    var actionCodeString:String = ""
    /**
     * Captured in onResume before any builder clears the stored comment, so it still holds the
     * comment when it is copied onto the occurrence after the query is built.
     */
    var taskComments:String=""
        private set
    private lateinit var powerConnectionReceiver:PowerConnectionReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1)

        setContentView(R.layout.test_summary_task_old)
        powerConnectionReceiver = PowerConnectionReceiver()
        var timeperformed = findViewById<TextView>(R.id.timeperformed)
        // Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" string are the hour and minute. For
        // example, a time of 14:05:33 shows as "14:05". This relies on getCurrentTime keeping that
        // prefix.
        var timePerformedReplaceT = getCurrentTime().substring(11,16)
        timeperformed.text=""+timePerformedReplaceT

        siteCode = PrefManager.getInstance().getString("userCode", "")
        areaCode = PrefManager.getInstance().getString("AreaCodePrime", "")


        listFilter = BaseTaskService.taskOccurrencePrimeRS.list()

        findViewById<ImageView>(R.id.pa_image).setImageResource(R.drawable.extra_chk)

        LogUtils.debug("TaskCheckedSIze: " + BaseTaskService.taskOccurrencePrimeRS.list().filter { it.checked }.size)

        // TasksChecked selects group mode. Without it, the single task's action list is filtered
        // by the stored outcome, and the outcome text comes from the task object.
        if (!PrefManager.getInstance().getBoolean("TasksChecked",false))
        {
            if (PrefManager.getInstance().getBoolean("TaskSuccess",false))
            {
                setupActionList(true)
                findViewById<TextView>(R.id.outcome).setText(ListaTaskAdapter.getObject().getOutcome())
            } else {
                setupActionList(false)
                findViewById<TextView>(R.id.outcome).setText(ListaTaskAdapter.getObject().getNegativeOutcome())
            }
        } else {
            // The TypeToken carries the generic list type to Gson, which it could not learn from
            // the class alone, so the JSON saved under ListTasksChecked becomes a list of task
            // objects.
            val type = object : TypeToken<List<TaskAndInstructionObject>>() {}.type
            listchecked = Gson().fromJson<ArrayList<TaskAndInstructionObject>>(
                PrefManager.getInstance().getString("ListTasksChecked", ""), type
            )

            if (PrefManager.getInstance().getBoolean("TaskSuccess",false))
            {
                findViewById<TextView>(R.id.outcome).setText("Positive")
            } else {
                findViewById<TextView>(R.id.outcome).setText("negative")
            }
        }

        findViewById<MultiSpinnerSearch>(R.id.actionlist).setSearchEnabled(false)
        findViewById<MultiSpinnerSearch>(R.id.actionlist).setHintText("Select Actions")
        findViewById<TextView>(R.id.subtitle1).setText(getResourceString(R.string.activity_summary_task_subtitle1_text))
        findViewById<TextView>(R.id.subtitle2).setText(getResourceString(R.string.activity_summary_task_subtitle2_text))

// In group mode the action picker is hidden and the comment row appears only when a comment
// exists. In single mode the procedure and description come from the task and the comment row is
// always shown.
if (PrefManager.getInstance().getBoolean("TasksChecked",false))
{
findViewById<TextView>(R.id.procedure_text).setText("")
findViewById<TextView>(R.id.title_description).setText("Group of Tasks")

    findViewById<TextView>(R.id.actionsplaceholder).setVisibility(View.INVISIBLE)
    findViewById<MultiSpinnerSearch>(R.id.actionlist).setVisibility(View.INVISIBLE)
    if (PrefManager.getInstance().getComment() != "" )
    {
        findViewById<TextView>(R.id.commetplaceholder).setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.comments).setVisibility(View.VISIBLE)
    }else
    {
        findViewById<TextView>(R.id.commetplaceholder).setVisibility(View.INVISIBLE)
        findViewById<TextView>(R.id.comments).setVisibility(View.INVISIBLE)
    }
}else
{
    findViewById<TextView>(R.id.procedure_text).setText(ListaTaskAdapter.getObject().getProcedureName())
    findViewById<TextView>(R.id.title_description).setText(ListaTaskAdapter.getObject().getDisplayDescription())

    findViewById<TextView>(R.id.commetplaceholder).setVisibility(View.VISIBLE)
    findViewById<TextView>(R.id.comments).setVisibility(View.VISIBLE)


}
        // Opens the comment screen. When the user comes back, onResume runs again and refreshes
        // the comment text and taskComments.
        findViewById<TextView>(R.id.commetplaceholder).setOnClickListener {
            val TaskOutcome = Intent(this, TaskOutcome::class.java)
            startActivity(TaskOutcome)

        }
   findViewById<TextView>(R.id.user).setText(PrefManager.getInstance().getString("UserSet","User"))



       // With SingleTask set there is no "next task" path, so only the finish button stays
       // visible.
       if (PrefManager.getInstance().getBoolean("SingleTask", false)) {
           findViewById<Button>(R.id.another).setVisibility(View.GONE)
       } else {
           findViewById<Button>(R.id.another).setVisibility(View.VISIBLE)
       }
        findViewById<Button>(R.id.another).setOnClickListener {

            if (PrefManager.getInstance().getBoolean("TasksChecked",false))
            {

                // Each pending occurrence is matched against the checked list. The break after the
                // first match means one query per occurrence, even if the checked list holds the
                // same task twice.
                val listToPerform = BaseTaskService.taskOccurrencePrimeRS.list().filter { it.isPending() }

                listToPerform.forEach(){group ->
                    for (tasktableRows in listchecked) {

                        if (group.isSameTask(tasktableRows))  {

                            // Corrective codes are cleared inside buildTaskSubmitSql after each
                            // build, so only the first matched occurrence can carry them; the
                            // comment is cleared only once, after the loop.
                            sql = buildTaskSubmitSql(group.taskId, group.taskScheduleNo,group.scheduledDtm, getCurrentTime(), PrefManager.getInstance().getBoolean("TaskSuccess",false))

                            val intent = Intent(this, OutgoingService::class.java)
                            intent.putExtra("query", sql)
                            LogUtils.debug("query summary :"+sql)
                            startService(intent)

                            // Ad hoc occurrences are submitted but not flagged or saved locally.
                            if (!group.isAdhoc) {
                                group.setFlaggedAsPerformed(true)
                                MainActivity.saveTaskOccurrence(group)
                            }
                            break
                        }


                    }

                }
                clearCommentTask()

                val currentAreaSelected: String? =
                    PrefManager.getInstance().getString("AreaCodePrime", "").trim()
                val currentTaskServiceSelected: String =
                    PrefManager.getInstance().getString("Procedure", "").trim()
                // Counts the occurrences still open in the same area and procedure. This runs
                // after the loop above has flagged the submitted ones, and the count picks the
                // next screen in openNextScreen.
                val taskOccurrences =
                    BaseTaskService.taskOccurrencePrimeRS.list()
                        .filter { (it.isPending() || it.isOverdue())
                                && it.areaCode == currentAreaSelected
                                && it.procedureName == currentTaskServiceSelected }
                val count = taskOccurrences.size


                openNextScreen(count)
                finish()

            }else
            {



            // A negative outcome, or a skipped reading, needs at least one selected action unless
            // none exist. For example, with TaskSuccess false, actionCodeString "" and noActions
            // false, a toast is shown and nothing is sent.
            if (!PrefManager.getInstance().getBoolean("TaskSuccess",false)) {
                if(actionCodeString == "" && noActions != true ){
                    ToastUtil.getInstance().showToast(this, "You need to Select an Action to proceed");
                    return@setOnClickListener
                }
            }
            if (PrefManager.getInstance().getBoolean("SkipReading",false)) {
                if(actionCodeString == "" && noActions != true ){
                    ToastUtil.getInstance().showToast(this, "You need to Select an Action to proceed");
                    return@setOnClickListener
                }
            }
            Toast.makeText(this, getResourceString(R.string.performed),
                Toast.LENGTH_LONG).show()
            // The trim and the safe call let a padded or null type code reach the non-value branch
            // instead of failing.
            if (taskAndInstructionObject.getTaskTypeCode()?.trim() == "V") {
                sql =
                    buildValueSubmitSql(PrefManager.getInstance().getBoolean("TaskSuccess",false))
                LogUtils.debug("Value: " + taskAndInstructionObject.getRange() + " " + PrefManager.getInstance().getString("ValueTask", ""))
                LogUtils.debug("SQL query: $sql")

            } else {
                sql =
                    buildSubmitQuery(PrefManager.getInstance().getBoolean("TaskSuccess",false))

            }

            val intent = Intent(this, OutgoingService::class.java)
            intent.putExtra("query", sql)
            startService(intent)


                // Must follow buildValueSubmitSql, which stores the TimeTaskValue read here. It
                // sends nothing for tasks of other types or with one reading.
                submitValueReadings()


                if (!taskAndInstructionObject.isAdhoc) {
                    taskAndInstructionObject.setFlaggedAsPerformed(true)
                    // taskComments is used because the build step above has already cleared the
                    // stored comment.
                    taskAndInstructionObject.workComment = taskComments
                    MainActivity.saveTaskOccurrence(taskAndInstructionObject)
                }

                val currentprocess : String =
                    PrefManager.getInstance().getString("Procedure", "").trim()
                val currentAreaSelected: String? = PrefManager.getInstance().getString("AreaCodePrime", "").trim()


            val taskOccurrences = BaseTaskService.taskOccurrencePrimeRS.list().filter { (it.isPending() || it.isOverdue())
                        && it.areaCode == currentAreaSelected && it.procedureName == currentprocess }
                val count = taskOccurrences.size
                openNextScreen(count)
                finish()


        }
        // Runs after either branch of this handler, unless a validation toast returned early.
        InvokeActUtil.getInstance().loadSilently(this, InvokeActUtil.DIRECTION.DAILY_TASK_TASKS_DIR)

        }


        // Sends the same queries as the "another" button. It then clears the flags that earlier
        // screens set for this flow and always returns to MainActivity, whatever tasks remain.
        findViewById<Button>(R.id.finish).setOnClickListener {
            if (PrefManager.getInstance().getBoolean("TasksChecked",false))
            {

                val listToPerform = BaseTaskService.taskOccurrencePrimeRS.list().filter { it.isPending() }

                listToPerform.forEach(){group ->

                    for (tasktableRows in listchecked) {
                        if (group.isSameTask(tasktableRows))  {
                            LogUtils.debug("List to perform: "+group.taskId+" "+group.taskDescription)

                            sql = buildTaskSubmitSql(group.taskId, group.taskScheduleNo,group.scheduledDtm, getCurrentTime(), PrefManager.getInstance().getBoolean("TaskSuccess",false))
                            LogUtils.debug("List to perform sql: "+sql)

                            val intent = Intent(this, OutgoingService::class.java)
                            intent.putExtra("query", sql)
                            startService(intent)

                            if (!group.isAdhoc) {
                                LogUtils.debug("Tasks: "+group.getDisplayDescription())
                                group.setFlaggedAsPerformed(true)
                                MainActivity.saveTaskOccurrence(group)
                            }
                            break
                        }

                    }
                }
                clearCommentTask()

            }else {

                if (!PrefManager.getInstance().getBoolean("TaskSuccess", false)) {
                    if (actionCodeString == "" && noActions != true) {
                        ToastUtil.getInstance().showToast(this, "You need to Select an Action to proceed");
                        return@setOnClickListener
                    }
                }
                if (PrefManager.getInstance().getBoolean("SkipReading",false)) {
                    if(actionCodeString == "" && noActions != true ){
                        ToastUtil.getInstance().showToast(this, "You need to Select an Action to proceed");
                        return@setOnClickListener
                    }
                }
                ToastUtil.getInstance().showToast(
                    this,
                    getResourceString(R.string.performed)
                )
                if (taskAndInstructionObject.getTaskTypeCode()?.trim() == "V") {
                    sql =
                        buildValueSubmitSql(PrefManager.getInstance().getBoolean("TaskSuccess", false))
                    LogUtils.debug("Value: " + taskAndInstructionObject.getRange() + " " + PrefManager.getInstance().getString("ValueTask", ""))
                    LogUtils.debug("Query: $sql")


                } else {
                    sql =
                        buildSubmitQuery(PrefManager.getInstance().getBoolean("TaskSuccess", false))

                }

                val intent = Intent(this, OutgoingService::class.java)
                intent.putExtra("query", sql)
                startService(intent)

                submitValueReadings()


                if (!taskAndInstructionObject.isAdhoc) {
                    taskAndInstructionObject.setFlaggedAsPerformed(true)
                    taskAndInstructionObject.workComment = taskComments
                    MainActivity.saveTaskOccurrence(taskAndInstructionObject)
                }
            }
            // These resets run only when the submission was not stopped by a validation return
            // above.
            PrefManager.getInstance().putBoolean("FromTaskSchedule",false)
            PrefManager.getInstance().putBoolean("FromTaskScheduleProduct",false)
            PrefManager.getInstance().putBoolean(Constants.PROBE_LIST,false)
            PrefManager.getInstance().putBoolean("Manually",false)
            PrefManager.getInstance().remove("CategoryId")
            PrefManager.getInstance().putBoolean("SingleProbeTask",false)
            PrefManager.getInstance().putBoolean("ScanningProbe",false)
            PrefManager.getInstance().putBoolean("NewBatchNumber",false)
            PrefManager.getInstance().putBoolean("SkipReading",false)


            val switchActivityIntent = Intent(this, MainActivity::class.java)
            startActivity(switchActivityIntent)
            finish()
            InvokeActUtil.getInstance().loadSilently(this, InvokeActUtil.DIRECTION.DAILY_TASK_TASKS_DIR)



        }

    }

    // Sends every reading after the first one as its own value row
    private fun submitValueReadings() {
        // Runs only for "V" tasks with two or more readings. For example, with readings [a, b, c],
        // the main row already holds a, and this sends two task_value_add queries, one for b and
        // one for c.
        if (taskAndInstructionObject.getTaskTypeCode()?.trim() == "V" && TaskValueActivity.numReadings.size > 1) {
            for (i in 1 until TaskValueActivity.numReadings.size step 1) {
                // Every extra row repeats the task, site, area, schedule, user, work time and
                // process, metric and range of the main row. Only the reading differs. The time
                // comes from the TimeTaskValue stored by buildValueSubmitSql.
                sql = "SELECT task_value_add(${taskAndInstructionObject.getTaskId()},"+sqlLiteral(siteCode)+
                        ","+sqlLiteral(areaCode)+","+taskAndInstructionObject.getTaskScheduleNo()+
                        ","+sqlLiteral(taskAndInstructionObject.getScheduledDtm())+","+getStoredUserId()+","+
                        sqlLiteral(getTimeTaskValue())+","+sqlLiteral(PrefManager.getInstance().getString("ProcessObject-Process",null))+
                        ","+ sqlLiteral(PrefManager.getInstance().getString("ProcessObject-Metric",null))+","+
                        sqlLiteral(PrefManager.getInstance().getString("ProcessObject-Range",null))+","+sqlLiteral(TaskValueActivity.numReadings.get(i))+");"

                val intent = Intent(this, OutgoingService::class.java)
                intent.putExtra("query", sql)
                startService(intent)
            }
        }
    }

    // Quotes a value as an SQL string literal, doubling embedded single quotes
    private fun sqlLiteral(value: Any?): String {
        // A null value becomes the text null inside quotes, because Kotlin's toString on a null
        // reference returns "null".
        return "'" + value.toString().replace("'", "''") + "'"
    }

    /**
     * A count of zero means nothing is left open in this area and procedure. The
     * SingleProcedureinArea flag then picks the area page or the procedure picker; otherwise the
     * today-tasks list opens again.
     */
    private fun openNextScreen(mRemainCount: Int) {
        if (mRemainCount == 0) {
            if (PrefManager.getInstance().getBoolean("SingleProcedureinArea", false)) {
                val todayTaskScreen = Intent(this, TodayTaskSelectAreaPage::class.java)
                startActivity(todayTaskScreen)
            } else {
                val todayTaskScreen = Intent(this, TodayTaskSelectProcedureActivity::class.java)
                startActivity(todayTaskScreen)
            }
        } else {
            InvokeActUtil.getInstance().openTodayTasks(this)
        }
    }

    /**
     * Holds the CSV written by the spinner listener in setupActionList; it is empty when nothing
     * is selected or after a builder has cleared it.
     */
    private fun getCorrectiveActionsCode(): String {
        return PrefManager.getInstance().getString("CorrectiveActionsCode", "")
    }


    /**
     * Builds the submit row for one group occurrence from explicit values instead of the current
     * task object. It then clears the stored action codes.
     */
    private fun buildTaskSubmitSql(taskId: Int, taskScheduleNo: Int, scheduledDtm: String, workDtm: String, success: Boolean): String {
        val taskSubmitWork = TaskSubmitWork.Builder()
            .setTaskId(taskId)
            .setSiteCode(siteCode)
            .setAreaCode(areaCode)
            .setTaskScheduleNo(taskScheduleNo)
            .setScheduledDtm(scheduledDtm)
            .setWorkDtm(workDtm)
            .setSuccess(success)
            .setCorrectiveActionCodeCsv(getCorrectiveActionsCode())
            .setComment(PrefManager.getInstance().getComment())
            .setUserId(getStoredUserId())
            .build().toString()
        clearCorrectiveActions()
        LogUtils.debug("iq: sql: $taskSubmitWork")
        return taskSubmitWork
    }

    /**
     * Task types starting with "Cr" use the batch creation builder, with a batch number from
     * TimeUtil.getTimestamp() and the task's product id; every other type uses the plain builder.
     * Both paths clear the stored action codes and comment after the text is built.
     */
    private fun buildSubmitQuery(success: Boolean): String {

        if (taskAndInstructionObject.getTaskTypeCode().startsWith("Cr")) {

            val batchNo = TimeUtil.getTimestamp()
            val taskSubmitWorkBatchCreation = TaskSubmitWorkBatchCreation.Builder()
                .setTaskId(taskAndInstructionObject.getTaskId())
                .setSiteCode(siteCode)
                .setAreaCode(areaCode)
                .setTaskScheduleNo(taskAndInstructionObject.getTaskScheduleNo())
                .setScheduledDtm(taskAndInstructionObject.getScheduledDtm())
                .setWorkDtm(getCurrentTime())
                .setSuccess(success)
                .setCorrectiveActionCodeCsv(getCorrectiveActionsCode())
                .setComment(PrefManager.getInstance().getComment())
                .setUserId(getStoredUserId())
                .setBatchNo(batchNo)
                .setProductId(taskAndInstructionObject.getProductId())
                .build().toString()
            clearCorrectiveActions()
            clearCommentTask()

            LogUtils.debug("sql: $taskSubmitWorkBatchCreation")
            return taskSubmitWorkBatchCreation

        } else {
            val taskSubmitWork = TaskSubmitWork.Builder()
                .setTaskId(taskAndInstructionObject.getTaskId())
                .setSiteCode(siteCode)
                .setAreaCode(areaCode)
                .setTaskScheduleNo(taskAndInstructionObject.getTaskScheduleNo())
                .setScheduledDtm(taskAndInstructionObject.getScheduledDtm())
                .setWorkDtm(getCurrentTime())
                .setSuccess(success)
                .setCorrectiveActionCodeCsv(getCorrectiveActionsCode())
                .setComment(PrefManager.getInstance().getComment())
                .setUserId(getStoredUserId())
                .build().toString()
            clearCorrectiveActions()
            clearCommentTask()
            LogUtils.debug("sql: $taskSubmitWork")
            return taskSubmitWork
        }
    }

    /**
     * TimeTaskValue is stored first because buildTaskSubmitExSql and submitValueReadings both read
     * it, so the main row and every extra reading share one work time. The two branches differ
     * only in whether ProcessValue is also reset.
     */
    private fun buildValueSubmitSql(PA: Boolean): String {
        PrefManager.getInstance().putString("TimeTaskValue",getCurrentTime())

        if (taskAndInstructionObject.getProcess() == "") {
            val taskSubmitWorkEx = buildTaskSubmitExSql(PA)
            clearCorrectiveActions()
            clearCommentTask()
            clearValueTask()
            LogUtils.debug("iq: sql: $taskSubmitWorkEx")
            return taskSubmitWorkEx
        } else {
            val taskSubmitWork = buildTaskSubmitExSql(PA)
            clearCorrectiveActions()
            PrefManager.getInstance().putString("ProcessValue","")
            clearCommentTask()
            clearValueTask()
            LogUtils.debug("iq: sql: $taskSubmitWork")
            return taskSubmitWork
        }

    }

    private fun getTimeTaskValue(): String {
        return PrefManager.getInstance().getString("TimeTaskValue", "")
    }

    /**
     * When no user id is stored, 0 is sent. Not named getUserId, which Context already has.
     */
    private fun getStoredUserId(): Int {
        return PrefManager.getInstance().getInt("userId", 0)
    }

    /**
     * An empty action store hides the picker and returns before setItems. Otherwise only actions
     * whose id equals this task id, and whose positive or negative flag matches the outcome, are
     * offered.
     */
    private fun setupActionList(isPositive: Boolean) {
        if (BaseTaskService.taskActionRS.size() == 0) {
            findViewById<TextView>(R.id.actionsplaceholder).setVisibility(View.INVISIBLE)
            findViewById<MultiSpinnerSearch>(R.id.actionlist).setVisibility(View.INVISIBLE)
            noActions = true
            return
        } else {

            val taskActions: Iterator<ActionTask> = BaseTaskService.taskActionRS.list().iterator()
            val actionList = ArrayList<GeneralModel>()
            if (isPositive) {
                while (taskActions.hasNext()) {
                    val taskActionContract: ActionTask
                    taskActionContract = taskActions.next()
                    if (taskActionContract.id == taskAndInstructionObject.getTaskId()) {
                        if (taskActionContract.isPositive) {
                            actionList.add(
                                GeneralModel(
                                    taskActionContract.actionCode,
                                    taskActionContract.actionName
                                )
                            )
                        }
                    }
                }
                // If no action fits this task and outcome, the picker is hidden and noActions lets
                // the submit checks pass without a selection.
                if (actionList.size == 0) {

                    noActions = true

                    findViewById<TextView>(R.id.actionsplaceholder).setVisibility(View.INVISIBLE)
                    findViewById<MultiSpinnerSearch>(R.id.actionlist).setVisibility(View.INVISIBLE)


                } else {

                    noActions = false

                    findViewById<TextView>(R.id.actionsplaceholder).setVisibility(View.VISIBLE)
                    findViewById<MultiSpinnerSearch>(R.id.actionlist).setVisibility(View.VISIBLE)


                }
            } else {

                while (taskActions.hasNext()) {
                    val taskActionContract: ActionTask
                    taskActionContract = taskActions.next()
                    if (taskActionContract.id == taskAndInstructionObject.getTaskId()) {
                        if (taskActionContract.isNegative) {
                            actionList.add(
                                GeneralModel(
                                    taskActionContract.actionCode,
                                    taskActionContract.actionName
                                )
                            )
                        }
                    }
                }
                if (actionList.size == 0) {

                    noActions = true

                    findViewById<TextView>(R.id.actionsplaceholder).setVisibility(View.INVISIBLE)
                    findViewById<MultiSpinnerSearch>(R.id.actionlist).setVisibility(View.INVISIBLE)


                } else {
                    noActions = false

                    findViewById<TextView>(R.id.actionsplaceholder).setVisibility(View.VISIBLE)
                    findViewById<MultiSpinnerSearch>(R.id.actionlist).setVisibility(View.VISIBLE)


                }

            }
            // The listener rebuilds the CSV from scratch on each selection and stores it under
            // CorrectiveActionsCode, where the builders read it.
            findViewById<MultiSpinnerSearch>(R.id.actionlist).setItems(
                actionList,
                object : MultiSpinnerListener {
                    override fun onItemsSelected(actionItems: List<GeneralModel>) {
                        actionCodeString = ""
                        var index = 0
                        for (objCode in actionItems) {
                            // For example, with selected ids 4 and 9, the loop builds "4,9,", and
                            // the trailing-comma step below turns it into "4,9".
                            actionCodeString += objCode.id.toString() + ","
                            index++
                        }
                        // drop the trailing comma
                        if (index != 0)
                            actionCodeString = actionCodeString.substring(
                                0,
                                actionCodeString.length - 1
                            )

                        PrefManager.getInstance().putString(
                            "CorrectiveActionsCode",
                            actionCodeString
                        )


                    }
                })
        }
    }

    /**
     * Builds the extended row for a value task. The work time comes from the stored TimeTaskValue
     * rather than from the clock, and the value is the first reading, or "" when there are no
     * readings.
     */
    private fun buildTaskSubmitExSql(PA: Boolean): String {

        val taskSubmitWorkEx = TaskSubmitWorkEx.Builder()
            .setTaskId(taskAndInstructionObject.getTaskId())
            .setSiteCode(siteCode)
            .setAreaCode(areaCode)
            .setTaskScheduleNo(taskAndInstructionObject.getTaskScheduleNo())
            .setScheduledDtm(taskAndInstructionObject.getScheduledDtm())
            .setWorkDtm(getTimeTaskValue())
            .setSuccess(PA)
            .setCorrectiveActionCodeCsv(getCorrectiveActionsCode())
            .setComment(PrefManager.getInstance().getComment())
            .setUserId(getStoredUserId())
            .setBatchNo(null)
            .setProductId(PrefManager.getInstance().getInt("TaskValueProductId",0))
            .setProcess(PrefManager.getInstance().getString("ProcessObject-Process",null))
            .setMetriCode(PrefManager.getInstance().getString("ProcessObject-Metric",null))
            .setRange(PrefManager.getInstance().getString("ProcessObject-Range",null))
            .setValue(if(TaskValueActivity.numReadings.size>0)TaskValueActivity.numReadings[0] else "")
            .build().toString()


        return taskSubmitWorkEx
    }

    /**
     * Writing "" means a later builder reads empty codes unless the spinner stores a new
     * selection.
     */
    private fun clearCorrectiveActions() {
        PrefManager.getInstance().putString("CorrectiveActionsCode", "")
    }

    private fun clearCommentTask() {
        PrefManager.getInstance().putString("CommentTask", "")
    }

    private fun clearValueTask() {
        PrefManager.getInstance().putString("ValueTask", "")
    }


    /**
     * Goes back to the screen that led here: the value entry screen for "V" tasks, the action
     * screen for all others. This one is finished so it is not left on the stack.
     */
    override fun onBackPressed(){
        if (taskAndInstructionObject.getTaskTypeCode()?.trim() == "V") {

            var valueTask = Intent(this, TaskValueActivity::class.java)
            startActivity(valueTask)
            finish()

        } else{
            val perform = Intent(this, TodayTaskActionActivity::class.java)
            startActivity(perform)
            finish()
        }


    }

    /**
     * Pairs with the registration in onResume, so the receiver is registered only while the screen
     * is in the foreground.
     */
    override fun onPause() {
        unregisterReceiver(powerConnectionReceiver)
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        val intentfilter = IntentFilter()
        intentfilter.addAction(Intent.ACTION_POWER_CONNECTED)
        intentfilter.addAction(Intent.ACTION_POWER_DISCONNECTED)

        registerReceiver(powerConnectionReceiver, intentfilter)

        // Rereads the comment on every resume, including the return from TaskOutcome. A
        // placeholder is shown when the comment is empty.
        taskComments=PrefManager.getInstance().getComment().toString()

        if (PrefManager.getInstance().getComment() == "") {
            findViewById<TextView>(R.id.comments).setText("No Comment added")
        } else {
            findViewById<TextView>(R.id.comments).setText(taskComments)

        }
    }


    // Current time with the last two digits of the zone offset cut off when they are zero
    fun getCurrentTime(): String{
        // The Z pattern gives a four-digit zone offset such as +0100, and cutting the last two
        // characters leaves +01. So "HH:mm:ss+0100" is returned as "HH:mm:ss+01"; an offset with
        // minutes, such as +0530, is kept whole.
        val c = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").format(Date())
        // The result of toDatabaseZone is what is returned, logged and used as the work time in
        // the submit queries.
        val t = TimeUtil.toDatabaseZone(c)
        LogUtils.debug("Robin time: $t")
        return t
    }

}
