/*
 * Loads the latest sensor readings for the current site from sensor_reading_latest_v into
 * SensorReading values, ordered by location number. Only the four sensor type codes in the IN list
 * are included. The site comes from the siteCode set through SiteObjectRS.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.equipment_management.SensorReading;

import java.sql.SQLException;

public class SensorRS extends SiteObjectRS<SensorReading> {

    @Override
    public SensorReading mapRow(ResultSetWrapper resultSetWrapper) throws SQLException {
        // Value, limits, reading time and status arrive as strings. Only column 8 (is_timed_out)
        // is read as a boolean and column 9 (location_no) as an int, matching the SELECT order.
        return new SensorReading(
            resultSetWrapper.readString(1),
            resultSetWrapper.readString(2),
            resultSetWrapper.readString(3),
            resultSetWrapper.readString(4),
            resultSetWrapper.readString(5),
            resultSetWrapper.readString(6),
            resultSetWrapper.readString(7),
            resultSetWrapper.readBoolean(8),
                resultSetWrapper.readInt(9),
                resultSetWrapper.readString(10)
        );
    }

    @Override
    public String getQuery() {
        return "SELECT value, RTRIM(location_name), RTRIM(area_name), lower_limit, upper_limit," +
                " reading_dtm, RTRIM(status_type_code), is_timed_out, location_no, RTRIM(sensor_name) " +
                "FROM sensor_reading_latest_v " +
                "WHERE sensor_type_code IN ('TA', 'TW', 'TP', 'RH') " +
                "AND site_code='" + this.siteCode + "' " +
                "ORDER BY location_no;";
    }
}
