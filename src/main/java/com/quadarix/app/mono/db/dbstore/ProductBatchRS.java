/*
 * Caches the product batches for one site as ProductBatchObject instances. getQuery loads from
 * site_product_batch_v, and initialize marks column 11 (updated_dtm) so each load records the
 * newest timestamp. On later loads, isFullReloadRequired checks site_product_batch for newer rows
 * to decide whether to reload everything.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ProductBatchRS extends SiteObjectRS<ProductBatchObject> {
    @Override
    public ProductBatchObject mapRow(ResultSetWrapper r) throws SQLException {
        // Column 7 (shelf_life_minutes) goes to shelfLifeMinutes and column 8 to
        // batch_sample_size, following the constructor's order rather than the field order.
        return new ProductBatchObject(
                r.readInt(1),
                r.readString(2),
                r.readInt(3),
                r.readString(4),
                r.readBoolean(5),
                r.readString(6),
                r.readInt(7),
                r.readInt(8),
                r.readString(9),
                r.readString(10),
                r.readString(11),
                r.readString(12)
        );
    }

    @Override
    public boolean isFullReloadRequired(Connection c) throws SQLException {
        // An empty latestDateTime means no row supplied an updated_dtm, so a full reload is
        // forced.
        if (latestDateTime.isEmpty()) {
            return true;
        } else {
            PreparedStatement pstmt = null;
            try {
                // This check has no site_code filter. A batch changed at any site after the cached
                // timestamp triggers a full reload of this site's list.
                pstmt = c.prepareStatement(
                        "SELECT EXISTS (" +
                                "SELECT 1 FROM site_product_batch WHERE updated_dtm > ?::TIMESTAMPTZ" +
                                ")"
                );
                pstmt.setString(1, latestDateTime);
                ResultSetWrapper r = new ResultSetWrapper(pstmt.executeQuery());
                // Starts from the base answer, which is false. The EXISTS row then replaces it.
                boolean fullReloadRequired = super.isFullReloadRequired(c);
                if (r.next()) {
                    fullReloadRequired = r.readBoolean(1);
                }
                return fullReloadRequired;
            } catch (Exception ex) {
                // Any exception reports no reload needed, so load continues to its merge check.
                return false;
            } finally {
                // A close failure is only logged, so it cannot replace the return value.
                if (pstmt != null) try {
                    pstmt.close();
                } catch (SQLException throwables) {
                    LogUtils.logWithTag("Exception is ", String.valueOf(throwables.getMessage()));
                }
            }
        }
    }

    @Override
    protected void initialize() {
        // Must stay equal to the position of updated_dtm in getQuery's column list.
        setOltpColUpdatedDateTime(11);
    }

    @Override
    public String getQuery() {
        // EXTRACT(EPOCH) returns the interval in seconds and dividing by 60 gives minutes. For
        // example, a 2-hour shelf life gives 7200 / 60 = 120.
        return
                "SELECT category_id, product_name, product_id, batch_no, is_open, category_name, "
                        + "(SELECT EXTRACT(EPOCH FROM shelf_life) / 60)::INT shelf_life_minutes, "
                        + "batch_sample_size, created_dtm, created_by, updated_dtm, updated_by "
                        + "FROM site_product_batch_v "
                        + "WHERE site_code=" + quoteLiteral(siteCode) + ";";
    }

    /**
     * Doubles backslashes and single quotes inside an E'' literal. A null siteCode becomes
     * E'null'.
     */
    private static String quoteLiteral(String value) {
        return "E'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
