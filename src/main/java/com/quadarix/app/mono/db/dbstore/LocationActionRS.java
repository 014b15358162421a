/*
 * Caches the non-obsolete location actions for one site as AlertActionCode objects. getQuery loads
 * them from the view, and initialize marks column 4 (updated_dtm) so each load records the newest
 * timestamp. isFullReloadRequired later compares that timestamp against the base table to decide
 * whether a full reload is needed.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.equipment_management.AlertActionCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LocationActionRS extends SiteObjectRS<AlertActionCode> {
    @Override
    public AlertActionCode mapRow(ResultSetWrapper resultSetWrapper) throws SQLException {
        // Only the first three columns are mapped. Column 4 is consumed by the base class through
        // setOltpColUpdatedDateTime.
        return new AlertActionCode(
                resultSetWrapper.readString(1),
                resultSetWrapper.readString(2),
                resultSetWrapper.readInt(3)
        );
    }

    @Override
    public boolean isFullReloadRequired(Connection c) throws SQLException {
        // The first load is always full and sets latestDateTime through reset. It stays empty only
        // when no row had an updated_dtm, and in that case a full reload is forced.
        if (latestDateTime.isEmpty()) {
            return true;
        } else {
            PreparedStatement pstmt = null;
            try {
                // Asks whether any row for this site, obsolete or not, changed after the cached
                // timestamp. The string is cast to TIMESTAMPTZ in SQL.
                pstmt = c.prepareStatement(
                        "SELECT EXISTS (" +
                                "SELECT 1 FROM location_action WHERE site_code = ? AND updated_dtm > ?::TIMESTAMPTZ" +
                                ")"
                );
                pstmt.setString(1, siteCode);
                pstmt.setString(2, latestDateTime);
                ResultSetWrapper r = new ResultSetWrapper(pstmt.executeQuery());
                // EXISTS always yields one row, so this default applies only if the result set is
                // unexpectedly empty.
                boolean fullReloadRequired = true; // Assume a full reload is required, unless proven otherwise
                if (r.next()) {
                    fullReloadRequired = r.readBoolean(1);
                }
                return fullReloadRequired;
            } catch (Exception ex) {
                // Any failure, including a failed query, reports no reload needed. load then moves
                // on to its merge check instead of reloading.
                return false;
            } finally {
                if (pstmt != null) pstmt.close();
            }
        }
    }

    @Override
    protected void initialize() {
        // Must match the position of updated_dtm in getQuery. Moving that column without changing
        // this index would track the wrong value.
        setOltpColUpdatedDateTime(4);
    }

    @Override
    public String getQuery() {
        return
                "SELECT RTRIM(action_name), RTRIM(action_code), location_no, updated_dtm"
                        + " FROM location_action_v"
                        + " WHERE site_code = " + quoteLiteral(siteCode)
                        + " AND is_obsolete = FALSE";
    }

    private static String quoteLiteral(String value) {
        return "E'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
