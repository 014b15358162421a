/*
 * Builds the query for the latest reading of each matching sensor at one site, ordered by location
 * number, and maps each row to a SensorReading by column position.
 */
package com.quadarix.app.mono.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.db.dbstore.SiteObjectRS;
import com.quadarix.app.mono.equipment_management.SensorReading;

import java.sql.SQLException;

/**
 * Loads the latest {@link SensorReading} records of the site's sensors of types TA, TW, TP and RH
 */
public class SensorRS extends SiteObjectRS<SensorReading> {

    @Override
    public String getQuery() {
        return "SELECT value, RTRIM(location_name), RTRIM(area_name), lower_limit, upper_limit, reading_dtm, RTRIM(status_type_code), is_timed_out, location_no, RTRIM(sensor_name) " +
                "FROM sensor_reading_latest_v " +
                "WHERE sensor_type_code IN ('TA', 'TW', 'TP', 'RH') " +

                "AND site_code='" + getSiteCode() + "' " +
                "ORDER BY location_no;";

    }

    @Override
    public SensorReading mapRow(ResultSetWrapper rs) throws SQLException {
        // Columns follow the SELECT order. is_timed_out is read as a boolean and location_no as an
        // int, while the value, both limits and the reading time stay strings.
        return new SensorReading(rs.readString(1),
                rs.readString(2),
                rs.readString(3),
                rs.readString(4),
                rs.readString(5),
                rs.readString(6),
                rs.readString(7),
                rs.readBoolean(8),
                rs.readInt(9),
                rs.readString(10));
    }
}
