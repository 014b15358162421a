/*
 * Loads every incident type, with no site filter, into IncidentTypeObject pairs of name and code.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.occurrences.IncidentTypeObject;

import java.sql.SQLException;

public class IncidentTypeRS extends ObjectResultSet<IncidentTypeObject> {

    public IncidentTypeRS() {
        super("SELECT RTRIM(name), RTRIM(incident_type_code) FROM incident_type;");
    }

    @Override
    public IncidentTypeObject mapRow(ResultSetWrapper resultSetWrapper) throws SQLException {
        // The name comes first and the code second, matching the SELECT list rather than the
        // table's key order.
        return new IncidentTypeObject(
                resultSetWrapper.readString(1),
                resultSetWrapper.readString(2)
        );
    }
}
