/*
 * Loads a site's area tags from area_tag_v and maps each one to an AreaTagObject holding area
 * name, area code, rfid, tag code and a beacon flag.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.todays_checks.AreaTagObject;

import java.sql.SQLException;

public class AreaTagRS extends SiteObjectRS<AreaTagObject> {
    /**
     * Column 5, is_beacon, is read as a boolean; the other columns are read as strings in SELECT
     * order.
     */
    @Override
    public AreaTagObject mapRow(ResultSetWrapper rs) throws SQLException {
        return new AreaTagObject(rs.readString(1), rs.readString(2), rs.readString(3),
                rs.readString(4), rs.readBoolean(5));
    }

    @Override
    public String getQuery() {
        return "SELECT RTRIM(area_name), RTRIM(area_code), rfid, RTRIM(area_tag_code), is_beacon " +
                "FROM area_tag_v WHERE site_code='" + siteCode + "';";
    }
}
