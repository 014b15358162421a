/*
 * Lists the distinct category and probe pairs used by a site's non-obsolete hand-probe products.
 * GROUP BY collapses all products that share a category name, category id and probe number into
 * one row.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.cooking_and_chilling.CategoryObject;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.SQLException;

public class HandprobeCategoryRS extends SiteObjectRS<CategoryObject> {
    public HandprobeCategoryRS() {
    }

    /**
     * category_id and handprobe_no, columns 2 and 3, are read as ints; the category name in column
     * 1 is read as a string.
     */
    @Override
    public CategoryObject mapRow(ResultSetWrapper rs) throws SQLException {
        return new CategoryObject(rs.readString(1), rs.readInt(2), rs.readInt(3));
    }

    @Override
    public String getQuery() {
        return "SELECT RTRIM(hp.category_name), hp.category_id, hp.handprobe_no FROM handprobe_product_v hp "
                + "WHERE hp.site_code = '" + siteCode + "' AND hp.is_obsolete = FALSE "
                + "GROUP BY hp.category_name, hp.category_id, hp.handprobe_no";
    }
}
