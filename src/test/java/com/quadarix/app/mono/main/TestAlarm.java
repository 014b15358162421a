/*
 * Gives a test its own current alarm on the demo tenant's database: an area, a location, a sensor
 * and an alarm, all keyed on one location number. The constructor first calls close() to clear
 * rows left by an interrupted run with the same number, then inserts parents before children;
 * close() later deletes them in the reverse order. run() binds every parameter as a string and
 * lets the SQL cast it with ::int, with a null argument standing for the location number.
 * ackUser() reports who acknowledged the alarm.
 */
package com.quadarix.app.mono.main;

import com.quadarix.app.mono.host.TestHost;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** A test's own current alarm at a site of the demo tenant (its area, fridge, sensor and alarm), removed again on close. */
final class TestAlarm implements AutoCloseable {
    /**
     * Used as location_no in the location, sensor and alarm rows, and after a 'T' as the area code
     * and sensor number, e.g. 'T9101' for 9101.
     */
    private final int location;
    /**
     * One owner connection serves the inserts, ackUser() and every close().
     */
    private final Connection c;

    TestAlarm(String site, int location) throws SQLException {
        this.location = location;
        c = TestHost.owner("demo");
        // Deleting when no matching rows exist does nothing, so this is harmless on a clean
        // database.
        close();
        // Only the site is given, so run() pads the arguments and the second placeholder gets the
        // location number.
        run("INSERT INTO area (site_code, area_code, name) VALUES (?, 'T' || ?::int, 'Test area')", site);
        run("INSERT INTO location (location_no, site_code, area_code, name) VALUES (?::int, ?, 'T' || ?::int, 'Test fridge')", null, site, null);
        run("INSERT INTO sensor (sensor_no, location_no, sensor_type_code, name, lower_limit, upper_limit) VALUES ('T' || ?::int, ?::int, 'TA', 'Test probe', 0, 5)", null, null);
        // The alarm's reading time is now truncated to whole seconds, and its peak value of 9 lies
        // above the sensor's 0 to 5 limits.
        run("INSERT INTO alarm (site_code, location_no, sensor_no, reading_dtm, description, peak_value, latest_reading_dtm) "
                + "VALUES (?, ?::int, 'T' || ?::int, date_trunc('second', now()), 'Test alarm', 9, now())", site, null, null);
    }

    /** Each null argument stands for the location number. */
    private void run(String sql, String... args) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(sql)) {
            // A single argument is padded with a null so the two-placeholder area insert gets the
            // location too; any other call must pass exactly one argument per placeholder.
            if (args.length == 1) args = new String[]{args[0], null};
            // JDBC parameters count from 1, so argument i binds to placeholder i + 1.
            for (int i = 0; i < args.length; i++) p.setString(i + 1, args[i] == null ? Integer.toString(location) : args[i]);
            p.execute();
        }
    }

    /** The full name of the alarm's acknowledging user, or null. */
    String ackUser() throws SQLException {
        // Joins each acknowledgement to its alarm by alarm_id and to the acknowledging user by
        // user_id; only the first row's name is returned.
        ResultSet r = c.createStatement().executeQuery("SELECT u.full_name FROM alarm_acknowledgement k JOIN alarm USING (alarm_id) JOIN users u ON u.user_id = k.user_id WHERE location_no = " + location);
        return r.next() ? r.getString(1) : null;
    }

    @Override
    public void close() throws SQLException {
        // Children come before parents: acknowledgements, alarms, sensors, then locations, with
        // the area last; each fragment ends in an open parenthesis that the next line closes after
        // the number, e.g. "DELETE FROM alarm WHERE (location_no = 9101)".
        for (String t : new String[]{"alarm_acknowledgement WHERE alarm_id IN (SELECT alarm_id FROM alarm WHERE location_no = ", "alarm WHERE (location_no = ",
                "sensor WHERE (location_no = ", "location WHERE (location_no = "}) {
            c.createStatement().execute("DELETE FROM " + t + location + ")");
        }
        c.createStatement().execute("DELETE FROM area WHERE area_code = 'T" + location + "'");
    }
}
