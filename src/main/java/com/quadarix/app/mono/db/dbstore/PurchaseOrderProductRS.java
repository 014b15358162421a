/*
 * Lists the current site's purchase order items created today from purchase_order_item_v, turning
 * each row into a ReportDeliveryObject with six string fields. The site comes from the siteCode
 * field that SiteObjectRS.loadForSite sets before the load builds this query.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.management.daily_diary.ReportDeliveryObject;

import java.sql.SQLException;

public class PurchaseOrderProductRS extends SiteObjectRS<ReportDeliveryObject> {

    @Override
    public ReportDeliveryObject mapRow(ResultSetWrapper resultSetWrapper) throws SQLException {
        return new ReportDeliveryObject(
            resultSetWrapper.readString(1),
            resultSetWrapper.readString(2),
            resultSetWrapper.readString(3),
            resultSetWrapper.readString(4),
            resultSetWrapper.readString(5),
            resultSetWrapper.readString(6)
        );
    }

    @Override
    public String getQuery() {
        // The >= current_date test keeps items whose order was created since the start of the
        // database's current day; quantity and the creation time are read as text.
        return "SELECT supplier_name, RTRIM(product_name), RTRIM(container_type), quantity," +
                " purchase_order_created_dtm, purchase_order_no FROM purchase_order_item_v " +
                "WHERE site_code='" + this.siteCode + "'" +"AND purchase_order_created_dtm>=current_date;";
    }
}
