/*
 * Loads every row of task_action_allowed_v into ActionTask values, with no filter and no
 * parameters.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.todays_checks.ActionTask;

import java.sql.SQLException;

// ObjectResultSet subclass for task_action_allowed_v
public class TaskActionRS extends ObjectResultSet<ActionTask> {

    public TaskActionRS() {
        super(
            "SELECT task_id, RTRIM(action_name), RTRIM(action_code), is_positive, is_negative " +
            "FROM task_action_allowed_v;"
        );
    }

    @Override
    public ActionTask mapRow(ResultSetWrapper rs) throws SQLException {
        // The SELECT lists is_positive before is_negative, but the constructor takes the negative
        // flag first, so column 5 is read before column 4. The final false is a fixed value.
        return new ActionTask(
            rs.readInt(1),
            rs.readString(2),
            rs.readString(3),
            rs.readBoolean(5), // is_negative
            rs.readBoolean(4), // is_positive
            false
        );
    }
}
