/*
 * Counts the current site's OP-area task occurrences in task_occurrence_current_v that have a
 * work_success value, producing a single Integer.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.SQLException;

public class WorkSuccessCountRS extends SiteObjectRS<Integer> {

    @Override
    public Integer mapRow(ResultSetWrapper row) throws SQLException {
        // COUNT always returns one row, so the list holds exactly one value, which is 0 when
        // nothing matches.
        return row.readInt(1);
    }

    @Override
    public String getQuery() {
        return "SELECT COUNT (work_success) " +
                "FROM task_occurrence_current_v " +
                "WHERE site_code = '" + this.siteCode + "' AND area_code = 'OP' AND work_success IS NOT NULL;";
    }
}
