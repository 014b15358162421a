/*
 * Loads a site's areas from area_v as AreaObjectPrime items built from code and name. It requests
 * a full reload when the area table has a row for the site updated after the last seen
 * updated_dtm. Column 3, updated_dtm, is registered in initialize as the change-tracking column.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.todays_checks.AreaObjectPrime;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AreaPrimeRS extends SiteObjectRS<AreaObjectPrime> {
    public AreaPrimeRS() {
    }
    @Override
    public AreaObjectPrime mapRow(ResultSetWrapper rs) throws SQLException {
        return new AreaObjectPrime(rs.readString(1), rs.readString(2));
    }
    /**
     * Returns true when latestDateTime is empty, which means nothing has been recorded yet.
     * Otherwise it returns the EXISTS result; the base answer is assigned first but is overwritten
     * by the single row that SELECT EXISTS returns.
     */
    @Override
    public boolean isFullReloadRequired(Connection connection) throws SQLException {
        if (latestDateTime.isEmpty()) return true;
        PreparedStatement statement = null;
        boolean isUpdated = false;

        try {
            statement = connection.prepareStatement("SELECT EXISTS " +
                    "(SELECT 1 FROM area WHERE site_code = ? AND updated_dtm > ?::TIMESTAMPTZ)");
            statement.setString(1, siteCode);
            statement.setString(2, latestDateTime);
            ResultSetWrapper rs = new ResultSetWrapper(statement.executeQuery());
            isUpdated = super.isFullReloadRequired(connection);
            if (rs.next()) {
                isUpdated=  rs.readBoolean(1);

            }
            LogUtils.logWithTag("ResultSet value: ", " "+ isUpdated);
        } catch (Exception e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            // A failed check counts as "no change", so the cached areas stay as they are.
            return false;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    LogUtils.logWithTag("SQL exception: ",String.valueOf(e.getMessage()));
                }
            }
        }
        return  isUpdated;
    }
    /**
     * Column 3 of getQuery is updated_dtm. mapRow reads only columns 1 and 2.
     */
    @Override
    protected void initialize() {
        setOltpColUpdatedDateTime(3);
    }
    @Override
    public String getQuery() {

        return "SELECT area_code, name, updated_dtm FROM area_v WHERE site_code = '" + siteCode + "'";

    }
}
