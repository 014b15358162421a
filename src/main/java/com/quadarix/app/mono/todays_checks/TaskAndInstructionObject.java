/*
 * Holds one scheduled task occurrence with its procedure, instructions, equipment and reading
 * details, and answers status and timing questions about it. Timing checks append "00" to the
 * stored date strings, parse them with TimeUtil's date-time format and compare them with the
 * current time, which getCurrentTimestamp formats with that same format. Status checks combine the
 * status code with two local flags, isLocallyFlaggedAsPerformed and isLocallyFlaggedAsVerified, so
 * a task marked on the device counts as performed or verified whatever its status code says.
 * isSameTask and hashCode both identify an occurrence by task id and scheduled time, and
 * isSameTask also compares area, site and schedule number.
 */
package com.quadarix.app.mono.todays_checks;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.utils.LogUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class TaskAndInstructionObject implements Serializable {

    public int taskId;
    public int taskScheduleNo;
    public String scheduledDtm;
    public String areaCode;
    public String workComment;
    public boolean checked;
    int taskStep;
    String procedureCode;
    String procedureName;
    String taskDescription;
    String siteCode;
    String taskTypeCode;
    String process;
    String inspectByDtm;
    String inspectionDtm;
    String windowDuration;
    String endDtm;
    String outcome;
    String negativeOutcome;
    String workUserFullName;
    Boolean isCritical;
    String instructions;
    String workOutcomeLabel;
    String inspectionTypeCode;
    String workDtm;
    String taskBatchNo;
    boolean isAdhoc;
    String url;
    int categoryId;
    int productId;
    String categoryName;
    String productName;
    String equipmentManufacturer;
    String model;
    String metricCode;
    String metricName;
    String range;
    int numReadings;
    String sequence_name;
    /**
     * Must be non-null: the status methods below call equals on it directly, comparing it with the
     * single-letter codes P, A, I, S and F.
     */
    private String taskStatusCode;
    /**
     * Changed by setFlaggedAsPerformed; once true it makes isPending false for non-adhoc tasks,
     * stops isOverdue and satisfies isCompleted and the status part of isPendingVerification.
     */
    boolean isLocallyFlaggedAsPerformed = false;

    //Flag for tasks which are verified on the device
    boolean isLocallyFlaggedAsVerified = false;

    /**
     * Takes every field by position, and the parameter order differs from the field order, so
     * callers must follow the signature exactly; both local flags start false.
     */
    public TaskAndInstructionObject(int taskId, int taskScheduleNo, String procedureCode, String procedureName, String taskDescription, String taskTypeCode, String scheduledDtm, String windowDuration, String taskStatusCode, String instructions, String endDtm, String outcome, Boolean isCritical, String url, String areaCode, String negativeOutcome, boolean isAdhoc, String taskBatchNo, String inspectionTypeCode, String workOutcomeLabel, String workDtm, String workUserFullName, String workComment, String inspectByDtm, String inspectionDtm, String siteCode, String process, int productId, int categoryId, String categoryName, String productName, String equipmentManufacturer, String model, String metricCode, String metricName, String range, int numReadings, String sequence_name, int taskStep, boolean checked) {
        this.taskId = taskId;
        this.taskScheduleNo = taskScheduleNo;
        this.procedureCode = procedureCode;
        this.procedureName = procedureName;
        this.taskDescription = taskDescription;
        this.taskTypeCode = taskTypeCode;
        this.scheduledDtm = scheduledDtm;
        this.windowDuration = windowDuration;
        this.taskStatusCode = taskStatusCode;
        this.instructions = instructions;
        this.endDtm = endDtm;
        this.outcome = outcome;
        this.isCritical = isCritical;
        this.url = url;
        this.areaCode = areaCode;
        this.negativeOutcome = negativeOutcome;
        this.isAdhoc = isAdhoc;
        this.taskBatchNo = taskBatchNo;
        this.inspectionTypeCode = inspectionTypeCode;
        this.workOutcomeLabel = workOutcomeLabel;
        this.workDtm = workDtm;
        this.workUserFullName = workUserFullName;
        this.workComment = workComment;
        this.inspectByDtm = inspectByDtm;
        this.inspectionDtm = inspectionDtm;
        this.siteCode = siteCode;
        this.process = process;
        this.categoryId = categoryId;
        this.productId = productId;
        this.categoryName = categoryName;
        this.productName = productName;
        this.equipmentManufacturer = equipmentManufacturer;
        this.model = model;
        this.metricCode = metricCode;
        this.metricName = metricName;
        this.range = range;
        this.numReadings = numReadings;
        this.sequence_name = sequence_name;
        this.taskStep = taskStep;
        this.checked = checked;
    }

    /**
     * isCritical is a Boolean object and is unboxed only when the task is inside its window, so it
     * must be non-null for in-window tasks.
     */
    public static boolean isCriticalInWindow(TaskAndInstructionObject taskAndInstructionObject) {
        if (taskAndInstructionObject.isWithinTaskWindow() && taskAndInstructionObject.getCritical())
            return true;
        else
            return false;
    }

    /**
     * True when now is at or after endDtm shifted by BuildUtil.getVersionCode() through
     * TimeUtil.offsetDate, and strictly before endDtm itself. The local windowDuration holds that
     * version code, not the windowDuration field. A current time that fails to parse gives false.
     */
    public static boolean isWithinActiveWindow(TaskAndInstructionObject taskAndInstructionObject) {

        Date currentDtmGtm = null;
        Date endDtmGtm = null;

        try {
            currentDtmGtm = TimeUtil.getDateTimeFormat().parse(TimeUtil.getCurrentDateTime());
        } catch (ParseException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }

        try {
            endDtmGtm = TimeUtil.getDateTimeFormat().parse(taskAndInstructionObject.getEndDtm() + "00");
        } catch (ParseException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }

        int windowDuration = BuildUtil.getVersionCode();


        if (currentDtmGtm != null && currentDtmGtm.compareTo(TimeUtil.offsetDate(endDtmGtm,windowDuration)) >= 0 && currentDtmGtm.compareTo(endDtmGtm)
                < 0) {
            LogUtils.log("returning true");
            return true;
        } else {
            LogUtils.log("returning false");
            return false;
        }
    }

    /**
     * Task types B, Cr and H, and tasks with an empty batch number, show the bare description.
     * Other tasks get a bold batch line: description Clean with batch 7 becomes "Clean\nBatch: 7",
     * bold from index 5 to 14.
     */
    public CharSequence getDisplayDescription() {
        if (getTaskTypeCode().trim().equals("B") || getTaskTypeCode().trim().equals("Cr") || getBatchNumber().equals("") || getTaskTypeCode().trim().equals("H"))
            return taskDescription;
        else {


            String temp = "\nBatch: " + taskBatchNo;


            String str = taskDescription + "\nBatch: " + taskBatchNo;
            Spannable spanRange = new SpannableString(str);

            // indexOf finds the first occurrence, so if the description already contains the same
            // batch text, the bold span lands there and not on the appended line.
            int fromIdx = str.indexOf(temp);
            int toIdx = fromIdx + temp.length();

            spanRange.setSpan(new StyleSpan(Typeface.BOLD), fromIdx, toIdx,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            return spanRange;

        }
    }

    public int getTaskId() {
        return taskId;
    }

    public int getTaskScheduleNo() {
        return taskScheduleNo;
    }

    public int getTaskStep() {
        return taskStep;
    }

    public String getTaskTypeCode() {
        return taskTypeCode;
    }

    public String getTaskType() {
        return getTaskTypeCode();
    }

    public String getTaskName() {
        return taskDescription;
    }

    /**
     * Formats the device's current time with the TimeUtil format that the window checks use to
     * parse it back.
     */
    public String getCurrentTimestamp() {
        DateFormat df = TimeUtil.getDateTimeFormat();
        return df.format(new Date());
    }

    public String getUrl() {
        return url;
    }

    public boolean isAdhoc() {
        return isAdhoc;
    }

    /**
     * Only the NFC value is trimmed here; getAreaCode trims the stored code, so spaces around
     * either side do not stop a match.
     */
    public Boolean isAreaCodeMatch(String areaCodeFromNFC) {

        return getAreaCode().equals(areaCodeFromNFC.trim());
    }

    /**
     * Adhoc tasks skip the status and local-flag test but must still be inside the task window: an
     * in-window adhoc task with status S is pending, while a P task flagged as performed on the
     * device is not.
     */
    public boolean isPending() {
        return (isAdhoc || ((taskStatusCode.equals("P") || taskStatusCode.equals("A")) && !isLocallyFlaggedAsPerformed)) && isWithinTaskWindow();
    }

    /**
     * inspectionTypeCode must be non-null. A type of N rules the task out whatever its status, and
     * the span closes at inspectByDtm, not at endDtm.
     */
    public boolean isPendingVerification() {
        return (taskStatusCode.equals("I") || (isLocallyFlaggedAsPerformed)) && !isLocallyFlaggedAsVerified && !inspectionTypeCode.equals("N") && isWithinInspectionWindow();
    }

    /**
     * Parses with a yyyy-MM-dd pattern; DateFormat.parse(String) stops once the pattern is
     * satisfied, so only a leading date part counts and the end day is inclusive. One try covers
     * all three parses, so a failure leaves the later dates null; a current time that fails to
     * parse gives false.
     */
    public Boolean isDueToday() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDtmGtm = null;
        Date endDtmGtm = null;
        Date startDtmGtm = null;
        try {
            currentDtmGtm = df.parse(getCurrentTimestamp());
            endDtmGtm = df.parse(getEndDtm() + "00");
            startDtmGtm = df.parse(getScheduledDtm()+ "00");
        } catch (ParseException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }

        if (currentDtmGtm != null && currentDtmGtm.compareTo(startDtmGtm) >= 0 && currentDtmGtm.compareTo(endDtmGtm) <= 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Half-open window from scheduledDtm to endDtm: with a start of 08:00 and an end of 10:00,
     * 08:00 is inside and 10:00 is not, unlike the inclusive end day in isDueToday.
     */
    public Boolean isWithinTaskWindow() {
        DateFormat df = TimeUtil.getDateTimeFormat();
        Date currentDtmGtm = null;
        Date endDtmGtm = null;
        Date startDtmGtm = null;
        try {
            currentDtmGtm = df.parse(getCurrentTimestamp());
            endDtmGtm = df.parse(getEndDtm() + "00");
            startDtmGtm = df.parse(getScheduledDtm()+ "00");
        } catch (ParseException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }

        if (currentDtmGtm != null && currentDtmGtm.compareTo(startDtmGtm) >= 0 && currentDtmGtm.compareTo(endDtmGtm) < 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The same half-open test as isWithinTaskWindow, but it closes at inspectByDtm.
     */
    public Boolean isWithinInspectionWindow() {
        DateFormat df = TimeUtil.getDateTimeFormat();
        Date currentDtmGtm = null;
        Date inspectByDtmGtm = null;
        Date startDtmGtm = null;
        try {
            currentDtmGtm = df.parse(getCurrentTimestamp());
            inspectByDtmGtm = df.parse(getInspectByDtm()+ "00");
            startDtmGtm = df.parse(getScheduledDtm()+ "00");
        } catch (ParseException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }

        if (currentDtmGtm != null && currentDtmGtm.compareTo(startDtmGtm) >= 0 && currentDtmGtm.compareTo(inspectByDtmGtm) < 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Not performed yet (status P or A, no local flag) while its window has already ended: now is
     * at or after endDtm. The server keeps such rows for 12 hours after their end.
     */
    public boolean isOverdue() {
        // A parse failure on either time makes the task count as not overdue.
        try {
            DateFormat df = TimeUtil.getDateTimeFormat();
            return (taskStatusCode.equals("P") || taskStatusCode.equals("A")) && !isLocallyFlaggedAsPerformed
                    && df.parse(getCurrentTimestamp()).compareTo(df.parse(getEndDtm() + "00")) >= 0;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Pending, and its window opened less than BuildUtil.getVersionCode() minutes ago: the same
     * length isWithinActiveWindow uses for the end of the window.
     */
    public boolean isNew() {
        try {
            Date start = TimeUtil.getDateTimeFormat().parse(getScheduledDtm() + "00");
            // 60000L makes the minutes-to-milliseconds product long arithmetic, so it cannot
            // overflow int; for example, 30 gives 1,800,000 ms after the scheduled start.
            return isPending() && new Date().getTime() < start.getTime() + BuildUtil.getVersionCode() * 60000L;
        } catch (ParseException e) {
            return false;
        }
    }

    public boolean isFlaggedAsPerformed() {
        return isLocallyFlaggedAsPerformed;
    }

    public boolean isFlaggedAsVerified() {
        return isLocallyFlaggedAsVerified;
    }

    public boolean isCompleted() {
        return !!(isLocallyFlaggedAsPerformed || taskStatusCode.equals("S") || taskStatusCode.equals("F") || taskStatusCode.equals("I"));
    }

    /**
     * Compares five fields; scheduledDtm, areaCode and siteCode must be non-null on this object
     * because equals is called on them.
     */
    public boolean isSameTask(TaskAndInstructionObject taskAndInstructionObject) {
        return this.taskId == taskAndInstructionObject.taskId && this.scheduledDtm.equals(taskAndInstructionObject.scheduledDtm) &&
                this.areaCode.equals(taskAndInstructionObject.areaCode) && this.siteCode.equals(taskAndInstructionObject.siteCode) &&
                this.taskScheduleNo == taskAndInstructionObject.taskScheduleNo;
    }

    /**
     * Unboxes isDueToday's result, which is always a boxed true or false and never null.
     */
    public boolean isDueTodayCheck() {
        return isDueToday();
    }

    public void setChecked(boolean p) {
        checked = p;
    }

    public void setFlaggedAsPerformed(boolean flag) {
        this.isLocallyFlaggedAsPerformed = flag;
    }

    public void setFlaggedAsVerified(boolean flag) {
        this.isLocallyFlaggedAsVerified = flag;
    }

    /**
     * Trims on every call, so callers never see surrounding spaces; a null areaCode throws here.
     */
    public String getAreaCode() {
        return areaCode.trim();
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getEndDtm() {
        return endDtm;
    }

    public String getEquipmentManufacturer() {
        return equipmentManufacturer;
    }

    public String getInspectByDtm() {
        return inspectByDtm;
    }

    public String getInstructions() {
        return instructions;
    }

    /**
     * Adds taskId to scheduledDtm's hash; isSameTask compares both, so two objects it treats as
     * the same get equal hashes.
     */
    @Override
    public int hashCode() {
        return taskId + scheduledDtm.hashCode();
    }

    public Boolean getCritical() {
        return isCritical;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getModel() {
        return model;
    }

    public String getNegativeOutcome() {
        return negativeOutcome;
    }

    public int getNumReadings() {
        return numReadings;
    }

    public String getOutcome() {
        return outcome;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public String getProcess() {
        return process;
    }

    public String getProcessName() {
        return getProcess();
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }


    /**
     * Lists every field by reflection in short-prefix style, including the private status code and
     * both local flags.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public String getRange() {
        return range;
    }

    public String getScheduledDtm() {
        return scheduledDtm;
    }

    public String getSequenceName() {
        return sequence_name;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public String getBatchNumber() {
        return taskBatchNo;
    }
}
