/*
 * Loads today's hand-probe readings for one site and turns each row into a
 * ReportHandprobeReadingObject. getQuery supplies the SQL that the inherited load path runs, and
 * mapRow converts each returned row by column position.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.management.daily_diary.ReportHandprobeReadingObject;

import java.sql.SQLException;

public class HandprobeReadingRS extends SiteObjectRS<ReportHandprobeReadingObject> {
    @Override // Provide a method to map a row of data to an object
    public ReportHandprobeReadingObject mapRow(ResultSetWrapper r) throws SQLException {
        // Argument order follows the SELECT list. Column 10 (out_of_range) is read as a boolean,
        // and the other ten columns, including value and both limits, are read as strings.
        return new ReportHandprobeReadingObject(
                r.readString(1),
                r.readString(2),
                r.readString(3),
                r.readString(4),
                r.readString(5),
                r.readString(6),
                r.readString(7),
                r.readString(8),
                r.readString(9),
                r.readBoolean(10),
                r.readString(11)
        );
    }

    @Override
    public String getQuery() {
        // current_date::timestamp is midnight today, so only readings taken after it are returned,
        // oldest first.
        return
                "SELECT "
                        + "RTRIM(product_name), "
                        + "RTRIM(process), "
                        + "value, "
                        + "RTRIM(category_name), "
                        + "product_lower_limit, "
                        + "product_upper_limit, "
                        + "RTRIM(user_full_name), "
                        + "reading_dtm, "
                        + " RTRIM(action_description), "
                        + "out_of_range, "
                        + "range "
                        + "FROM handprobe_reading_v "
                        + "WHERE site_code=" + quoteLiteral(siteCode) + " AND reading_dtm>current_date::timestamp order by reading_dtm";
    }

    /**
     * Doubles backslashes and single quotes inside a PostgreSQL E'' literal, so a'b becomes
     * E'a''b'. A null siteCode becomes E'null'.
     */
    private static String quoteLiteral(String value) {
        return "E'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
