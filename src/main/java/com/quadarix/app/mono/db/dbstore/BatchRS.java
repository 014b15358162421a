/*
 * Loads every batch from batch_v into BatchObject items, with no site filter on either query. It
 * decides on a full reload by checking the batch table for rows updated after the last seen
 * updated_dtm. Column 5, updated_dtm, is the column registered in initialize for that tracking.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BatchRS extends SiteObjectRS<BatchObject> {
    @Override
    public BatchObject mapRow(ResultSetWrapper rs) throws SQLException {
        return new BatchObject(rs.readString(1), rs.readBoolean(2),
                rs.readString(3), rs.readString(4),
                rs.readString(5), rs.readString(6));
    }

    /**
     * Returns true when latestDateTime is empty and otherwise returns the EXISTS result. The base
     * answer is computed but is overwritten once the EXISTS row is read. An exception inside the
     * try, including one from the base call, returns false without logging.
     */
    @Override
    public boolean isFullReloadRequired(Connection connection) throws SQLException {
        if (latestDateTime.isEmpty()) return true;

        PreparedStatement statement = null;
        boolean isUpdated = false;

        try {
            statement = connection.prepareStatement("SELECT EXISTS " +
                    "(SELECT 1 FROM batch WHERE updated_dtm > ?::TIMESTAMPTZ)");
            statement.setString(1, latestDateTime);
            ResultSetWrapper rs = new ResultSetWrapper(statement.executeQuery());
            isUpdated = super.isFullReloadRequired(connection);
            if (rs.next()) {
                isUpdated = rs.readBoolean(1);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

        return isUpdated;
    }

    /**
     * Index 5 matches updated_dtm in getQuery's SELECT list. Keep the two in step if the columns
     * change.
     */
    @Override
    protected void initialize() {
        setOltpColUpdatedDateTime(5);
    }

    @Override
    public String getQuery() {
        return "SELECT batch_no, is_open, created_dtm, created_by, updated_dtm, updated_by FROM batch_v";
    }
}
