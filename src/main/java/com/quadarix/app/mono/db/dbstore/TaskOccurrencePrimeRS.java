/*
 * Keeps an in-memory list of one site's task occurrences and refreshes it incrementally. The list
 * covers tasks scheduled up to 48 hours ahead whose later deadline passed no more than 12 hours
 * ago. A full load runs getQuery; afterwards isMergeRequired and getMergeQuery fetch only rows
 * updated or scheduled after the stored watermarks, and isFullReloadRequired watches task_schedule
 * for changes. onRow advances the scheduled-time watermark row by row, and changes made in the app
 * wait in localUpdates until mergeLocalUpdates applies them, either at once or after a load.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// ObjectResultSet subclass for task_occurrence_v
public class TaskOccurrencePrimeRS extends SiteObjectRS<TaskAndInstructionObject> {

    /**
     * Largest scheduled_dtm seen in loaded rows, compared as a string. It is the lower bound for
     * newly scheduled tasks in the merge checks, and both onReset and onClear empty it.
     */
    String latestScheduledTaskDateTime = "";
    /**
     * Watermark of this site's task_schedule changes. While it is empty, isFullReloadRequired
     * reports true and then stores MAX(updated_dtm).
     */
    String latestTaskScheduleUpdateDateTime = "";

    /**
     * Objects changed in the app that mergeLocalUpdates copies onto matching rows of the list.
     */
    List<TaskAndInstructionObject> localUpdates = new ArrayList<>();

    /**
     * Every list row for which isSameTask matches a local update gets that update's performed and
     * verified flags raised; flags are only set here, never cleared. localUpdates is then replaced
     * by the updates that matched, one entry per match. Example: of two stored updates, one
     * matching a row and one matching none, one entry remains and is applied again on later
     * merges.
     */
    protected void mergeLocalUpdates() {
        logDebug("[ mergeLocalUpdates ] merging " + this.localUpdates.size() + " locally updated rows..");

        List<TaskAndInstructionObject> missingUpdates = new ArrayList<>();

        for (TaskAndInstructionObject localUpdate : localUpdates) {
            for (TaskAndInstructionObject instruction : this.list) {

                if (instruction.isSameTask(localUpdate)) {
                    logDebug("[ mergeLocalUpdates ] merging record " +
                        instruction.getTaskId() + "." +
                        instruction.getSiteCode() + "." +
                        instruction.getAreaCode() + "." +
                        instruction.getTaskScheduleNo() + "." +
                        instruction.getScheduledDtm()
                    );

                    if (localUpdate.isFlaggedAsPerformed()) {
                        instruction.setFlaggedAsPerformed(true);
                    }

                    if (localUpdate.isFlaggedAsVerified()) {
                        instruction.setFlaggedAsVerified(true);
                    }

                    missingUpdates.add(localUpdate);
                }
            }
        }
        localUpdates = missingUpdates;
    }

    @Override
    public TaskAndInstructionObject mapRow(ResultSetWrapper row) throws SQLException {
        // Columns are read in SELECT order, except that column 25 (inspection_dtm) is skipped and
        // the site code comes from the siteCode field. Any change to buildSelectQuery must keep
        // these indexes, the keys in initialize and the updated column 26 aligned.
        return new TaskAndInstructionObject(
                row.readInt(1),  // task_id
                row.readInt(2),  // task_schedule_no
                row.readString(3), // procedure_code
                row.readString(4), // procedure_name
                row.readString(5), // task_description
                row.readString(6), // task_type_code
                row.readString(7), // scheduled_dtm
                row.readString(8), // window_duration
                row.readString(9), // task_status_code
                row.readString(10), // instructions
                row.readString(11), // end_dtm
                row.readString(12), // outcome positive label
                row.readBoolean(13), // isCritical
                row.readString(14), // task_url
                row.readString(15), // area_code
                row.readString(16), // outcome_negative_label
                row.readBoolean(17), // isAdhocTask
                row.readString(18), // task_batch_no
                row.readString(19), // inspection_type_code
                row.readString(20), // work_outcome_label
                row.readString(21), // work_dtm
                row.readString(22), // work_user_full_name
                row.readString(23), // work_comment
                row.readString(24), // inspect_by_dtm
                row.readString(26), // updated_dtm
                this.siteCode,
                row.readString(27), // process
                row.readInt(28),    // product id
                row.readInt(29),    // category id
                row.readString(30), // category name
                row.readString(31), // product name
                row.readString(32), // equipment_manufacturer
                row.readString(33), // equipment_model
                row.readString(34), // metric_code
                row.readString(35), // metric_name
                row.readString(36), // range
                row.readInt(37),    // num_readings
                row.readString(38), // sequence_name
                row.readInt(39),    // task_step
                false
        );
    }

    /**
     * Builds the base query in pieces that must stay in column order. It keeps tasks scheduled no
     * more than 48 hours ahead whose later of end_dtm and inspect_by_dtm is no more than 12 hours
     * past. Example: a task ending 10:00 with inspection due 14:00 stays until 02:00 the next day.
     * There is no trailing semicolon, so getMergeQuery can append conditions.
     */
    public String buildSelectQuery() {

        String query =
            "SELECT t.task_id, t.task_schedule_no, RTRIM(t.procedure_code), RTRIM(t.procedure_name), " +
            "RTRIM(t.task_description), RTRIM(t.task_type_code), t.scheduled_dtm, t.window_duration, " +
            "RTRIM(t.task_status_code), RTRIM(t.instructions), "
        ;

        query +=
            "t.end_dtm, RTRIM(t.outcome_positive_label), t.is_critical, RTRIM(t.task_url), " +
            "RTRIM(t.area_code), RTRIM(t.outcome_negative_label), t.is_adhoc, "
        ;

        query += "t.task_batch_no, ";

        query +=
            "RTRIM(t.inspection_type_code), RTRIM(t.work_outcome_label), t.work_dtm, RTRIM(t.work_user_full_name), " +
            "RTRIM(t.work_comment), t.inspect_by_dtm, t.inspection_dtm, t.updated_dtm, "
        ;

        query +=
                "t.process, t.product_id, t.category_id, t.category_name, t.product_name, t.equipment_manufacturer, " +
                "t.equipment_model, t.metric_code, t.metric_name, t.range, t.num_readings, t.sequence_name, t.task_step "
        ;

        query +=
            "FROM task_occurrence_v t " +
            "WHERE t.site_code = '" + this.siteCode + "' " +
            "AND t.scheduled_dtm <= now() + INTERVAL '48h' " +
            "AND GREATEST(t.end_dtm, t.inspect_by_dtm) >= now() - INTERVAL '12h'"
        ;

        return query;
    }

    /**
     * Records an object changed in the app. If isInProgress reports false, it is merged into the
     * list at once. Otherwise it waits in localUpdates until onPopulated merges it into the
     * freshly loaded rows.
     */
    public void storeLocallyUpdatedObject(TaskAndInstructionObject updatedObj) {
        logDebug("[ storeLocallyUpdatedObject ] storing record " +
                updatedObj.getTaskId() + "." +
                updatedObj.getSiteCode() + "." +
                updatedObj.getAreaCode() + "." +
                updatedObj.getTaskScheduleNo() + "." +
                updatedObj.getScheduledDtm()
        );

        this.localUpdates.add(updatedObj);

        // Check if Singleton is already loading
        if (!this.isInProgress()) {
            logDebug("[ storeLocallyUpdatedObject ] not loading, so merging immediately..");
            // Merge the local updates right now
            this.mergeLocalUpdates();
        }
        else {
            logDebug("[ storeLocallyUpdatedObject ] already loading, will merge when complete..");

            // The merging will happen when the singleton load is complete
        }
    }

    /**
     * Starts from the parent's isFullReloadRequired, not this class's override. It then asks
     * whether any row in the buildSelectQuery window was updated after latestDateTime or scheduled
     * after latestScheduledTaskDateTime, which is the condition getMergeQuery adds, here bound as
     * parameters cast to timestamptz. The query result replaces the starting value; if the query
     * throws, the error is logged and the parent's answer stands.
     */
    @Override
    public boolean isMergeRequired(Connection conn) throws SQLException {

        boolean hasUpdates = super.isFullReloadRequired(conn);

        String query =
            "SELECT EXISTS (SELECT 1 " +
            "FROM task_occurrence_v t " +
            "WHERE t.site_code = ? " +
            "AND t.scheduled_dtm <= now() + INTERVAL '48h' " +
            "AND GREATEST(t.end_dtm, t.inspect_by_dtm) >= now() - INTERVAL '12h' "
        ;

        query += "AND (t.updated_dtm > ?::TIMESTAMPTZ OR scheduled_dtm > ?::TIMESTAMPTZ)";

        query += ")";

        PreparedStatement stmnt = null;

        try {
            stmnt = conn.prepareStatement(query);
            stmnt.setString(1, siteCode);
            stmnt.setString(2, latestDateTime);
            stmnt.setString(3, latestScheduledTaskDateTime);

            ResultSetWrapper rs = new ResultSetWrapper(stmnt.executeQuery());

            if (rs.next()) {
                hasUpdates = rs.readBoolean(1);
            }
        }
        catch (Exception ex) {
            LogUtils.logWithTag("Exception is ", String.valueOf(ex.getMessage()));
        }
        finally {
            if (stmnt != null) {
                stmnt.close();
            }
        }

        return hasUpdates;
    }

    /**
     * Reports whether task_schedule changed for this site since the stored watermark, and when it
     * did, moves the watermark to MAX(updated_dtm), so later calls return false until another
     * change. An empty watermark counts as changed. Example: with watermark T1, a schedule updated
     * at T2 > T1 gives true and stores T2. If the EXISTS query returns no row, the result is true
     * and the watermark is left unchanged. An exception in either query returns false.
     */
    @Override
    public boolean isFullReloadRequired(Connection conn) throws SQLException {

        boolean fullReloadRequired = false;

        // Check if there are any task_schedule updates
        if (!this.latestTaskScheduleUpdateDateTime.isEmpty()) {
            PreparedStatement stmnt = null;

            try {
                stmnt = conn.prepareStatement(
                        "SELECT EXISTS (SELECT 1 FROM task_schedule WHERE site_code = ? AND updated_dtm > ?::TIMESTAMPTZ)"
                );
                stmnt.setString(1, siteCode);
                stmnt.setString(2, this.latestTaskScheduleUpdateDateTime);

                ResultSetWrapper rs = new ResultSetWrapper(stmnt.executeQuery());

                if (rs.next()) {
                    fullReloadRequired = rs.readBoolean(1);
                } else {
                    return true;
                }
            } catch (Exception ex) {
                return false;
            } finally {
                if (stmnt != null) {
                    stmnt.close();
                }
            }
        }
        else {

            // fullReload is required to get the latestTaskScheduleUpdateDateTime
            fullReloadRequired = true;
        }

        if (fullReloadRequired) {
            // Get latest updated date time
            PreparedStatement stmnt = null;

            try {
                stmnt = conn.prepareStatement(
                        "SELECT MAX(updated_dtm) FROM task_schedule WHERE site_code = ?"
                );
                stmnt.setString(1, siteCode);

                ResultSetWrapper rs = new ResultSetWrapper(stmnt.executeQuery());

                if (rs.next()) {
                    latestTaskScheduleUpdateDateTime = rs.readString(1);
                }
            } catch (Exception ex) {
                return false;
            } finally {
                if (stmnt != null) {
                    stmnt.close();
                }
            }
        }

        return fullReloadRequired;
    }

    /**
     * The row key is task_id, area_code, task_schedule_no and scheduled_dtm, the same fields
     * logged for each local update, and column 26 is the updated time.
     */
    @Override
    protected void initialize() {
        // Columns in the order returned by buildSelectQuery
        this.addPrimaryKey(1);  // task_id
        this.addPrimaryKey(15); // area_code
        this.addPrimaryKey(2);  // task_schedule_no
        this.addPrimaryKey(7);  // scheduled_dtm

        this.setOltpColUpdatedDateTime(26); // updated_dtm
    }

    /**
     * Only the scheduled watermark is emptied here; the task_schedule watermark is kept, unlike in
     * onClear.
     */
    @Override
    protected void onReset() {
        this.latestScheduledTaskDateTime = "";
    }

    /**
     * Applies the local updates queued while the load ran.
     */
    @Override
    protected void onPopulated() {
        this.mergeLocalUpdates();
    }

    /**
     * Keeps the largest scheduled_dtm (column 7) seen. The comparison is on strings, so it tracks
     * the latest time only while all values share one fixed format.
     */
    @Override
    protected void onRow(ResultSetWrapper row) throws SQLException {

        if (this.latestScheduledTaskDateTime.isEmpty() || this.latestScheduledTaskDateTime.compareTo(row.readString(7)) < 0) {
            log("[ onPreProcessRow ] found later scheduled date time " +
                    "(previous: " + this.latestScheduledTaskDateTime + " new: " +
                    row.readString(7) + ")"
            );
            this.latestScheduledTaskDateTime = row.readString(7);
        }
    }

    /**
     * Before the first load, this calls isFullReloadRequired only to store the task_schedule
     * watermark; the returned boolean is ignored.
     */
    @Override
    protected void beforeQuery(Connection conn, boolean successfulQuery) throws SQLException {

        if (!this.isLoaded()) {
            this.isFullReloadRequired(conn);
        }
    }

    /**
     * Empties both watermarks, so the next isFullReloadRequired reports true.
     */
    @Override
    protected void onClear() {
        this.latestScheduledTaskDateTime = "";
        this.latestTaskScheduleUpdateDateTime = "";
    }

    @Override
    public String getQuery() {
        return this.buildSelectQuery();
    }

    /**
     * Narrows the base query to rows updated after latestDateTime or scheduled after
     * latestScheduledTaskDateTime, with both values placed inline in quotes.
     */
    @Override
    public String getMergeQuery() {
        String query = this.buildSelectQuery() +
                " AND (t.updated_dtm > '" + this.latestDateTime +
                "' OR scheduled_dtm > '" + this.latestScheduledTaskDateTime + "')"
        ;

        return query;
    }
}
