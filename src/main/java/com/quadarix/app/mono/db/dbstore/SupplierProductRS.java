/*
 * Loads the supplier-to-product links for the current site from site_supplier_product_xref_v into
 * SupplierProduct values. loadForSite only delegates to SiteObjectRS, which first sets the site
 * code, clearing cached rows if it changed, and then runs the inherited load.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.deliveries.SupplierProduct;

import java.sql.Connection;
import java.sql.SQLException;

public class SupplierProductRS extends SiteObjectRS<SupplierProduct> {

    @Override
    public boolean loadForSite(Connection conn, String siteCode) throws SQLException {
        return super.loadForSite(conn, siteCode);
    }

    @Override
    public SupplierProduct mapRow(ResultSetWrapper row) throws SQLException {
        // Arguments follow SELECT order: supplier_no, product_id, category_name, product_name,
        // category_id. The two names are trimmed in SQL.
        return new SupplierProduct(
            row.readInt(1),
            row.readInt(2),
            row.readString(3),
            row.readString(4),
            row.readInt(5)
        );
    }

    @Override
    public String getQuery() {
        return
            "SELECT supplier_no, product_id, RTRIM(category_name), " +
                "RTRIM(product_name), category_id " +
                "FROM site_supplier_product_xref_v " +
                "WHERE site_code='" + this.siteCode + "';";
    }
}
