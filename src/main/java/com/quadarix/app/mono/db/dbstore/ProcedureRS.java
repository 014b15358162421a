/*
 * Loads every procedure name and its icon data into ProcedureObject instances using the default
 * query.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.todays_checks.ProcedureObject;

import java.sql.SQLException;

public class ProcedureRS extends ObjectResultSet<ProcedureObject> {

    public ProcedureRS() {
        super("SELECT RTRIM(name), icon_data FROM procedure_v;");
    }

    @Override
    public ProcedureObject mapRow(ResultSetWrapper resultSetWrapper) throws SQLException {
        // A null icon_data is replaced with an empty string, so ProcedureObject always receives a
        // non-null icon. The third argument is always an empty string.
        if (resultSetWrapper.readString(2) != null){ // if the icon_data from database is not null
            return new ProcedureObject(
                    resultSetWrapper.readString(1),
                    resultSetWrapper.readString(2),
                    ""
            );
        } else {
            return new ProcedureObject(
                    resultSetWrapper.readString(1),
                    "",
                    ""
            );
        }
    }
}
