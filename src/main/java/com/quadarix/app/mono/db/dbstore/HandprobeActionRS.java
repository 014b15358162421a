/*
 * Loads a site's non-obsolete hand-probe corrective actions from handprobe_action_v as
 * CorrectiveActionProbe items. A full reload is requested when the handprobe_action table has a
 * row for the site updated after the last seen updated_dtm. That column is registered as column 4.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionProbe;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class HandprobeActionRS extends SiteObjectRS<CorrectiveActionProbe> {
    public HandprobeActionRS() {
    }

    @Override
    public CorrectiveActionProbe mapRow(ResultSetWrapper rs) throws SQLException {
        // handprobe_no in column 3 is read as an int. Column 4 is fetched only for change tracking
        // and is not mapped.
        return new CorrectiveActionProbe(rs.readString(1), rs.readString(2), rs.readInt(3));
    }

    /**
     * Returns true when latestDateTime is empty and otherwise returns the EXISTS result. isUpdated
     * is seeded from the base class before the try, so a failed query returns the base answer
     * instead of false.
     */
    @Override
    public boolean isFullReloadRequired(Connection connection) throws SQLException {
        if (latestDateTime.isEmpty()) return true;
        PreparedStatement statement = null;
        boolean isUpdated = super.isFullReloadRequired(connection);
        try {
            statement = connection.prepareStatement("SELECT EXISTS " +
                    "(SELECT 1 FROM handprobe_action WHERE site_code = ? AND updated_dtm > ?::TIMESTAMPTZ)");
            statement.setString(1, siteCode);
            statement.setString(2, latestDateTime);
            ResultSetWrapper rs = new ResultSetWrapper(statement.executeQuery());
            if (rs.next()) {
                isUpdated = rs.readBoolean(1);
            }
        } catch (Exception e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
                }
            }
        }
        return isUpdated;
    }

    /**
     * Index 4 is updated_dtm in getQuery's SELECT list.
     */
    @Override
    protected void initialize() {
        setOltpColUpdatedDateTime(4);
    }

    @Override
    public String getQuery() {

        return "SELECT RTRIM(action_code), RTRIM(action_name), handprobe_no, updated_dtm FROM handprobe_action_v "
                + "WHERE site_code = '" + siteCode + "' AND is_obsolete = FALSE";
    }
}
