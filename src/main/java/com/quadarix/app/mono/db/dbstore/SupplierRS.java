/*
 * Loads all non-obsolete suppliers from supplier_v into SupplierObject values. Each holds the
 * supplier number, the trimmed name and three counts read as ints: sites, purchase orders and
 * receipts. The query is fixed at construction and takes no parameters.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.deliveries.SupplierObject;

import java.sql.SQLException;

public class SupplierRS extends ObjectResultSet<SupplierObject> {

    public SupplierRS() {
        super(
            "SELECT supplier_no, RTRIM(name), site_count, order_purchase_count, receipt_count " +
                "FROM supplier_v " +
                "WHERE is_obsolete = FALSE;"
        );
    }

    @Override
    public SupplierObject mapRow(ResultSetWrapper row) throws SQLException {
        return new SupplierObject(
                row.readInt(1),
                row.readString(2),
                row.readInt(3),
                row.readInt(4),
                row.readInt(5)
        );
    }
}
