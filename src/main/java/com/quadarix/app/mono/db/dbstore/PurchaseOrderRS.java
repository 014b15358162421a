/*
 * Reads the current site's purchase orders from purchase_order_v into OrderPurchaseObject values.
 * Each holds the supplier number as an int and the order number, trimmed supplier reference and
 * trimmed supplier name as strings. The site filter uses the siteCode that
 * SiteObjectRS.loadForSite sets.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.deliveries.OrderPurchaseObject;

import java.sql.SQLException;

public class PurchaseOrderRS extends SiteObjectRS<OrderPurchaseObject> {

    @Override
    public OrderPurchaseObject mapRow(ResultSetWrapper resultSetWrapper) throws SQLException {
        return new OrderPurchaseObject(
                resultSetWrapper.readInt(1),
                resultSetWrapper.readString(2),
                resultSetWrapper.readString(3),
                resultSetWrapper.readString(4)
        );
    }

    @Override
    public String getQuery() {
        return "SELECT supplier_no, purchase_order_no, RTRIM(supplier_order_ref), RTRIM(supplier_name) " +
            "FROM purchase_order_v " +
            "WHERE site_code='" + this.siteCode + "';";
    }
}
