/*
 * Lists a site's current alarms from alarm_current_v, newest reading first, and maps each row to a
 * SensorReading2 stamped with the inherited siteCode rather than a queried column.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.equipment_management.SensorReading2;

import java.sql.SQLException;

public class AlarmCurrentRS extends SiteObjectRS<SensorReading2> {
    /**
     * Twelve columns are read in SELECT order; column 5, location_no, is read as an int and the
     * last constructor argument is always an empty string.
     */
    @Override
    public SensorReading2 mapRow(ResultSetWrapper rs) throws SQLException {
        return new SensorReading2(siteCode, rs.readString(1), rs.readString(2), rs.readString(3),
                rs.readString(4), rs.readInt(5), rs.readString(6), rs.readString(7),
                rs.readString(8), rs.readString(9), rs.readString(10), rs.readString(11), rs.readString(12),"");
    }

    @Override
    public String getQuery() {
        return "SELECT RTRIM(description), peak_value, reading_dtm, latest_reading_dtm, location_no, " +
                "sensor_no, RTRIM(location_name), RTRIM(area_name), RTRIM(sensor_name), RTRIM(ack_user_full_name), " +
                "RTRIM(action_user_full_name),RTRIM(mu_symbol) FROM alarm_current_v WHERE site_code='" + siteCode + "' ORDER BY reading_dtm DESC";
    }
}
