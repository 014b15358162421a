/*
 * Generic result set that turns each row of a fixed query into one string, taken from the column
 * index given at construction. RejectReasonRS and SeverityRS use it with column 1.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.SQLException;

public class StringRS extends ObjectResultSet<String> {

    /**
     * 1-based JDBC column index that mapRow reads.
     */
    int col;

    public StringRS(String query, int col) {
        super(query);
        this.col = col;
    }

    @Override
    public String mapRow(ResultSetWrapper row) throws SQLException {
        return row.readString(this.col);
    }
}
