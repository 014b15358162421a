/*
 * Loads a site's non-obsolete hand-probe products from handprobe_product_v as ProductObject items.
 * It requests a full reload when the handprobe_product table has a row for the site updated after
 * the last seen updated_dtm, which is column 8. The reload check logs through android.util.Log.
 */
package com.quadarix.app.mono.db.dbstore;

import android.util.Log;

import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class HandprobeProductRS extends SiteObjectRS<ProductObject> {

    /**
     * Column 8, updated_dtm, is not passed to ProductObject. The sixth argument is always false,
     * and handprobe_no and batch_sample_size come from columns 6 and 7 as ints.
     */
    @Override
    public ProductObject mapRow(ResultSetWrapper rs) throws SQLException {
        return new ProductObject(rs.readInt(1), rs.readString(2), rs.readInt(3),
                rs.readString(4), rs.readString(5), false, rs.readInt(6), rs.readInt(7));
    }

    /**
     * Never consults the base class. It returns true when latestDateTime is empty or a newer
     * product row exists, and false when the EXISTS result is false or the query throws.
     */
    @Override
    public boolean isFullReloadRequired(Connection connection) throws SQLException {
        if (latestDateTime.isEmpty()) return true;

        PreparedStatement statement = null;
        // Starts as true, so a missing result row would still force a reload; SELECT EXISTS,
        // however, returns exactly one row.
        boolean isUpdated = true;

        try {
            statement = connection.prepareStatement("SELECT EXISTS " +
                    "(SELECT 1 FROM handprobe_product WHERE site_code = ? AND updated_dtm > ?::TIMESTAMPTZ)");
            statement.setString(1, siteCode);
            statement.setString(2, latestDateTime);
            ResultSetWrapper rs = new ResultSetWrapper(statement.executeQuery());
            if (rs.next()) {
                isUpdated = rs.readBoolean(1);
            }
            Log.d("check value: ", ""+ isUpdated);
        } catch (Exception e) {
            Log.e("Exception is ", String.valueOf(e.getMessage()));
            return false;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    Log.e("Exception is ", String.valueOf(e.getMessage()));
                }
            }
        }

        return isUpdated;
    }

    /**
     * Index 8 is hp.updated_dtm, the last column of getQuery.
     */
    @Override
    protected void initialize() {
        setOltpColUpdatedDateTime(8);
    }

    @Override
    public String getQuery() {
        return "SELECT hp.category_id, RTRIM(hp.product_name), hp.product_id, hp.lower_limit, hp.upper_limit," +
                " hp.handprobe_no, hp.batch_sample_size, hp.updated_dtm" +
                " FROM handprobe_product_v hp WHERE hp.site_code = '" + siteCode + "' AND hp.is_obsolete = FALSE";
    }
}
