/*
 * Loads every qualification code and label from qual into TopicsObject values. Each object also
 * gets a false flag and an empty string that do not come from the row.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.start_training.TopicsObject;

import java.sql.SQLException;

public class TopicsRS extends ObjectResultSet<TopicsObject> {

    public TopicsRS() {
        super(
                "SELECT RTRIM(qual), RTRIM(label) " +
                        "FROM qual;"
        );
    }

    @Override
    public TopicsObject mapRow(ResultSetWrapper row) throws SQLException {
        return new TopicsObject(
                row.readString(1),
                row.readString(2),
                false,
                ""
        );
    }
}
