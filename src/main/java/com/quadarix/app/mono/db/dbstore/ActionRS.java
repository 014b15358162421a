/*
 * Loads the actions whose action_type_code is 'C' from action_v and maps each row to an
 * ActionObject.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.management.probe_management.ActionObject;

import java.sql.SQLException;

public class ActionRS extends ObjectResultSet<ActionObject> {
    public ActionRS() {
        super("SELECT RTRIM(action_code), RTRIM(description), RTRIM(short_name) FROM action_v WHERE action_type_code = 'C';");
    }

    /**
     * Columns 1 to 3 (code, description, short name) are passed to ActionObject positionally, so
     * the SELECT order must match the constructor order.
     */
    @Override
    protected ActionObject mapRow(ResultSetWrapper rs) throws SQLException {
        return new ActionObject(rs.readString(1), rs.readString(2), rs.readString(3));
    }
}
