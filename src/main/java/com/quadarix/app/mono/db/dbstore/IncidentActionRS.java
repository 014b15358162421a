/*
 * Loads every containment_action row, with no site filter, into IncidentAction objects using the
 * default query passed to the base constructor.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.occurrences.IncidentAction;

import java.sql.SQLException;

public class IncidentActionRS extends ObjectResultSet<IncidentAction> {

    public IncidentActionRS() {
        super("SELECT containment_action, RTRIM(name),is_obsolete, updated_dtm FROM containment_action;");
    }

    @Override
    protected IncidentAction mapRow(ResultSetWrapper resultSetWrapper) throws SQLException {
        // Column 3 (is_obsolete) is read as a boolean. Obsolete rows are still loaded, and
        // updated_dtm is kept as a string.
        return new IncidentAction(
                resultSetWrapper.readString(1),
                resultSetWrapper.readString(2),
                resultSetWrapper.readBoolean(3),
                resultSetWrapper.readString(4)
        );
    }
}
