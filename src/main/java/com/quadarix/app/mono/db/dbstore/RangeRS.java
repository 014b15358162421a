/*
 * Loads every non-obsolete process range from range_v into ProcessObject values, ordered by
 * process. The query is fixed at construction, so the only per-row work is reading the five
 * columns in SELECT order.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.cooking_and_chilling.ProcessObject;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.SQLException;

public class RangeRS extends ObjectResultSet<ProcessObject> {

    public RangeRS() {
        super(
            "SELECT RTRIM(process), RTRIM(metric_code), RTRIM(range), min, max " +
            "FROM range_v " +
            "WHERE is_obsolete = FALSE " +
            "ORDER BY process;"
        );
    }

    @Override
    public ProcessObject mapRow(ResultSetWrapper resultSetWrapper) throws SQLException {
        // min and max are read as strings, not numbers, and come after the process, metric code
        // and range name.
        return new ProcessObject(
                resultSetWrapper.readString(1),
                resultSetWrapper.readString(2),
                resultSetWrapper.readString(3),
                resultSetWrapper.readString(4),
                resultSetWrapper.readString(5)
        );
    }
}
