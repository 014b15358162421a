/*
 * Lists a site's past alarms from alarm_past_v, newest reading first, and supports a full load or
 * a merge of rows changed since the inherited latestDateTime. A second timestamp, the latest
 * alarm_action created_dtm for the site, is kept in latestActionDateTime. beforeQuery seeds it
 * before the first load, isFullReloadRequired refreshes it when newer actions appear, and onClear
 * resets it. Column positions from baseQuery are shared by mapRow, initialize and the merge logic.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.equipment_management.SensorReading2;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AlarmPastRS extends SiteObjectRS<SensorReading2> {
    /**
     * Latest alarm_action created_dtm for the site, kept as text; an empty string means it is not
     * known yet.
     */
    String latestActionDateTime = "";

    @Override
    public SensorReading2 mapRow(ResultSetWrapper rs) throws SQLException {
        // column 1 (site_code) is not read; siteCode is used instead
        return new SensorReading2(siteCode, rs.readString(2), rs.readString(3),
                rs.readString(4), rs.readString(5), rs.readInt(6), rs.readString(7),
                rs.readString(8), rs.readString(9), rs.readString(10), rs.readString(11), rs.readString(12), rs.readString(13), "");
    }

    /**
     * Shared SELECT and site filter for getQuery and getMergeQuery. It ends with a space so
     * callers can append AND and ORDER BY clauses. Column 14, updated_dtm, is the column that
     * initialize registers.
     */
    protected String baseQuery() {
        return "SELECT RTRIM(site_code), RTRIM(description), peak_value, reading_dtm, latest_reading_dtm, " +
                "location_no, sensor_no, RTRIM(location_name), RTRIM(area_name), RTRIM(sensor_name), " +
                "RTRIM(ack_user_full_name), RTRIM(action_user_full_name), RTRIM(mu_symbol), updated_dtm FROM alarm_past_v " +
                "WHERE site_code='" + siteCode + "' ";
    }

    /**
     * Stores MAX(created_dtm) for the site in latestActionDateTime. MAX returns one row even when
     * the site has no actions, so rs.next() succeeds and the field takes whatever readString gives
     * for NULL. A query exception is logged and leaves the field unchanged.
     */
    protected void queryLatestActionDateTime(Connection connection) throws SQLException {
        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement("SELECT MAX(created_dtm) FROM alarm_action WHERE site_code = ?");
            statement.setString(1, siteCode);
            ResultSetWrapper rs = new ResultSetWrapper(statement.executeQuery());
            if (rs.next()) {
                latestActionDateTime = rs.readString(1);
                log("[ queryLatestActionDateTime ] latest action date time = " + latestActionDateTime);
            } else {
                log("[ queryLatestActionDateTime ] no data found");
            }
        } catch (Exception e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns true only when latestDateTime is set and the EXISTS query finds an alarm_past_v row
     * with a later updated_dtm. An empty latestDateTime, a missing row or a query exception all
     * yield false. The query is limited to 60 seconds.
     */
    @Override
    public boolean isMergeRequired(Connection connection) throws SQLException {
        // checks whether any past alarm was updated after the latest queried datetime
        if (!latestDateTime.isEmpty()) {
            PreparedStatement statement = null;

            try {
                statement = connection.prepareStatement("SELECT EXISTS " +
                        "(SELECT 1 FROM alarm_past_v WHERE updated_dtm > ?::TIMESTAMPTZ)");
                // The timestamp is bound as text and converted by ::TIMESTAMPTZ, so latestDateTime
                // must be a string PostgreSQL can parse as a timestamp.
                statement.setString(1, latestDateTime);
                statement.setQueryTimeout(60);
                ResultSetWrapper rs = new ResultSetWrapper(statement.executeQuery());
                if (rs.next()) {
                    return rs.readBoolean(1);
                }
            } catch (Exception e) {
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }

        return false;
    }

    /**
     * Once a reference datetime exists, the result is decided by alarm actions: true if the site
     * has an alarm_action created after it, otherwise false. The base class answer is returned
     * only when the EXISTS query yields no row or throws.
     */
    @Override
    public boolean isFullReloadRequired(Connection connection) throws SQLException {
        // in the event that the latest action datetime has not been set, use the last queried updated datetime value
        if (latestActionDateTime.isEmpty()) {
            latestActionDateTime = latestDateTime;
        }

        if (!latestActionDateTime.isEmpty()) {
            PreparedStatement statement = null;
            // The base answer is computed before the query so that it can still be returned if the
            // query fails.
            boolean fullReloadRequired = super.isFullReloadRequired(connection);

            try {
                statement = connection.prepareStatement("SELECT EXISTS " +
                        "(SELECT 1 FROM alarm_action " +
                        "WHERE site_code = ? AND created_dtm > ?::TIMESTAMPTZ)");
                statement.setString(1, siteCode);
                statement.setString(2, latestActionDateTime);
                ResultSetWrapper rs = new ResultSetWrapper(statement.executeQuery());
                if (rs.next()) {
                    if (rs.readBoolean(1)) {
                        // a newer alarm action exists: remember its datetime and require a full reload
                        queryLatestActionDateTime(connection);
                        fullReloadRequired = true;
                    } else {
                        // no newer alarm action, so no full reload is needed
                        fullReloadRequired = false;
                    }
                }
            } catch (Exception e) {
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }

            return fullReloadRequired;
        }

        // Reached only when latestActionDateTime and latestDateTime are both empty, such as before
        // anything has been loaded.
        return super.isFullReloadRequired(connection);
    }

    /**
     * These indexes point into baseQuery's SELECT list. Reordering its columns means updating
     * these indexes and mapRow together.
     */
    @Override
    protected void initialize() {
        addPrimaryKey(1); // site
        addPrimaryKey(6); // loc_no
        addPrimaryKey(7); // sensor_no
        addPrimaryKey(4); // reading_dtm

        // additional col to check to determine if this record should be refreshed in the device
        setOltpColUpdatedDateTime(14); // updated_dtm
    }

    /**
     * fullReload is ignored. The action datetime is fetched only while nothing is loaded, so later
     * loads keep the value that isFullReloadRequired maintains.
     */
    @Override
    protected void beforeQuery(Connection connection, boolean fullReload) throws SQLException {
        if (!isLoaded()) {
            // before the first load, remember the latest alarm action datetime
            queryLatestActionDateTime(connection);
        }
    }

    /**
     * After clearing, the next isFullReloadRequired falls back to latestDateTime until the action
     * datetime is queried again.
     */
    @Override
    protected void onClear() {
        latestActionDateTime = "";
    }

    @Override
    public String getQuery() {
        return baseQuery() + "ORDER BY reading_dtm DESC;";
    }

    /**
     * Returns the same columns as getQuery, narrowed to rows with updated_dtm after latestDateTime
     * and kept newest reading first, so merged rows follow the full-load order.
     */
    @Override
    public String getMergeQuery() {
        String query = baseQuery();

        if (latestDateTime != "") {
            query += "AND updated_dtm > '" + latestDateTime + "' ";
        }

        query += "ORDER BY reading_dtm DESC;";
        return query;
    }
}
