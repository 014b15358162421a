/*
 * Lists a site's non-obsolete areas as AreaIncidentObject items, excluding the area codes OP, CL,
 * CS, RF and OC.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.occurrences.AreaIncidentObject;

import java.sql.SQLException;

public class AreaRS extends SiteObjectRS<AreaIncidentObject> {
    /**
     * The name comes before the code in both the SELECT list and the constructor call.
     */
    @Override
    public AreaIncidentObject mapRow(ResultSetWrapper rs) throws SQLException {
        return new AreaIncidentObject(rs.readString(1), rs.readString(2));
    }

    @Override
    public String getQuery() {
        return "SELECT RTRIM(name), RTRIM(area_code) FROM area WHERE " +
                "site_code = '" + siteCode + "' AND area_code <> 'OP' AND area_code <> 'CL' " +
                "AND area_code <> 'CS' AND area_code <> 'RF'" +
                " AND area_code <> 'OC' AND is_obsolete = FALSE;";
    }
}
