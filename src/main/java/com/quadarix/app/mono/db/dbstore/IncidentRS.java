/*
 * Loads the incidents for one site from incident_v into IncidentNewObject instances. The
 * site-filtered query and the positional mapping are its two parts.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.occurrences.IncidentNewObject;

import java.sql.SQLException;

public class IncidentRS extends SiteObjectRS<IncidentNewObject> {
    @Override
    public IncidentNewObject mapRow(ResultSetWrapper r) throws SQLException {

        // All eight columns are read as strings, including closed_by and both timestamps. The
        // argument order must match the SELECT list.
        return new IncidentNewObject(
                r.readString(1),
                r.readString(2),
                r.readString(3),
                r.readString(4),
                r.readString(5),
                r.readString(6),
                r.readString(7),
                r.readString(8)
        );
    }

    @Override
    public String getQuery() {
        // Text columns are RTRIMmed to strip padding, while the timestamp columns and closed_by
        // are passed through unchanged.
        return
                "SELECT RTRIM(site_code), incident_dtm, RTRIM(incident_type_code), RTRIM(severity), RTRIM(summary), closed_by, updated_dtm, RTRIM(area_code)"
                        + "FROM incident_v "
                        + "WHERE site_code=" + quoteLiteral(siteCode) + ";";
    }

    /**
     * Wraps siteCode in an E'' literal, doubling backslashes and single quotes, so x'y becomes
     * E'x''y'.
     */
    private static String quoteLiteral(String value) {
        return "E'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }


}
